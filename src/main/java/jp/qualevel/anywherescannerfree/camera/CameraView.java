/*
 * A camera preview surface that opens the device's camera when its surface is created, configures
 * it when the surface changes and releases it when the surface is destroyed. Configuration sets
 * flash, auto white balance and autofocus, and picks the widest exact 4:3 preview and picture
 * sizes. A shot goes from mButtonListener or camerabutton to shootTask, posted 10 ms later, then
 * to shoot, which either takes the picture at once or autofocuses first. The picture bytes arrive
 * in mPictureListener, which hands them on when external storage is mounted. The shot is gated by
 * the static shootable flag and by takingPicture.
 */
package jp.qualevel.anywherescannerfree.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Toast;

import java.util.List;

import jp.qualevel.anywherescannerfree.CameraActivity;
import jp.qualevel.anywherescannerfree.R;
import jp.qualevel.anywherescannerfree.task.RotationAsyncTask;
import jp.qualevel.anywherescannerfree.util.Common;

/**
 * プレビュー用のカメラ表示
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback,
		PictureCallback {

	/**
	 * Opened by surfaceCreated, changeSetting or surfaceChanged and set to null by
	 * surfaceDestroyed, so each user checks it for null first.
	 */
	private Camera camera;
	private SurfaceHolder holder;
	private Activity mActivity;
	/**
	 * Set when takePicture or autoFocus is requested in shoot and cleared in mPictureListener, so
	 * a second request cannot start while one is in flight.
	 */
	private boolean takingPicture = false;
	private final Handler handler = new Handler();
	/**
	 * Time in milliseconds of the last touch autofocus; 0 makes the next shoot always autofocus,
	 * because the current time minus 0 is far above 3000.
	 */
	private long autofocusTime = 0;
	private boolean flashFlag = false; // フラッシュのON/OFFを切り替え
	/**
	 * Starts as true and is replaced by the device's flash feature only in init.
	 */
	private boolean flashExistFlag = true; // フラッシュ機能があるか

	public boolean isFlashFlag() {
		return flashFlag;
	}

	public void setFlashFlag(boolean flashFlag) {
		this.flashFlag = flashFlag;
	}

	public boolean isFlashExistFlag() {
		return flashExistFlag;
	}

	public void setFlashExistFlag(boolean flashExistFlag) {
		this.flashExistFlag = flashExistFlag;
	}

	/**
	 * Static, so the last chosen sizes are shared by all instances; sizeUp is only the loop's
	 * current candidate.
	 */
	private static Camera.Size size,picturesize,sizeUp;
	/**
	 * Static, so one gate covers every CameraView; each constructor reopens it.
	 */
	private static Boolean shootable = true; // 撮影を受け付けられるか

	private static long fast_shutter = 10; // 高速シャッター用に0.01秒だけ遅延


	private final Runnable shootTask = new Runnable() {
		public void run() {
			shoot();
		}
	};

	// シャッターの音を作成。
	public ShutterCallback mShutterListener = new ShutterCallback() {
		public void onShutter() {
		}
	};

	/**
	 * Unlike the Context constructors, this one does not call init, so flashExistFlag is never
	 * checked against the device and stays true.
	 */
	public CameraView(Activity mactivity) {
		super(mactivity);
		mActivity = mactivity;

		// SurfaceHolderを取得
		holder = getHolder();
		// コールバックを指定
		holder.addCallback(this);

		// surface の種類を設定
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		this.setWillNotDraw(false);
		shootable = true;

	}

	
	public CameraView(Context c) {
		super(c);
		mActivity = (Activity) c;
		init();
	}

	public CameraView(Context c, AttributeSet attrs) {
		super(c, attrs);
		mActivity = (Activity) c;
		init();
	}

	private void init() {
		// SurfaceHolderを取得
		holder = getHolder();
		// コールバックを指定
		holder.addCallback(this);

		// surface の種類を設定
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		this.setWillNotDraw(false);
		shootable = true;

		// Without a flash feature, surfaceChanged skips flashProcess entirely.
		flashExistFlag = mActivity.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);
	}

	public boolean isShootable() {
		return shootable;
	}

	public static void setShootable(Boolean shootable) {
		CameraView.shootable = shootable;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases and reopens the camera, then reapplies all parameters through surfaceChanged, so a
	 * changed flashFlag takes effect through flashProcess.
	 */
	public void changeSetting() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
		}
		camera = null;
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);

			this.surfaceChanged(holder, 0, 480, 640);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		Camera.Parameters params;

		// When the camera is null it is opened here and the nested surfaceChanged call configures
		// it once; this call then reads the parameters and configures it a second time.
		if (camera != null) {	
			params = camera.getParameters();
		} else {
				try {
					camera = Camera.open();
					camera.setPreviewDisplay(holder);

					this.surfaceChanged(holder, 0, 480, 640);

				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				params = camera.getParameters();
		}

		// Exact 4:3 target; 640/480 and, for example, 2048/1536 are the same rational number, so
		// their correctly rounded float quotients compare equal, while sizes that are only close
		// to 4:3 never match.
		float per640_480 = (float) 640 / 480;

		// フラッシュライト処理
		if (flashExistFlag) {
			flashProcess(params);
		}

		params.setWhiteBalance(Parameters.WHITE_BALANCE_AUTO);

		// 自動フォーカスON
		if (params.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_AUTO)) {
			params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
		}

		// Android 3.x (API 11 up to but not including 14) takes the branch that rotates the
		// preview to portrait.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.HONEYCOMB
				&& Integer.parseInt(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			List<Size> sizes = params.getSupportedPreviewSizes();
			if (sizes != null && sizes.size() > 1) {

				// Starts from whichever end of the list is narrower, then keeps any wider 4:3
				// size. For [1280x720, 640x480, 320x240] it starts at 320x240, keeps 640x480 and
				// skips 1280x720 as 16:9, giving 640x480. Lists of zero or one size leave the
				// preview size unchanged.
				size = sizes.get(sizes.size() - 1).width < sizes.get(0).width ? sizes
						.get(sizes.size() - 1) : sizes.get(0);

				for (int i = sizes.size() - 1; 0 <= i; i--) {
					sizeUp = sizes.get(i);

					float f = (float) sizeUp.width / (float) sizeUp.height;

					if (f == per640_480 && size.width < sizeUp.width) {
						size = sizeUp;
					}

				}
				// Falls back to the last listed size only if the chosen size reports a width of 0.
				if (size.width == 0) {
					size = sizes.get(sizes.size() - 1);
				}

				params.setPreviewSize(size.width, size.height);
			}

			List<Size> pictureSize = params.getSupportedPictureSizes();

			if (pictureSize != null && pictureSize.size() > 1) {

				picturesize = pictureSize.get(pictureSize.size() - 1).width < pictureSize
						.get(0).width ? pictureSize.get(pictureSize.size() - 1)
						: pictureSize.get(0);

				for (int i = pictureSize.size() - 1; -1 < i; i--) {
					sizeUp = pictureSize.get(i);

					float f = (float) sizeUp.width / (float) sizeUp.height;

					if (f == per640_480		
							&& picturesize.width < sizeUp.width) {
						picturesize = sizeUp;

					}
				}

				if (picturesize.width == 0) {
					picturesize = pictureSize.get(pictureSize.size() - 1);
				}
				params.setPictureSize(picturesize.width, picturesize.height);
			}

			camera.setParameters(params);

			params.set("orientation", "portrait");
			// Rotates the preview by 90 degrees so it shows upright in portrait.
			camera.setDisplayOrientation(90);

			// プレビ表示開始
			camera.startPreview();

		} else {
			
			// Tablets get the same selection and 90-degree rotation as the Android 3.x branch.
			if (Common.isTabletMode(mActivity)) {
				List<Size> sizes = params.getSupportedPreviewSizes();
				if (sizes != null && sizes.size() > 1) {

					size = sizes.get(sizes.size() - 1).width < sizes.get(0).width ? sizes
							.get(sizes.size() - 1) : sizes.get(0);

					for (int i = sizes.size() - 1; 0 <= i; i--) {
						sizeUp = sizes.get(i);

						float f = (float) sizeUp.width / (float) sizeUp.height;

						if (f == per640_480 && size.width < sizeUp.width) {
							size = sizeUp;
						}

					}
					if (size.width == 0) {
						size = sizes.get(sizes.size() - 1);
					}

					params.setPreviewSize(size.width, size.height);
				}

				List<Size> pictureSize = params.getSupportedPictureSizes();

				if (pictureSize != null && pictureSize.size() > 1) {

					picturesize = pictureSize.get(pictureSize.size() - 1).width < pictureSize
							.get(0).width ? pictureSize.get(pictureSize.size() - 1)
							: pictureSize.get(0);

					for (int i = pictureSize.size() - 1; -1 < i; i--) {
						sizeUp = pictureSize.get(i);

						float f = (float) sizeUp.width / (float) sizeUp.height;

						if (f == per640_480		
								&& picturesize.width < sizeUp.width) {
							picturesize = sizeUp;

						}
					}

					if (picturesize.width == 0) {
						picturesize = pictureSize.get(pictureSize.size() - 1);
					}
					params.setPictureSize(picturesize.width, picturesize.height);
				}

				camera.setParameters(params);
				params.set("orientation", "portrait");
				camera.setDisplayOrientation(90);

				// プレビュー表示開始
				camera.startPreview();

			} else {
				// Phones on other versions use the same preview choice but never rotate the
				// preview.
				List<Size> sizes = params.getSupportedPreviewSizes();

				if (sizes != null && sizes.size() > 1) {

					size = sizes.get(sizes.size() - 1).width < sizes.get(0).width ? sizes
							.get(sizes.size() - 1) : sizes.get(0);

					for (int i = sizes.size() - 1; 0 <= i; i--) {
						sizeUp = sizes.get(i);
							float f = (float) sizeUp.width / (float) sizeUp.height;
							if (f == per640_480 && size.width < sizeUp.width) {
								size = sizeUp;
							}
					}
					if (size.width == 0) {
						size = sizes.get(sizes.size() - 1);
					}

					params.setPreviewSize(size.width, size.height);

				}
				List<Size> pictureSize = params.getSupportedPictureSizes();
				if (pictureSize != null && pictureSize.size() > 1) {

					picturesize = pictureSize.get(pictureSize.size() - 1).width < pictureSize
							.get(0).width ? pictureSize.get(pictureSize.size() - 1)
							: pictureSize.get(0);

					// 幅2400未満の4:3サイズで最大のものを選ぶ
					for (int i = pictureSize.size() - 1; -1 < i; i--) {
						sizeUp = pictureSize.get(i);
						float f = (float) sizeUp.width / (float) sizeUp.height;

						// A 3264x2448 size is rejected by the width limit, while 2048x1536 can
						// still be chosen.
						if (f == per640_480 	&& sizeUp.width < 2400
								&& picturesize.width < sizeUp.width) {
							picturesize = sizeUp;
						}

					}

					if (picturesize.width == 0) {
						picturesize = pictureSize.get(pictureSize.size() - 1);
					}

					params.setPictureSize(picturesize.width, picturesize.height);
				}
				camera.setParameters(params);
				camera.startPreview();

			}
		}

	}

	/**
	 * When flashFlag is false, flash is forced off. When it is true, the supported modes are
	 * scanned: torch is preferred over on, and if neither is listed the mode stays off.
	 */
	private void flashProcess(Camera.Parameters params) {
		
		if (!flashFlag){
			// フラッシュOFF
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		} else {
			// フラッシュON
			List<String> flashModeList = params.getSupportedFlashModes();
			boolean isFlashModeTorchSupported = false;
			boolean isFlashModeOnSupported = false;
			for (String flashMode : flashModeList) {
				if (flashMode.equals(android.hardware.Camera.Parameters.FLASH_MODE_TORCH)) {
					isFlashModeTorchSupported = true;
				}
				if (flashMode
						.equals(android.hardware.Camera.Parameters.FLASH_MODE_ON)) {
					isFlashModeOnSupported = true;
				}
			}
			
			// Resets to off first, so a device offering neither torch nor on ends with flash off.
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			if (isFlashModeTorchSupported) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			} else if (isFlashModeOnSupported) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			}
		}
	}
	

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releases the camera so it can be opened again; null when it could not be opened.
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
		}
		camera = null;

	}

	// 画面のタッチイベント（オートフォーカス用）
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Focuses only when the camera is open, no shot is pending and the last focus is more than
		// 3000 ms old. The touch is always consumed.
		if (event.getAction() == MotionEvent.ACTION_DOWN && camera != null
				&& !takingPicture
				&& getTime() - autofocusTime > 3000) {
			autofocusTime = getTime();
			camera.autoFocus(mAutoFocusTouchListener);

		}
		return true;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
	}

	/**
	 * Touch focus only records autofocusTime in onTouchEvent; the result is ignored.
	 */
	private AutoFocusCallback mAutoFocusTouchListener = new AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// To Do Nothing !!

		}
	};


	/**
	 * Takes the picture after focus completes, whether or not focusing succeeded.
	 */
	private AutoFocusCallback mAutoFocusListener = new AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			camera.takePicture(mShutterListener, null, mPictureListener);

		}
	};

	public OnTouchListener mButtonListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent ev) {

			// Dims the bottom button while the shot is pending; shoot restores full alpha.
			if (v == CameraActivity.mBottomButton) {
				CameraActivity.mBottomButton.setAlpha(128);
			}
			// shoot runs 10 ms later on this view's handler, not inside the touch callback.
			handler.postDelayed(shootTask, fast_shutter);

			return true;
		}
	};

	public PictureCallback mPictureListener = new PictureCallback() {

		public void onPictureTaken(byte[] data, final Camera camera) {

			// Forces the next shoot to autofocus again.
			autofocusTime = 0;	// オートフォーカス時刻をリセット
			if (data != null) {
				if (sdcardWriteReady()) {

					RotationAsyncTask task = new RotationAsyncTask(mActivity, false, Long.MAX_VALUE);

					task.execute(data);

					// The camera stops its preview after takePicture, so it is restarted on every
					// path here.
					camera.startPreview();

				} else {
					Toast.makeText(mActivity, R.string.nonsdcard,
							Toast.LENGTH_SHORT).show();
					// On the failure paths the shot gate is reopened here. On success, shootable
					// stays false; only setShootable or a new CameraView sets it back to true.
					shootable = true;
					camera.startPreview();
				}

			} else {

				Toast.makeText(mActivity, R.string.nondata, Toast.LENGTH_SHORT)
						.show();

				shootable = true;

				camera.startPreview();

			}
			// Clears the in-flight flag after every outcome, so shoot can request again once
			// shootable is true.
			takingPicture = false;
		}
	};

	/**
	 * Starts the same delayed shot as mButtonListener without touching the button's alpha.
	 */
	public void camerabutton(){	
		handler.postDelayed(shootTask, fast_shutter);
	}
	
	// ボタンを押して写真取得
	public void shoot() {

		// shootable is static, so at most one shot is started across all CameraView instances until
		// it is reset.
		if (camera != null) {

			if (shootable) {

				shootable = false;

				// A focus under 3000 ms old is reused: a touch focus at t followed by a shot at
				// t+1000 shoots directly, while a shot at t+5000 autofocuses first.
				if ((getTime() - autofocusTime) < 3000) {

					if (!takingPicture) {

						camera.takePicture(mShutterListener, null, mPictureListener);
						takingPicture = true;

					}

				} else {
					// オートフォーカスが切れたとき　画像取得
					if (!takingPicture) {
						camera.autoFocus(mAutoFocusListener);
						takingPicture = true;
					}
				}
			} 

		}

		// Runs whether or not a shot was started, so the button is always restored.
		CameraActivity.mBottomButton.setAlpha(255);

	}

	private boolean sdcardWriteReady() {
		boolean flag = false;
		String state = Environment.getExternalStorageState();

		// Only a fully mounted state counts as writable; a read-only mount returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			flag = true;
		} else {
			flag = false;

		}

		return flag;
	}

	private long getTime() {
		return System.currentTimeMillis();
	}

}
