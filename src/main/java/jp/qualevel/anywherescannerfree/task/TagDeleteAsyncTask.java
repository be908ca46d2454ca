/*
 * Deletes a tag in the background. Each scrap that holds the tag id in any of its three tag slots
 * has that slot reset to 0 and is saved. Tags listed after the deleted one are renumbered down by
 * one, and then the tag row is removed. A progress dialog covers the work, and the optional
 * listener is called on the UI thread when it ends.
 */
package jp.qualevel.anywherescannerfree.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import jp.qualevel.anywherescannerfree.R;
import jp.qualevel.anywherescannerfree.dao.ScrapDao;
import jp.qualevel.anywherescannerfree.dao.TagDao;
import jp.qualevel.anywherescannerfree.model.ScrapData;
import jp.qualevel.anywherescannerfree.model.TagData;

public class TagDeleteAsyncTask extends AsyncTask<Long, Void, Integer> {

    public interface OnTagDeleteCompleteListener {
        public void onTagDeleteComplete();
    }

    private ScrapDao mScrapDao;
    private Activity mActivity;
    private ProgressDialog mProgressDialog;
    private TagDao mTagDao;

	private List<ScrapData> scrapList;
    private List<TagData> tagList;
    private TagData mTagData;
    
    private OnTagDeleteCompleteListener mListener;
    
    Handler mHandler = new Handler();

    public TagDeleteAsyncTask(Activity context,TabHost mTabHost) {

        mScrapDao = new ScrapDao(context);
        mActivity = context;
        mTagDao = new TagDao(context);
        scrapList = new ArrayList<ScrapData>();
        tagList  = new ArrayList<TagData>();
        mTagData = new TagData();
    }

    public void setOnTagDeleteCompleteListener(OnTagDeleteCompleteListener l) {
        mListener = l;
    }

    @Override
    protected void onPreExecute() {
    	mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setTitle(R.string.now_deleting);
	    mProgressDialog.setIndeterminate(true);
	    mProgressDialog.show();
    }

    @Override
    protected Integer doInBackground(Long... Tagid) {
    	
    	scrapList = mScrapDao.findAll();
    	// Each matching slot triggers its own save, so a scrap holding the tag in two slots is
    	// saved twice.
    	for(int i=0; i<scrapList.size(); i++){
    		if(scrapList.get(i).getTagfirst() == Tagid[0]){
    			scrapList.get(i).setTagfirst(0);
    			mScrapDao.save(scrapList.get(i));
    		}
    		if(scrapList.get(i).getTagsecond() == Tagid[0]){
    			scrapList.get(i).setTagsecond(0);
    			mScrapDao.save(scrapList.get(i));
    		}
    		if(scrapList.get(i).getTagthird() == Tagid[0]){
    			scrapList.get(i).setTagthird(0);
    			mScrapDao.save(scrapList.get(i));
    		}
    	}

        tagList = mTagDao.findAll();
        mTagData = mTagDao.findById(Tagid[0]);
        // Renumbering starts at list index tagnum+1 of the deleted tag: deleting tagnum 2 out of
        // five tags lowers the tagnum of the entries at indices 3 and 4.
        for(int i = mTagData.getTagnum()+1; i < tagList.size(); i++){
        	mTagData = tagList.get(i);
        	mTagData.setTagnum(mTagData.getTagnum()-1);
        	mTagDao.save(mTagData);
        }
	        	
		// The tag row is removed last, after its tagnum has been read for the renumbering.
		mTagDao.deleteById(Tagid[0]);

	      
        return 0;
    }

    @Override
	protected void onPostExecute(Integer result) {

    	// The dialog closes before the listener runs, and the Integer result is not used.
    	mProgressDialog.dismiss();
        if (mListener != null) {
        	mListener.onTagDeleteComplete();
        }
    }
}
