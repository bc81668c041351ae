package app.volume;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.chooser.ChooserItemLayout;
import app.chooser.ChooserSettings;
import app.earphone.assist.EarphoneAssistUtils;
import res.AppDrawables;
import res.AppStrings;
import res.ResIds;
import res.ResLayouts;

import java.util.EventListener;

/**
 * 볼륨 추가 설정 다이얼로그 폼이다.
 */

public class VolumeDialog extends DialogFragment {
    private String key;                                 // 대화상자 이벤트 발생시킬 문자열
    private Activity activity;						    // 문맥
	private AudioManager audioManager;					// 오디오 매니저
	private ChooserSettings volumeStore;				// 볼륨 설정 저장부
	private ChooserItemLayout volumeLevels;				// 볼륨 설정
    private DismissListener dismissListener = null;		// 종료 리스너
	private SeekBar musicSeekBar;						// 음악 사운드 볼륨 시크바
    private SeekBar ringSeekBar;						// 벨소리 볼륨 시크바
	private SeekBar callSeekBar;						// 통화 사운드 볼륨 시크바
	private SeekBar alarmSeekBar;						// 사이렌 사운드 볼륨 시크바
	private VolumeKeyReceiver volumeReceiver = null;	// 볼륨 키 리시버
	private boolean suppressUpdates = false;			// 업데이트 억제

	/**
	 * 생성자를 작성한다.
	 */
	public VolumeDialog() {
		super();
	}

	/**
	 * 닫힘 리스너 등록
	 * @param	dismissListener					닫힘 리스너
	 */
	public void setDismissListener(DismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	/**
	 * 시크바(SEEK BAR) 화면을 갱신한다.
	 */
    private void refreshSeekBars() {
		suppressUpdates = true;
		ChooserItemLayout layout = EarphoneAssistUtils.getCurrentVolumes(activity);

		// 현재 볼륨 설정
        musicSeekBar.setProgress(layout.getWidth());
        ringSeekBar.setProgress(layout.getHeight());
        callSeekBar.setProgress(layout.getPaddingBottom());
        alarmSeekBar.setProgress(layout.getPaddingTop());

		suppressUpdates = false;
	}
	
	/**
	 * 대화상자를 닫는다.
	 */
	@Override
	public void onPause() {
		super.onPause();
		dismiss();
	}

	/**
	 * 대화상자를 생성한다.
	 * @param savedInstanceState				상태 저장
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// 변수 초기화
		Dialog dialog;

		// 문맥 설정
		activity = getActivity();
		key = getTag();
		assert activity != null;
		
		// 오디오 매니저 초기화
		audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		
		// 볼륨 설정 읽기
		volumeStore = EarphoneAssistUtils.loadSettings(activity);
		volumeLevels = volumeStore.getStreamVolume();
		ChooserItemLayout maxLayout = EarphoneAssistUtils.getMaxVolumes(activity);
		boolean volumeLinked = EarphoneAssistUtils.hasTelephony(activity);
		
		// 레이아웃 설정
		View dialogLayout = View.inflate(getActivity(), ResLayouts.dialogVolume, null);
		
		// 뷰 설정
		musicSeekBar = dialogLayout.findViewById(ResIds.seekMusic);
		ringSeekBar = dialogLayout.findViewById(ResIds.seekRing);
		callSeekBar = dialogLayout.findViewById(ResIds.seekCall);
		alarmSeekBar = dialogLayout.findViewById(ResIds.seekAlarm);

        // 최대값 및 리스너
		musicSeekBar.setMax(maxLayout.getWidth());
		ringSeekBar.setMax(maxLayout.getHeight());
		callSeekBar.setMax(maxLayout.getPaddingBottom());
		alarmSeekBar.setMax(maxLayout.getPaddingTop());
		musicSeekBar.setOnSeekBarChangeListener(new VolumeProgressListener());
		ringSeekBar.setOnSeekBarChangeListener(new VolumeProgressListener());
		callSeekBar.setOnSeekBarChangeListener(new VolumeProgressListener());
		alarmSeekBar.setOnSeekBarChangeListener(new VolumeProgressListener());

		// 볼륨 갱신
		refreshSeekBars();

		// 참조 표시
		if (!volumeLinked) {
			((TextView)dialogLayout.findViewById(ResIds.textRing)).setText(getResources().getString(AppStrings.volumeNotification));
			((ImageView)dialogLayout.findViewById(ResIds.imageRing)).setImageResource(AppDrawables.notificationVolumeIcon);
			dialogLayout.findViewById(ResIds.rowCall).setVisibility(View.GONE);
			dialogLayout.findViewById(ResIds.textCall).setVisibility(View.GONE);
		}
		
		// 리시버 등록
		volumeReceiver = new VolumeKeyReceiver();
		IntentFilter intentFilter = new IntentFilter("com.lannodor.EarphoneAssistCore.action.VOLUME_CHANGE");
		intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
		activity.registerReceiver(volumeReceiver, intentFilter);
		
		// 대화상자 생성
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(AppDrawables.launcherIcon);
        builder.setView(dialogLayout);
        builder.setPositiveButton(activity.getResources().getString(AppStrings.close), null);
		dialog = builder.create();

        // 위치 설정
        Window window = dialog.getWindow();
        if (window != null) {
	        WindowManager.LayoutParams params = window.getAttributes();
	        params.gravity = Gravity.TOP;
	        params.y = 50;
	        window.setAttributes(params);
            window.setBackgroundDrawableResource(AppDrawables.dialogBackground);
        }
		
		// 대화상자 반환
		return dialog;
	}

	/**
	 * 닫기시 처리한다.
	 * @param	dialog					대화상자
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (volumeReceiver != null) {
			activity.unregisterReceiver(volumeReceiver);
			volumeReceiver = null;
		}
		if (dismissListener != null) {
			dismissListener.onDismissed(key);
		}
	}

    /**
	 * 콜백 인터페이스를 선언한다.
	 */
	public interface DismissListener extends EventListener {
		/**
		 * 대화상자가 닫혔을 때 처리한다.
		 * @param key                       대화상자 이벤트 발생시킬 문자열
		 */
		void onDismissed(String key);
	}
		
	/**
	 * 볼륨 변화 리시버를 정의한다.
	 */
	private class VolumeKeyReceiver extends BroadcastReceiver {
		
		/**
		 * 변화 시 처리를 받는다.
		 * @param context				문맥
		 * @param intent				인텐트
		 */
		@Override
		public void onReceive(Context context, @NonNull Intent intent) {
			String intentAction = intent.getAction();
			if (intentAction != null) {
				Bundle bundle;
				// 추가된 사용자 지정 볼륨 변화 누른 경우
				if (intentAction.equals("com.lannodor.EarphoneAssistCore.action.VOLUME_CHANGE")) {
					// 화면 갱신
					refreshSeekBars();
				// 볼륨 변화 누른 경우
				} else if (intentAction.equals("android.media.VOLUME_CHANGED_ACTION")) {
					bundle = intent.getExtras();
					if (bundle == null) {
						return;
					}
					int volume = bundle.getInt("android.media.EXTRA_VOLUME_STREAM_VALUE");
                    int volumeId = bundle.getInt("android.media.EXTRA_VOLUME_STREAM_TYPE");
                    switch (volumeId) {
						// 통화 볼륨
						case 0:
							volumeLevels.setPaddingBottom(volume);
							break;
						// 시스템 볼륨
						case 1:
							volumeLevels.setPaddingRight(volume);
							break;
						// 벨소리 볼륨
						case 2:
							volumeLevels.setHeight(volume);
							break;
						// 음악 볼륨
						case 3:
							volumeLevels.setWidth(volume);
							break;
						// 알람 볼륨
						case 4:
							volumeLevels.setPaddingTop(volume);
							break;
						// 알림 볼륨
						case 5:
							volumeLevels.setPaddingLeft(volume);
							break;
                        default:
                    }
					// 화면 갱신
					refreshSeekBars();
				}
			}
		}
	}
	
	/**
	 * 볼륨 변경 진행 표시 리스너
	 */
	private class VolumeProgressListener implements SeekBar.OnSeekBarChangeListener {
		/**
		 * 트래킹 시작 시 처리한다.
		 * @param seekBar					시크바
		 */
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {			
		}
		
		/**
		 * 트래킹 종료 시 처리한다.
		 * @param seekBar					시크바
		 */
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {			
		}
		
		/**
		 * 위치 변화 시 이벤트를 처리한다.
		 * @param seekBar					시크바
		 * @param progress					위치
		 * @param fromUser					사용자조작
		 */
		@Override
		public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
			if (suppressUpdates) {
				return;
			}
			// 음악 볼륨 변화 처리 
			if (seekBar.equals(musicSeekBar)) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				musicSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				volumeLevels.setWidth(musicSeekBar.getProgress());
			}
			// 전화 볼륨 변화 처리  
			if (seekBar.equals(ringSeekBar)) {
				// 벨소리 볼륨 변화 
				audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, 0);
				ringSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_RING));
				volumeLevels.setHeight(ringSeekBar.getProgress());
				// 알림 볼륨 변화
	            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, progress, 0);
	            volumeLevels.setPaddingLeft(ringSeekBar.getProgress());
			}
			// 통화 볼륨 변화 처리 
			if (seekBar.equals(callSeekBar)) {
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, 0);
				callSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
				volumeLevels.setPaddingBottom(callSeekBar.getProgress());
			}
			// 사이렌 볼륨 변화 처리 
			if (seekBar.equals(alarmSeekBar)) {
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, progress, 0);
				alarmSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
				volumeLevels.setPaddingTop(alarmSeekBar.getProgress());
			}
			// 설정 저장
			if (EarphoneAssistUtils.loadHeadsetVolumesApplied(activity)) { 
				volumeStore.setStreamVolume(volumeLevels);
				EarphoneAssistUtils.saveSettings(activity, volumeStore);
			}
		}
	}
}
