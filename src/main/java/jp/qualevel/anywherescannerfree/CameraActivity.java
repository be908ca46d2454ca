/*
 * Runs the camera capture screen: it picks a portrait or landscape layout from the platform level
 * and a tablet check, wires the shutter image and the flash toggle to the CameraView, and hands
 * each shutter press to that view. A static shooting flag blocks a second capture until onResume
 * clears it and shows the shutter again. The flag, the CameraView and the shutter are held in
 * static fields shared by every instance of this activity. The back key leaves for
 * HomeSearchActivity, and a path string can be stored and read through the static path accessors.
 */
package jp.qualevel.anywherescannerfree;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.qualevel.anywherescannerfree.camera.CameraView;
import jp.qualevel.anywherescannerfree.util.Common;

/*****************************************************************************
 * <h1>CameraActivity</h1>
 * CameraActivity
 *****************************************************************************/
public class CameraActivity extends Activity implements View.OnTouchListener {
    // Static Field
    public static final int  STATE_VERTICAL  = 0;
    public static final int  STATE_HORIZONTAL = 1;
    /**
     * Static, so the path set here outlives this activity instance and getpath returns it to any
     * caller; it is null until setpath runs.
     */
    private static String mPath = null;
    // Field
    private static CameraView mCameraView;
    /**
     * True from the ACTION_DOWN that starts a capture until the next onResume; while it is true,
     * further presses do not call camerabutton.
     */
    private static boolean shootingflag = false;
    private LinearLayout mToastLinear;

    public static void setpath(String picturepath) {
        mPath = picturepath;
    }

    public static String getpath() {
        return mPath;
    }

    /**
     * Public static, so other code reaches the same shutter view; it is reassigned on every
     * initLayout.
     */
    public static ImageView mBottomButton;

    /*************************************************************************
     * onCreate
     * @param savedInstanceState
     ************************************************************************/
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The requested orientation follows the same isPortrait result that initLayout uses to
        // choose the layout, so the two stay in step.
        if (isPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Window features must be requested before setContentView, which is why this comes ahead
        // of initLayout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initLayout();

        // The toast area starts hidden; this lookup needs the layout that initLayout has already
        // set.
        mToastLinear = (LinearLayout) findViewById(R.id.toastlinear);
        mToastLinear.setVisibility(View.GONE);
    }

    /*************************************************************************
     * Layout
     ************************************************************************/
    private void initLayout() {
        if (isPortrait()) {
            setContentView(R.layout.cameraportrait);
        } else {
            setContentView(R.layout.camera);
        }
        mBottomButton = (ImageView)findViewById(R.id.shutter);
        mCameraView = (CameraView)findViewById(R.id.cameraview);
        // Only the shutter gets this activity as its touch listener here.
        mBottomButton.setOnTouchListener(this);
        initFlashButton();
    }

    /*************************************************************************
     * initFlashButton
     ************************************************************************/
    private void initFlashButton() {
        final ImageButton light = (ImageButton) findViewById(R.id.light);
        // Devices without a flash never see the toggle, so its click handler cannot run there.
        if (!mCameraView.isFlashExistFlag()) {
            light.setVisibility(View.GONE);
        }
        light.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The background mirrors the flag: the pressed drawable means flash on and the
                // base drawable means off, with the _90 variants used in landscape. changeSetting
                // is then called so the view applies the new flag.
                if (mCameraView.isFlashFlag()) {
                    if(isPortrait()) {
                        light.setBackgroundResource(R.drawable.btn_base);
                    } else {
                        light.setBackgroundResource(R.drawable.btn_base_90);
                    }
                    mCameraView.setFlashFlag(false);
                } else {
                    if(isPortrait()) {
                        light.setBackgroundResource(R.drawable.btn_base_pressed);
                    } else {
                        light.setBackgroundResource(R.drawable.btn_base_pressed_90);
                    }
                    mCameraView.setFlashFlag(true);
                }
                mCameraView.changeSetting();
            }
        });
    }
    /*************************************************************************
     * onTouch
     * @param v
     * @param event
     * @return
     ************************************************************************/
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //　ボタンがタッチされたとき
        if (v == mBottomButton || v == mCameraView) {
            if (event.getAction() == MotionEvent.ACTION_DOWN){
                // ACTION_DOWN starts a picture only while isShootable is true and none is pending;
                // the flag is set before camerabutton is called.
                if (mCameraView.isShootable() && !shootingflag) {
                    shootingflag = true;
                    mCameraView.camerabutton();
                }
            }
            // Once a picture has started, the shutter is hidden on release and shown again only in
            // onResume.
            if (event.getAction() == MotionEvent.ACTION_UP && shootingflag){
                // 撮影ボタン　アクションあげた時
                mBottomButton.setVisibility(View.GONE);
            }
        }
        // Any ACTION_UP restores full opacity, even outside the shutter branch; returning true
        // consumes every event so the rest of the gesture keeps arriving here.
        if (event.getAction() == MotionEvent.ACTION_UP){
            mBottomButton.setAlpha(255);
        }
        return true;
    }

    /*************************************************************************
     * onResume
     ************************************************************************/
    public void onResume() {
        super.onResume();
        System.gc();
        // Coming back to this screen re-arms capture: the shutter is shown, the flag is cleared,
        // and the flash is drawn and set as off.
        mBottomButton.setVisibility(View.VISIBLE);
        shootingflag = false;
        ImageButton light = (ImageButton) findViewById(R.id.light);
        light.setBackgroundResource(isPortrait() ? R.drawable.btn_base : R.drawable.btn_base_90);
        mCameraView.setFlashFlag(false);
    }

    // isPortrait
    private boolean isPortrait(){
        boolean flag = false;
        // Example: API 10 gives false and the landscape layout; API 12 or 13 gives true; from API
        // 14 up the result is true only when Common.isTabletMode reports a tablet.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (Common.isTabletMode(getApplicationContext())) {
                    flag = true;
                } else {
                    flag = false;
                }
            } else {
                flag = true;
            }
        } else {
            flag = false;
        }
        return flag;
    }

    /*************************************************************************
     * onKeyDown
     * @param KeyCode
     * @param Event
     ************************************************************************/
    public boolean onKeyDown(int KeyCode, KeyEvent Event) {
        boolean result;
        // Back starts HomeSearchActivity, finishes this one and returns false; Menu and every
        // other key fall through to the default handling.
        if (KeyCode == KeyEvent.KEYCODE_BACK|| KeyCode == KeyEvent.KEYCODE_MENU) {
            if (KeyCode == KeyEvent.KEYCODE_MENU) {
                result = super.onKeyDown(KeyCode, Event);
            }else   {
                Intent intent = new Intent(this,HomeSearchActivity.class);
                startActivity(intent);
                this.finish();
                result = false;
            }
        }else{
            result = super.onKeyDown(KeyCode, Event);
        }
        return result;
    }
}
