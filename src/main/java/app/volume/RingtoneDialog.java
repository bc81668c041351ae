package app.volume;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.chooser.ChooserItemLayout;
import app.earphone.assist.EarphoneAssistUtils;
import res.AppDrawables;
import res.AppStrings;
import res.ResIds;
import res.ResLayouts;

import java.util.EventListener;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 볼륨 설정 다이얼로그 폼이다.
 */

public class RingtoneDialog extends DialogFragment {
    private String key;                                 // 대화상자 이벤트 발생시킬 문자열
    private Activity activity;						    // 문맥
	private AudioManager audioManager;					// 오디오 매니저
	private Ringtone ringtone = null;					// 링톤
	private CheckBox previewCheckBox = null;            // 미리듣기 체크 박스
	private Timer previewTimer = null;                  // 미리 듣기 타이머
	private RingtoneCallback callback = null;           // 콜백
	private boolean volumeLinked;						// 볼륨 연결 여부
	private ChooserItemLayout minVolume = null;			// 최소 볼륨
	private ChooserItemLayout defaultVolume;            // 기본 볼륨
	private SeekBar musicSeekBar;                       // 음악 사운드 볼륨 시크바
	private SeekBar ringSeekBar;                        // 벨소리/알림 사운드 볼륨 시크바
	private SeekBar callSeekBar;                        // 통화 사운드 볼륨 시크바
	private SeekBar alarmSeekBar;                       // 사이렌 사운드 볼륨 시크바

	/**
	 * 상태 저장 시 저장한다.
	 * @param outState							출력 상태
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("DefaultVolume", defaultVolume);
		stopPreview();
	}

	/**
	 * 뷰가 생성된 후 처리한다.
	 * @param view								뷰
	 * @param savedInstanceState				상태 저장
	 */
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState != null) {
			defaultVolume = savedInstanceState.getParcelable("DefaultVolume");
		} else {
			while (EarphoneAssistUtils.isVolumeAdjusting()) {
				try {Thread.sleep(1);} catch (InterruptedException ie) {}
			}
			defaultVolume = EarphoneAssistUtils.getCurrentVolumes(activity);
		}
	}

	/**
	 * 대화상자를 생성한다.
	 * @param savedInstanceState				상태 저장
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// 변수 초기화
		Dialog dialog;

		// 문맥 설정
		final Activity context = getActivity();
		activity = context;
		assert context != null;
		
		// 오디오 매니저 초기화
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		
		// 메시지 설정
		key = getTag();
		
		// 뷰 대응 설정
		Bundle bundle = getArguments();
		assert bundle != null;

		// 볼륨 설정
		ChooserItemLayout layout = bundle.getParcelable("StreamVolume");
		ChooserItemLayout maxLayout = bundle.getParcelable("StreamVolumeMax");
		// 소리 모드 설정
		if (android.os.Build.VERSION.SDK_INT >= 28) {
			minVolume = EarphoneAssistUtils.getMinVolumes(activity);
		}
		volumeLinked = EarphoneAssistUtils.hasTelephony(activity);

		// 레이아웃 설정
		View dialogLayout = View.inflate(getActivity(), ResLayouts.dialogVolume, null);
		
		// 뷰 설정
		musicSeekBar = dialogLayout.findViewById(ResIds.seekMusic);
		ringSeekBar = dialogLayout.findViewById(ResIds.seekRing);
		callSeekBar = dialogLayout.findViewById(ResIds.seekCall);
		alarmSeekBar = dialogLayout.findViewById(ResIds.seekAlarm);
		previewCheckBox = dialogLayout.findViewById(ResIds.checkPreview);

		// 미리보기 표시
		dialogLayout.findViewById(ResIds.rowPreview).setVisibility(View.VISIBLE);

        // 뷰 설정
        if (maxLayout != null) {
            musicSeekBar.setMax(maxLayout.getWidth());
            ringSeekBar.setMax(maxLayout.getHeight());
            callSeekBar.setMax(maxLayout.getPaddingBottom());
            alarmSeekBar.setMax(maxLayout.getPaddingTop());
        }
        if (layout != null) {
            musicSeekBar.setProgress(layout.getWidth());
            ringSeekBar.setProgress(layout.getHeight());
            callSeekBar.setProgress(layout.getPaddingBottom());
            alarmSeekBar.setProgress(layout.getPaddingTop());
        }

		// 리스너
		musicSeekBar.setOnSeekBarChangeListener(new RingtoneSeekBarListener());
		ringSeekBar.setOnSeekBarChangeListener(new RingtoneSeekBarListener());
		callSeekBar.setOnSeekBarChangeListener(new RingtoneSeekBarListener());
		alarmSeekBar.setOnSeekBarChangeListener(new RingtoneSeekBarListener());
		previewCheckBox.setOnClickListener(new PreviewCheckedClickHandler());

		// 참조 표시
		if (!volumeLinked) {
			((TextView)dialogLayout.findViewById(ResIds.textRing)).setText(getResources().getString(AppStrings.volumeNotification));
			((ImageView)dialogLayout.findViewById(ResIds.imageRing)).setImageResource(AppDrawables.notificationVolumeIcon);
			dialogLayout.findViewById(ResIds.rowCall).setVisibility(View.GONE);
			dialogLayout.findViewById(ResIds.textCall).setVisibility(View.GONE);
		}
		// 대화상자만 만드는 프래그먼트에는 onViewCreated가 불리지 않으므로 여기서 부른다.
		onViewCreated(dialogLayout, savedInstanceState);
		
		// 대화상자 생성
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(bundle.getString("Title"));
        builder.setIcon(AppDrawables.launcherIcon);
        builder.setView(dialogLayout);
		builder.setPositiveButton(context.getResources().getString(AppStrings.positive), new PositiveClickHandler());
		builder.setNegativeButton(context.getResources().getString(AppStrings.cancel), new NegativeClickHandler());
        builder.setOnKeyListener(new KeyBlocker());
		dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(AppDrawables.dialogBackground);
        }
		
		// 대화상자 반환
		return dialog;
	}

	/**
	 * 콜백을 설정한다.
	 * @param	callback						콜백
	 */
	public void setCallback(RingtoneCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * 미리 듣기를 종료한다.
	 */
	private void stopPreview() {
		if (ringtone != null) {			
			if (ringtone.isPlaying()) {
				ringtone.stop();
			}
			ringtone = null;
			if (previewTimer != null) {
				previewTimer.cancel();
				previewTimer = null;
			}
		}
	}
	
	/**
	 * 현재 상태로 재생할 링톤을 준비한다.
	 * @param	audioStreamType					오디오 스트림 타입(AudioManager.STREAM_RING 등)
	 * @param	ringtoneType					링톤 타입(RingtoneManager.TYPE_RINGTONE 등)
	 * @param	volumeValue						볼륨 값
	 */
	private void prepareRingtone(int audioStreamType, int ringtoneType, int volumeValue) {
		Uri uri;
		try {
			if (minVolume != null) {
				audioManager.setStreamVolume(audioStreamType, volumeValue, 0);
			}
			uri = RingtoneManager.getDefaultUri(ringtoneType);
			if (uri == null) {
				uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
			if (uri == null) {
				uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			}
			if (uri != null) {
				ringtone = RingtoneManager.getRingtone(activity, uri);
				if (ringtone != null) {
                    ringtone.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(audioStreamType).build());
				}
			} else {
				ringtone = null;
			}
		} catch (SecurityException se) {
		}
	}
	
	/**
	 * 미리 듣기를 재생한다.
	 */
	private void playPreview() {
		// 선택된 경우만 재생한다.
		if (!previewCheckBox.isChecked()) {
			return;
		}
		// 재생한다.
		if (ringtone != null) {			
			if (ringtone.isPlaying()) {
				ringtone.stop();
			}
			ringtone.play();
			if (previewTimer != null) {
				previewTimer.cancel();
			}
			PreviewTimerTask previewTimerTask = new PreviewTimerTask();
			previewTimer = new Timer(true);
			previewTimer.schedule(previewTimerTask, 10000);
		}
	}
	
	/**
	 * 키 입력 차단 핸들러 
	 */
	private static class KeyBlocker implements DialogInterface.OnKeyListener {
		/**
		 * 키 입력을 받는다.
		 *
		 * @param dialog  다이얼로그
		 * @param keyCode 키 코드
		 * @param event   이벤트
		 * @return 항상 true
		 */
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return true;
		}
    }

	/**
	 * 미리 듣기 설정 핸들러 
	 */
	private class PreviewCheckedClickHandler implements View.OnClickListener {
		/**
		 * 클릭 시 처리한다.
		 * @param	view							체크박스
		 */
		@Override
		public void onClick(View view) {
			if (!previewCheckBox.isChecked()) {
				stopPreview();
			}
		}
	}
	
	/**
	 * 진행 눈금에 대한 처리를 정의한다.
	 */
	private class RingtoneSeekBarListener implements SeekBar.OnSeekBarChangeListener {
		/**
		 * 트래킹 시작 시 처리한다.
		 *
		 * @param seekBar 시크바
		 */
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {			
		}
		
		/**
		 * 트래킹 종료 시 처리한다.
		 *
		 * @param seekBar 시크바
		 */
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {			
		}
		
		/**
		 * 위치 변화 시 이벤트를 처리한다.
		 *
		 * @param seekBar  시크바
		 * @param progress 위치
		 * @param fromUser 사용자조작
		 */
		@Override
		public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
			// 미리듣기 종료
			stopPreview();
			// 음악 볼륨 변화 처리 
			if (seekBar.equals(musicSeekBar)) {
				if (minVolume == null) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicSeekBar.getProgress(), 0);
					musicSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				} else if (progress < minVolume.getWidth()) {
					musicSeekBar.setProgress(minVolume.getWidth());
				}
				// 재생
				if (previewCheckBox.isChecked()) {
					prepareRingtone(AudioManager.STREAM_MUSIC, RingtoneManager.TYPE_RINGTONE, musicSeekBar.getProgress());
				}
			}
			// 전화 볼륨 변화 처리 
			if (seekBar.equals(ringSeekBar)) {
				if (volumeLinked) {
					if (minVolume == null) {
						audioManager.setStreamVolume(AudioManager.STREAM_RING, ringSeekBar.getProgress(), 0);
						ringSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_RING));
					} else if (progress < minVolume.getHeight()) {
						ringSeekBar.setProgress(minVolume.getHeight());
					}
				} else {
					if (minVolume == null) {
						audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, ringSeekBar.getProgress(), 0);
						ringSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
					} else if (progress < minVolume.getPaddingLeft()) {
						ringSeekBar.setProgress(minVolume.getPaddingLeft());
					}
				}
				// 재생
				if (previewCheckBox.isChecked()) {
					if (volumeLinked) {
						prepareRingtone(AudioManager.STREAM_RING, RingtoneManager.TYPE_RINGTONE, ringSeekBar.getProgress());
					} else {
						prepareRingtone(AudioManager.STREAM_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION, ringSeekBar.getProgress());
					}
				}
			}
			// 통화 볼륨 변화 
			if (seekBar.equals(callSeekBar)) {
				if (minVolume == null) {
					audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callSeekBar.getProgress(), 0);
					callSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
				} else if (progress < minVolume.getPaddingBottom()) {
					callSeekBar.setProgress(minVolume.getPaddingBottom());
				}
				// 재생
				if (previewCheckBox.isChecked()) {
					prepareRingtone(AudioManager.STREAM_VOICE_CALL, RingtoneManager.TYPE_RINGTONE, callSeekBar.getProgress());
				}
			}
			// 사이렌 볼륨 변화 
			if (seekBar.equals(alarmSeekBar)) {
				if (minVolume == null) {
					audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarmSeekBar.getProgress(), 0);
					alarmSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
				} else if (progress < minVolume.getPaddingTop()) {
					alarmSeekBar.setProgress(minVolume.getPaddingTop());
				}
				// 재생
				if (previewCheckBox.isChecked()) {
					prepareRingtone(AudioManager.STREAM_ALARM, RingtoneManager.TYPE_ALARM, alarmSeekBar.getProgress());
				}
			}
			// 미리듣기
			playPreview();
		}
	}
	
	/**
	 * OK 설정 핸들러 
	 */
	private class PositiveClickHandler implements DialogInterface.OnClickListener {
		/**
		 * 클릭 시 처리한다.
		 * @param	dialog							대화상자
		 * @param	which							선택 위치
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// 미리듣기를 닫는다.
			stopPreview();
			// 기본 볼륨으로 타이머를 시작한다.
			EarphoneAssistUtils.startVolumeTimer(activity, defaultVolume, volumeLinked, -1);
			// 레이아웃을 확정한다.
			ChooserItemLayout volumeLayout = new ChooserItemLayout();
			volumeLayout.setWidth(musicSeekBar.getProgress());
			volumeLayout.setHeight(ringSeekBar.getProgress());
			volumeLayout.setPaddingBottom(callSeekBar.getProgress());
			volumeLayout.setPaddingTop(alarmSeekBar.getProgress());
			volumeLayout.setPaddingLeft(volumeLayout.getHeight());
			if (callback != null) {
				callback.onConfirmed(key, volumeLayout);
			}
		}
	}

	/**
	 * 취소 설정 핸들러 
	 */
	private class NegativeClickHandler implements DialogInterface.OnClickListener {
		/**
		 * 클릭 시 처리한다.
		 * @param	dialog							대화상자
		 * @param	which							선택 위치
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// 미리듣기를 닫는다.
			stopPreview();
			// 기본 볼륨으로 타이머를 시작한다.
			EarphoneAssistUtils.startVolumeTimer(activity, defaultVolume, volumeLinked, -1);
			// 취소를 알린다.
			if (callback != null) {
				callback.onCancelled(key);
			}
		}
	}
	
	/**
	 * 미리듣기 타이머 태스크를 정의한다. 
	 */
	private class PreviewTimerTask extends TimerTask {
		// 핸들러
		private final Handler handler = new Handler(Looper.getMainLooper());
		// 핸들러 태스크
		private final Runnable stopTask = new StopPreviewRunnable();
		
		/**
		 * 태스크를 실행한다.
		 */
		@Override
		public void run() {
			handler.post(stopTask);
		}
		
		/**
		 * 태스크를 정의한다.
		 */
		private class StopPreviewRunnable implements Runnable {
			/**
			 * 미리듣기를 종료한다.
			 */
			@Override
			public void run() {
				stopPreview();
			}
		}		
	}
	
	/**
	 * 콜백 인터페이스를 선언한다.
	 */
	public interface RingtoneCallback extends EventListener {
        /**
         * 대화상자가 취소되었을 때 처리한다.
         * @param key                   대화상자 키
         */
		void onCancelled(String key);

        /**
         * 대화상자가 확정되었을 때 처리한다.
         * @param key                   대화상자 키
         * @param layout                설정
         */
        void onConfirmed(String key, ChooserItemLayout layout);
    }
}
