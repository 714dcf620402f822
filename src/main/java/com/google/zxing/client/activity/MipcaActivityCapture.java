/*
 * Scans a barcode with the camera and returns the decoded text to the calling activity through
 * setResult. onCreate reads the TransactionInfo extra, binds the views and prepares the
 * CameraManager. The camera opens only after both onResume has run and the preview surface exists,
 * whichever comes last, and at that point initCamera creates the CaptureActivityHandler.
 * handleDecode receives each decoded Result. onPause stops that handler and closes the driver, so
 * every resume starts a new decode loop. For transaction type 13 the text must be all digits or
 * scanning restarts; a camera failure leads to a one-time prompt and a runtime camera permission
 * request.
 */
package com.google.zxing.client.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.activity.BaseActivity;
import com.chinaums.mposplugin.PermissionUtils;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.util.MySlf4jLog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.camera.CameraManager;
import com.google.zxing.client.decoding.CaptureActivityHandler;
import com.google.zxing.client.decoding.InactivityTimer;
import com.google.zxing.client.view.ViewfinderView;

import java.io.IOException;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This activity opens the camera and scans barcodes. It draws a viewfinder
 * to help the user place the barcode correctly.
 */
public class MipcaActivityCapture extends BaseActivity implements
		Callback, OnClickListener {
	protected final static Logger logger = LoggerFactory
			.getLogger(MipcaActivityCapture.class);

	public static final int GETERWEIMA = 999;
	public static final int INPUT_CODE = 17;
	/**
	 * Result code sent back when the activity is started without a TransactionInfo extra.
	 */
	public static final int RESULT_ERROR = 273;
	/**
	 * Request code for the app-settings screen; onActivityResult matches on it to recheck the
	 * camera permission.
	 */
	private static final int RESULT_OPEN_CAMERA_PERMISSION = 4;
	private ImageButton btnFlash;
	private TextView tvFlash;
	private LinearLayout topLayout;
	private LinearLayout buttomLayout;
	private View headBack;
	private TextView headTitle;
	private Button btnInputCode;
	private View llFlash;
	
	/**
	 * Created in initCamera once the driver opens and cleared in onPause; rePrepare calls into it,
	 * so it must be non-null while a scan result can arrive.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume uses it to open the camera
	 * at once instead of waiting for the surface callback.
	 */
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private static final float BEEP_VOLUME = 0.10f;
	private boolean vibrate;
	private static final long VIBRATE_DURATION = 200L;
	private CameraManager cameraManage;
	/**
	 * Torch state for the toggle in onClick; onPause resets it to off through closeLight.
	 */
	private boolean flashFlag=false;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private ImageButton btnYSF;
	/**
	 * Stays zero until a focus change measures a nonzero top inset, which makes the layout pass in
	 * onWindowFocusChanged run once; if the measured top is 0 the pass repeats on later focus
	 * changes.
	 */
	private int statuBarHeight;
	private TransactionInfo ti;
	/**
	 * Only getRegex sets this, and only for type 13; handleDecode reads it only in that case.
	 */
	private String regex;
	private static String CAMERA_PERMISSION = Manifest.permission.CAMERA;
	/**
	 * Guards displayFrameworkBugMessageAndExit so the camera-error prompt appears once; the
	 * gotoPage callback in onActivityResult sets it back to true.
	 */
	private boolean flag = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//扫一扫页面OnCreate
		MySlf4jLog.debug(logger, "扫一扫页面OnCreate");
		super.onCreate(savedInstanceState);
		
		// Marks the window secure, so the platform blocks screenshots and screen recording of the
		// preview.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.umsmpospi_activity_capture);
		// Order matters: initView reads ti, which initData sets, and initCameraManager needs the
		// viewfinderView and surfaceView that initView binds.
		initData();
		initView();
		initCameraManager();
	}
	
	private void initData() {
		ti = this.getIntent().getParcelableExtra("TransactionInfo");
		// With no TransactionInfo the activity finishes, but onCreate still goes on to initView,
		// which checks ti before reading ti.transactionType.
		if (ti == null) {
			setResult(RESULT_ERROR, new Intent());
			finish();
		} else {
			this.getRegex(ti.transactionType);
		}
	}

	private void initView() {
		btnYSF = (ImageButton) findViewById(R.id.btn_ysf);
		btnFlash = (ImageButton)findViewById(R.id.btn_flash);
		tvFlash = (TextView) findViewById(R.id.tv_flash);
		topLayout = (LinearLayout) findViewById(R.id.ll_top);
		buttomLayout = (LinearLayout) findViewById(R.id.ll_buttom);
		viewfinderView = (ViewfinderView)findViewById(R.id.viewfinder_view);
		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		headBack = findViewById(R.id.head_back);
		headBack.setOnClickListener(this);
		headTitle = (TextView) findViewById(R.id.head_title);
		btnInputCode = (Button) findViewById(R.id.btn_inputCode);
		btnInputCode.setOnClickListener(this);
		llFlash = findViewById(R.id.ll_flash);
		llFlash.setOnClickListener(this);

		headTitle.setText(R.string.umsmpospi_camera_scan);

		// Types 22 and 4 only relabel the button; clicking it still returns the same empty
		// CAPTURERESULT as for other types.
		if (ti != null && ((ti.transactionType == 22) || (ti.transactionType == 4))) {
			btnInputCode.setText(R.string.umsmpospi_to_input_code);
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	   // Back cancels with the unchanged TransactionInfo, the same result as the header back
	   // button, and consumes the key so the default handling does not also run.
	   if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
			intent.putExtra("TransactionInfo", ti);
			//返回扫描结果
			setResult(RESULT_CANCELED, intent);
	        finish();
	        
	        return true;
	   }
	   return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 根据屏幕宽高设置底部控制栏父布局的topMargin
	 */
	private void initViewParams() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// The top area is a 4:3 region as wide as the screen. On a 1080x1920 display, topHeight =
		// 3240 / 4.0 = 810.
		float topHeight = width * 3 / 4.0f;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) buttomLayout.getLayoutParams();
		// The bar sits 3/8 of the way into the space below that region. For 1080x1920: 810 + 3 *
		// 1110 / 8 = 1226.25, which is truncated to a 1226 px margin.
		layoutParams.topMargin = (int) (topHeight + 3 * (height - topHeight) / (float)8);
		buttomLayout.setLayoutParams(layoutParams);
	}
	
	private void initCameraManager() {
		//初始化CameraManager
		CameraManager.init(getApplicationContext());
		cameraManage = CameraManager.get();
		viewfinderView.setCameraManager(cameraManage);
		surfaceHolder = surfaceView.getHolder();
		
		// Whether the surface exists is not known yet; onResume registers for its callbacks, and
		// surfaceCreated flips this flag.
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (statuBarHeight == 0) {
			Rect rect = new Rect();
			  // 获取状态栏高度  
			   this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);  
			    statuBarHeight = rect.top;
			initViewParams();
		}
	}

	private void closeLight() {
		flashFlag = false;
		btnFlash.setImageResource(R.drawable.umsmpospi_camera_flash_on);
		tvFlash.setText(R.string.umsmpospi_camera_flash_turn_on);
		cameraManage.disableFlashlight();						
	}

	private void openLight() {
		flashFlag = true;
		btnFlash.setImageResource(R.drawable.umsmpospi_camera_flash_off);
		tvFlash.setText(R.string.umsmpospi_camera_flash_turn_off);
		cameraManage.enableFlashlight();						
	}
	
	@Override
	protected void onResume() {
		//扫一扫页面onResume
		MySlf4jLog.debug(logger, "扫一扫页面onResume");
		super.onResume();
		// The surface survived the pause, so no surfaceCreated callback will come and the camera
		// has to be opened here.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			// If surfaceHolder is null, the manager and holder are rebuilt before this adds the
			// callback.
			if (surfaceHolder == null) {
				initCameraManager();
			}
			surfaceHolder.addCallback(this);
			// Older platform versions need this type for camera preview; newer ones ignore it and
			// set it automatically.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;
		
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The beep plays only with a normal ringer mode; silent and vibrate modes suppress it, but
		// the vibration still runs.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	@Override
	protected void onPause() {
		//扫一扫页面onPause
		MySlf4jLog.debug(logger, "扫一扫页面onPause");
		super.onPause();
		// quitSynchronously stops decoding before closeDriver releases the camera. Clearing the
		// handler makes the next initCamera create a new one.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		cameraManage.closeDriver();
		closeLight();
	}
	
	@Override
	protected void onStop() {
		//扫一扫页面onStop
		MySlf4jLog.debug(logger, "扫一扫页面onStop");
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		//扫一扫页面onDestroy
		MySlf4jLog.debug(logger, "扫一扫页面onDestroy");
		// Shuts the inactivity timer down.
		inactivityTimer.shutdown();
		super.onDestroy();
	}
	
	/**
	 * Handle scan result
	 */
	public void handleDecode(Result result, Bitmap barcode) {		
		// Concatenation turns a null text into the string "null", so only an empty text takes the
		// rescan branch at the bottom.
		String resultString = "" + result.getText();
		if (!resultString.equals("")) {
			MySlf4jLog.debug(logger, "获取到扫描结果：" + result.getText());
			
			if (this.ti.transactionType == 13) {
				LogUtil2.info("resultString.matches(regex) = " + resultString.matches(regex));
				// matches needs the whole string to be digits, 1 to 30 of them. For example "0123"
				// is accepted, while "12-3" or 31 digits trigger a rescan instead of a result.
				if (resultString.matches(regex)) {
					//播放提示音和震动
					playBeepSoundAndVibrate();
					Intent intent = new Intent();
					// Type 13 returns the text as CAPTURERESULT together with the TransactionInfo.
					intent.putExtra("CAPTURERESULT", resultString);
					intent.putExtra("TransactionInfo", this.ti);
					LogUtil2.info("扫描结果="+resultString);
					//返回扫描结果
					setResult(RESULT_OK, intent);
					finish();
				} else {
					rePrepare();
				}
			} else {
				//播放提示音和震动
				playBeepSoundAndVibrate();
				// Other types return the text under "result" in a bundle, without the
				// TransactionInfo.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("result", resultString);
				intent.putExtras(bundle);
				//返回扫描结果
				setResult(RESULT_OK, intent);
				finish();
			}
		} else {
			rePrepare();
		}
	}
	
	/**
	 * 准备重新扫描
	 */
	private void rePrepare() {
		MySlf4jLog.debug(logger, "没有获取到扫描结果，进行重新扫描");
		// Resets the inactivity timer and asks the handler to resume preview and decoding. This
		// depends on handler being set, which only happens after initCamera succeeds.
		inactivityTimer.onActivity();
		handler.restartPreviewAndDecode();
	}
	
	public CameraManager getCameraManager() {
		return cameraManage;
	}

	/**
	 * On an IOException or RuntimeException from openDriver, this shows the error prompt and
	 * returns before creating a handler, so no decoding runs.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			cameraManage.openDriver(surfaceHolder);
		} catch (IOException ioe) {
			//启动相机Exception
			LogUtil2.error("启动相机Exception" + ioe.getMessage());
			displayFrameworkBugMessageAndExit();
			return;
		} catch (RuntimeException e) {
			//启动相机Exception
			LogUtil2.error("启动相机Exception" + e.getMessage());
			displayFrameworkBugMessageAndExit();
			return;
		}
		// Reuses an existing handler, so a second call, such as one from
		// onRequestPermissionsResult, does not start a second decode loop.
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Ignores repeat callbacks while the flag is already set, so the camera opens once per
		// surface.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// With the flag cleared, the next onResume waits for surfaceCreated again.
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
		
	}

	private void initBeepSound() {
		// The player is built once per activity and reused; later resumes only refresh playBeep.
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.umsmpospi_beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				// The descriptor can be closed once setDataSource has taken the offset and length.
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// If loading fails, mediaPlayer stays null, so playBeepSoundAndVibrate skips the
				// sound but still vibrates.
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Vibrates for 200 ms.
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final OnCompletionListener beepListener = new OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds after each play so the next start plays the beep from the beginning.
			mediaPlayer.seekTo(0);
		}
	};

	private void displayFrameworkBugMessageAndExit() {
		//应用初始错误
		if (flag==true) {
			flag = false;
			// camera error
			DialogUtils.showPrompt(MipcaActivityCapture.this, getString(R.string.umsmpospi_msg_camera_framework_bug), new Runnable() {
				
				@Override
				public void run() {
					getCameraPermission();
				}
			});
		}
	}
	
	//获取拍照权限
	private void getCameraPermission() {
		// Runtime permission requests exist only from API 23; on older versions, dismissing the
		// prompt does nothing further.
		if(Build.VERSION.SDK_INT >= 23) {
			// The literal 3 must match the check in onRequestPermissionsResult; it equals
			// CAMERA_PERMISSION_REQUEST_CODE.
			requestPermissions(new String[] {CAMERA_PERMISSION}, 3);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		DialogUtils.dismissLoading();
		if (requestCode == 3) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// With the permission granted, this retries opening the camera on the existing
				// holder.
				initCamera(surfaceHolder);
			} else {
				//使用该功能需要打开拍照功能:到“应用信息->权限”中开启相机权限，否则无法使用该功能
				DialogUtils.showConfirmDialog(MipcaActivityCapture.this, MyApplication.getAppString(R.string.permissions_request_content2),
						MyApplication.getAppString(R.string.permissions_request_cancel), MyApplication.getAppString(R.string.permissions_request_confirm),
						new Runnable() {

							@Override
							public void run() {
								// False here after the user denied the request with "don't ask
								// again", so the only path left is this app's details page in
								// system settings.
								boolean flag = ActivityCompat.shouldShowRequestPermissionRationale(MipcaActivityCapture.this, CAMERA_PERMISSION);
								if(!flag) {
									//使用该功能需要拍照权限，将跳转到“应用信息->权限”中手动开启
									DialogUtils.showToast(MipcaActivityCapture.this, MyApplication.getAppString(R.string.umsmpospi_permission_open_camera_toast));
									Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									// A "package" URI selects this app's details page.
									intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
									startActivityForResult(intent,RESULT_OPEN_CAMERA_PERMISSION);
								} else{
									getCameraPermission();
								}
							}
						},new Runnable() {
							@Override
							public void run() {
								// Cancelling the confirm dialog closes the scanner.
								finish();
							}
						});
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private final static int CAMERA_PERMISSION_REQUEST_CODE = 3;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen's result code is ignored; PermissionUtils checks the permission
		// again and picks the callback. noGranted finishes the activity, and gotoPage sets flag
		// back so the error prompt can show again.
		if (requestCode == RESULT_OPEN_CAMERA_PERMISSION) {
			PermissionUtils.checkPermission(this,CAMERA_PERMISSION, new PermissionUtils.PermissionCallback() {
				@Override
				public void noGranted(String[] permission) {

				}

				@Override
				public void noGranted() {

					finish();
				}

				@Override
				public void gotoPage() {
					flag = true;
				}
			});
		}
	}
	
	private void getRegex(int transactionType) {
		if (transactionType == 13) {
			this.regex = "[0-9]{1,30}";
		}
	}
	
	@Override
	public void onClick(View v) {
		// The flash row toggles the torch based on flashFlag.
		if (v == llFlash) {
			if (flashFlag) {
				closeLight();
			} else {
				openLight();
			}
		} else if(v == headBack){
			// Header back cancels and returns the TransactionInfo, matching the back-key path.
			LogUtil2.info("ti.fromPosMPayResult" + ti.fromPosMPayResult);
			LogUtil2.info("ti.errorCode" + ti.errorCode);
			Intent intentBack = new Intent();
			intentBack.putExtra("TransactionInfo", ti);
			setResult(RESULT_CANCELED, intentBack);
			finish();
		} else if (v == btnInputCode) {
			//使用扫一扫的地方还是输入码面板
			Intent intentUseType = new Intent();
			// The input-code button returns RESULT_OK with an empty CAPTURERESULT. The caller can
			// tell this apart from a type-13 scan, which only returns 1 to 30 digits.
			intentUseType.putExtra("CAPTURERESULT", "");
			intentUseType.putExtra("TransactionInfo", ti);
			setResult(RESULT_OK, intentUseType);
			finish();
		}
	}
	
}
