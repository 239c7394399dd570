/*
 * Runs a full-screen, reverse-landscape download of the current recorded book in two phases. The
 * inherited audio download reports into the first half of a 0–100 bar. When that succeeds, the
 * picture file is requested with this fragment as the callback, and its progress fills the bar
 * from the last audio percent up to 100. Picture success goes to the inherited onAudioSuccess and
 * picture failure to onAudioFailed. Destroying the fragment cancels the book manager's download.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.InjectView;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.DownloadTask;

public class RecordPictureDownloadFragment extends RecordDownloadFragment implements DownloadTask.DownLoadResultCallBack {
    @InjectView(R.id.progress_bar)
    ProgressBar mProgress;

    @InjectView(R.id.tip_anim)
    ImageView mTipAnim;

    @InjectView(R.id.book_title)
    TextView mTitle;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Window flags and orientation are applied on attach, before the view is created.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.play_download_picture_layout,container,false);
    }

    @Override
    protected void onInitData(View view) {
        super.onInitData(view);
        mProgress.setMax(100);
        // With no current record book there is nothing to download, so the activity is closed.
        if(mCallBack.getCurrRecordBook() == null){
            getActivity().finish();
        }else{
            // The animation starts after an 800ms delay, and only if the fragment is still resumed
            // by then.
            mTipAnim.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isResumed()){
                        AnimationDrawable anim = (AnimationDrawable) ContextCompat.getDrawable(getContext(),R.drawable.play_download_anim);
                        mTipAnim.setImageDrawable(anim);
                        anim.start();
                    }
                }
            },800);
            mTitle.setText(mCallBack.getCurrRecordBook().getBookName());
        }
    }

    @Override
    protected void updateAudioProgress(long length, long current, long count, long index) {
        // Audio fills 0–50. For example, with count 4 the pace is 12.5. With index 1 and half of
        // that file done, the result is 12.5 × 1.5 = 18.75, which truncates to 18.
        float pace = 50f / count;
        int percent = (int) (pace * (index + 1f * current/ length));
        if(isResumed()){
            mProgress.setProgress(percent);
            // This value becomes the starting point of the picture phase in onLoading.
            mLastPercent = percent;
        }
    }

    @Override
    protected void onAudioSuccess() {
        // Passing this fragment as the callback routes picture progress, success and failure to
        // the methods below.
        BookApplication.getInstance().getBookManager().loadPictureFile(mCallBack.getCurrBook().getPictureInfo(),this);
    }

    private int mLastPercent;

    @Override
    public void onLoading(long length, long current, long count, long index) {
        // The rest of the bar is spread over the picture files. For example, with mLastPercent 50
        // and count 2, the pace is 25. With index 1 and half of that file done, the bar reads 50 +
        // 37 = 87.
        float pace = 1f * (100-mLastPercent)/ count;
        int percent = (int) (pace * (index + 1f * current/length));
        if(isResumed()){
            mProgress.setProgress(mLastPercent + percent);
        }
    }

    @Override
    public void onSuccess() {
        // The superclass version is called directly, because this class's own onAudioSuccess would
        // start the picture download again.
        super.onAudioSuccess();
    }

    @Override
    public void onFailure(Exception e) {
        onAudioFailed(e);
    }

    @Override
    public void onDestroy() {
        // Any running book download is cancelled before the fragment is torn down.
        BookApplication.getInstance().getBookManager().cancelDownload();
        super.onDestroy();
    }
}
