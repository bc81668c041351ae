package app.volume;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.chooser.AppInfo;
import app.chooser.AppListAdapter;
import app.chooser.ChooserItem;
import res.AppDrawables;
import res.AppStrings;
import res.ResIds;
import res.ResLayouts;
import app.settings2.StartupFragment;

import java.util.EventListener;

/**
 * 앱 선택 다이얼로그 폼이다.
 */

public class SelectAppDialog extends DialogFragment {
    private String key;                                 // 이벤트 발생시킬 문자열
	private Dialog dialog;							    // 현재 대화상자
	private ChooserItem selectedItem = null;            // 선택된 아이템
    private int selectedAppIndex;                       // 선택된 앱 번호
	private SelectListener listener = null;				// 콜백
    private AppListAdapter adapter;                     // 앱 대응 배열

	/**
	 * 생성자를 작성한다.
	 */
	public SelectAppDialog() {
		super();
	}

	/**
	 * 대화상자를 생성한다.
	 * @param	savedInstanceState				상태 저장
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// 문맥 설정
		final Activity activity = getActivity();
        key = getTag();
		
		// 뷰 대응 설정
		Bundle bundle = getArguments();
		assert bundle != null;

		// 아이템 넘버 설정
		selectedAppIndex = bundle.getInt("SelectAppNo");
        int selectNo = bundle.getInt("SelectNo");
		
		// 레이아웃 설정
		View dialogLayout = View.inflate(getActivity(), ResLayouts.dialogSelectApp, null);
		
		// 어댑터 설정
		ListView appView = dialogLayout.findViewById(ResIds.appList);
		appView.setAdapter(adapter = new AppListAdapter(activity, 0, StartupFragment.appItems));
		appView.setSelection(selectNo);
		appView.setOnItemClickListener(new ItemClickHandler());

		// 대화상자 생성
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(bundle.getString("Title"));
        builder.setIcon(bundle.getInt("IconRid"));
        builder.setView(dialogLayout);
		assert activity != null;
        builder.setNegativeButton(activity.getResources().getString(AppStrings.cancel), new CancelClickHandler());
		dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(AppDrawables.dialogBackground);
        }
		
		return dialog;
	}

	/**
	 * 선택 리스너를 등록한다.
	 * @param	listener						선택 리스너
	 */
	public void setSelectListener(SelectListener listener) {
		this.listener = listener;
	}

	/**
	 * 콜백 인터페이스를 선언한다.
	 */
	public interface SelectListener extends EventListener {
        /**
         * 대화상자가 취소되었을 때 처리한다.
         * @param key                   대화상자 키
         */
        void onCancelled(String key);

		/**
		 * 대화상자가 확정되었을 때 처리한다.
		 * @param key                   대화상자 키
         * @param dialog                대화상자
         * @param selectedIndex         선택된 인덱스
         * @param indexNo               선택된 아이템 인덱스
		 * @param appInfo               선택된 정보
		 */
        void onItemSelected(String key, Dialog dialog, int selectedIndex, int indexNo, AppInfo appInfo);

    }
	
	/**
	 * 아이템 선택 클릭 핸들러 
	 */
	private class ItemClickHandler implements AdapterView.OnItemClickListener {
		/**
		 * 클릭 시 처리한다.
		 * @param	adapter					어댑터
		 * @param 	view					뷰
		 * @param 	position				선택된 위치
		 * @param 	id						아이디	
		 */
		@Override
		public void onItemClick(@NonNull AdapterView<?> adapter, @NonNull View view, int position, long id) {	
			if (selectedItem != null) {
				selectedItem.setSelected(false);
			}
			selectedItem = SelectAppDialog.this.adapter.getItem(position);
			if (selectedItem != null) {				
				selectedItem.setSelected(true);
                SelectAppDialog.this.adapter.notifyDataSetChanged();
				AppInfo appInfo = selectedItem.getAppInfo();
				if (listener != null) {
					listener.onItemSelected(key, dialog, selectedAppIndex, position, appInfo);
				}
			}
		}
	}
	
	/**
	 * 취소 클릭 핸들러 
	 */
	private class CancelClickHandler implements DialogInterface.OnClickListener {
		/**
		 * 클릭 시 처리한다.
		 * @param	dialog							대화상자
		 * @param	which							선택 위치
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (listener != null) {
                listener.onCancelled(key);
			}
		}
	}
}
