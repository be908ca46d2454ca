/*
 * Drives CameraActivity under Robolectric. Each test enables or disables the flash feature, builds
 * the activity and plays the preview surface's callbacks. It then taps the shutter or the preview
 * and checks the saved picture, the next activity, the toasts and the camera parameters.
 */
package jp.qualevel.anywherescannerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;

import jp.qualevel.anywherescannerfree.camera.CameraView;
import jp.qualevel.anywherescannerfree.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The camera: preview, flash toggle and shutter. The camera is the device's part: the test plays its
 * surface callbacks and hands the picture callback the JPEG a camera would deliver.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	private CameraActivity activity;
	private CameraView view;

	@Before
	public void setUp() {
		// Runs every AsyncTask inline on the calling thread, so the picture save finishes within
		// the test's own steps.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Storage must read as mounted before each test; withoutMountedStorageThePictureIsRefused
		// switches it off later.
		Fixtures.mountedStorage();
	}

	private void startCamera(boolean flash) {
		// Set before the activity is built, so the new activity sees it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
		activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		view = activity.findViewById(R.id.cameraview);
		// No real surface exists under Robolectric, so the holder callbacks are called by hand,
		// creation first and then a 640 by 480 size change.
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, 640, 480);
	}

	private Camera camera() {
		// Reads CameraView's private camera field. It is still null when opening failed, even
		// after surfaceDestroyed.
		return ReflectionHelpers.getField(view, "camera");
	}

	// The shutter asks for focus; then the device delivers the picture.
	private void shoot() {
		View shutter = activity.findViewById(R.id.shutter);
		// Only ACTION_DOWN is sent. The 10 ms idle lets any posted focus request run before it is
		// checked.
		shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
		// The test hands over a 1600 by 1200 red JPEG itself, as the device would after focusing.
		view.mPictureListener.onPictureTaken(Fixtures.jpeg(1600, 1200, Color.RED), camera());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void shutterSavesRotatedScaledPictureAndOpensTrimming() {
		startCamera(false);
		shoot();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TrimmingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Common.tmpfilepath, next.getStringExtra("key"));
		Bitmap saved = BitmapFactory.decodeFile(Common.tmpfilepath);
		// The landscape frame is turned upright and scaled: 1200 by 1600 times 0.8 gives 960 by
		// 1280.
		assertEquals(960, saved.getWidth());
		assertEquals(1280, saved.getHeight());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aTapWhileTheCameraIsNotReadyKeepsTheShutter() {
		startCamera(false);
		CameraView.setShootable(false); // the camera takes no picture yet
		View shutter = activity.findViewById(R.id.shutter);
		shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// While the camera is not shootable the tap is ignored and the shutter stays visible, so a
		// later tap still works once shooting is allowed again.
		assertEquals(View.VISIBLE, shutter.getVisibility());

		CameraView.setShootable(true);
		shoot();
		assertEquals(TrimmingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPictureThatCannotBeWrittenStaysInTheCameraWithAnError() {
		startCamera(false);
		// A folder where the temp picture goes: no file can be written at its path.
		new File(Common.tmpfilepath).mkdirs();
		shoot();

		assertEquals(activity.getString(R.string.nondata), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		// The camera is shootable again after the failed save, so the user can retry.
		assertTrue(view.isShootable());
	}

	@Test
	public void withoutMountedStorageThePictureIsRefused() {
		startCamera(false);
		// Storage is removed after the preview is running, so the check happens at shot time
		// rather than at startup.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shoot();

		assertEquals(activity.getString(R.string.nonsdcard), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(view.isShootable());
	}

	@Test
	public void previewFocusesOnTouchAndLightTogglesTheTorchWhereTheDeviceHasAFlash() {
		startCamera(true);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());

		// The supported flash modes are declared only after startup, yet the clicks still switch
		// modes. The clicks then alternate between TORCH and OFF.
		shadowOf(camera().getParameters()).setSupportedFlashModes(
				Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		View light = activity.findViewById(R.id.light);
		assertEquals(View.VISIBLE, light.getVisibility());

		light.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		assertEquals(R.drawable.btn_base_pressed_90, shadowOf(light.getBackground()).getCreatedFromResId());
		light.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());

		// A second activity built without the flash feature hides the light button entirely.
		startCamera(false);
		assertEquals(View.GONE, activity.findViewById(R.id.light).getVisibility());
	}

	@Test
	public void aFixedFocusCameraKeepsItsFocusMode() {
		startCamera(false);
		Camera.Parameters params = camera().getParameters();
		shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED);
		params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
		// surfaceChanged is replayed so the camera setup runs again against a list that offers
		// only fixed focus. The test expects FIXED to remain.
		view.surfaceChanged(view.getHolder(), 0, 640, 480);
		assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, camera().getParameters().getFocusMode());
	}

	/** The camera another app holds: opening it fails. */
	@Implements(Camera.class)
	public static class HeldCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			// Replaces Camera.open for the test that names this shadow, so the activity starts
			// with no camera.
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = HeldCamera.class)
	public void aCameraThatCannotBeOpenedCrashesNothing() {
		startCamera(true);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		activity.findViewById(R.id.light).performClick();
		view.surfaceDestroyed(view.getHolder());
		// After touches, a light click and surface teardown, none of which threw, the camera field
		// is still null.
		assertNull(camera());
	}
}
