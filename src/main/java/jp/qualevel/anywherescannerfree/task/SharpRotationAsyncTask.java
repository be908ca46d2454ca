/*
 * Turns the image in a BaseView one step left or right while a progress dialog is shown.
 * doInBackground does no work, so the rotation and redraw happen on the UI thread in
 * onPostExecute, which then shows the given layout and closes the dialog.
 */
package jp.qualevel.anywherescannerfree.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import jp.qualevel.anywherescannerfree.R;
import jp.qualevel.anywherescannerfree.util.Common;
import jp.qualevel.anywherescannerfree.view.BaseView;

public class SharpRotationAsyncTask extends AsyncTask<String, Void, Bitmap> {
    private ProgressDialog mProgressDialog;
	private AlertDialog mOutOfMemoryAlertDialog;
	private BaseView baseView ;
	private Activity mActivity;
	private LinearLayout linear;
	private boolean mTurnLeft = false;

	public SharpRotationAsyncTask(BaseView baseView1 , Activity context , boolean turnLeft , LinearLayout l) {
		baseView = baseView1;
		mActivity = context;
		mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog(context);
		mTurnLeft = turnLeft;
		linear = l;
	
    }
	@Override
	protected void onPreExecute() {
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setTitle(R.string.now_saving);
	    mProgressDialog.setIndeterminate(true);
	    mProgressDialog.show();

	}
	
	@Override
	protected Bitmap doInBackground(String... filename) {
	    return null;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {

        // The rotation runs first so that the redraw requested next shows the new orientation.
        baseView.rotation(mTurnLeft);
        baseView.invalidate();

        linear.setVisibility(View.VISIBLE);

		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
	}
	
    /**
     * Shows the dialog directly, without runOnUiThread, so it must be called on the UI thread.
     */
    public void onOutOfMemory(){
		try {
			if (!mOutOfMemoryAlertDialog.isShowing()) {

				mOutOfMemoryAlertDialog.show();

			}
		} catch (final Exception e1) {

		}
	}

}
