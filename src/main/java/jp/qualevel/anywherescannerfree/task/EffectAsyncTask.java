/*
 * Applies a native image effect to a BaseView's bitmap in the background behind an indeterminate
 * progress dialog, then calls the view's scanPlay with the processlinear2 layout. After an
 * OutOfMemoryError the effect is retried with false as its last argument, and a second failure
 * shows the out-of-memory dialog on the UI thread. The execute parameters and the returned
 * Integer, always 0, are not read by the shown steps.
 */
package jp.qualevel.anywherescannerfree.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.LinearLayout;

import jp.qualevel.anywherescannerfree.R;
import jp.qualevel.anywherescannerfree.effect.BitmapEffect;
import jp.qualevel.anywherescannerfree.util.Common;
import jp.qualevel.anywherescannerfree.view.BaseView;

public class EffectAsyncTask extends AsyncTask<Long, Void, Integer> {
    private ProgressDialog mProgressDialog;
    private Activity mActivity;
    private BitmapEffect mBitmapEffect;
    private AlertDialog mOutOfMemoryAlertDialog;

    private BaseView baseView;

    private LinearLayout linear;

    public EffectAsyncTask(Activity activity, BaseView Bview) {
        super();
        this.mActivity = activity;
        this.mBitmapEffect = new BitmapEffect();
        baseView = Bview;
        // Looked up once here, so the task must be built after the activity's layout containing
        // processlinear2 has been set.
        linear = (LinearLayout) activity.findViewById(R.id.processlinear2);
        this.mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog(mActivity);
    }

    @Override
    protected void onPreExecute() {

        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setTitle(R.string.now_effecting);
        mProgressDialog.setIndeterminate(true);

        mProgressDialog.show();
    }

    @Override
    protected Integer doInBackground(Long... effect) {

        /*
		 * エフェクト処理
		 */
        try {
            mBitmapEffect.setNativeEffect(baseView.getBitmap(), baseView, true);

        } catch (OutOfMemoryError error) {
            // Frees memory before the second attempt, which passes false instead of true.
            System.gc();
            try {
                mBitmapEffect.setNativeEffect(baseView.getBitmap(), baseView, false);

            } catch (OutOfMemoryError e) {
                // Even after both attempts fail, the task returns 0 and onPostExecute still
                // dismisses the progress dialog and calls scanPlay.
                onOutOfMemory();

            }
        }
        return 0;

    }

    @Override
    protected void onPostExecute(Integer integer) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // Runs whether or not the effect succeeded.
        baseView.scanPlay(linear);
    }

    /**
     * Shows the dialog on the UI thread, since doInBackground calls this. Any exception raised
     * while showing the dialog is swallowed.
     */
    public void onOutOfMemory() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!mOutOfMemoryAlertDialog.isShowing()) {
                        mOutOfMemoryAlertDialog.show();
                    }
                } catch (Exception e) {
                }
            }
        });
    }


}
