/*
 * Download screen for a picture book that shows combined progress on one bar of 100: audio,
 * downloaded by the parent class, fills up to 80 and the picture file the rest. onAudioSuccess
 * starts the picture load with this fragment as callback. Only the picture callback's onSuccess
 * passes success on to the parent, and a picture failure goes to the parent's failure path.
 */
package com.normeto.playbook.ui.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.InjectView;

import com.normeto.playbook.R;
import com.normeto.playbook.api.DownloadTask;

public class PlayPictureDownloadFragment extends PlayDownloadFragment implements DownloadTask.DownLoadResultCallBack {

    @InjectView(R.id.progress_bar)
    ProgressBar mProgress;
    @InjectView(R.id.tip_anim)
    ImageView mTipAnim;
    @InjectView(R.id.book_title)
    TextView mTitle;

    private int mLastPercent;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.play_download_picture_layout, container, false);
    }

    @Override
    protected void onInitData(View view) {
        super.onInitData(view);
        mProgress.setMax(100);
        if(mCallBack.getCurrBook() == null) {
            getActivity().finish();
            return;
        }
        // The download animation starts after 800 ms, and only if the fragment is still resumed
        // then.
        mTipAnim.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isResumed()) {
                    AnimationDrawable anim = (AnimationDrawable) ContextCompat.getDrawable(getContext(),
                            R.drawable.play_download_anim);
                    mTipAnim.setImageDrawable(anim);
                    anim.start();
                }
            }
        }, 800);
        mTitle.setText(mCallBack.getCurrBook().getTitle());
    }

    // audio download fills the first 80% of the progress bar
    @Override
    protected void updateAudioProgress(long totalSize, long downSize, long count, long position) {
        // count is the number of files and position the index of the current one: with count 4,
        // position 1 and half its bytes, percent is (1 + 0.5) * 20 = 30.
        float pace = 80f / count;
        int percent = (int) ((position + 1f * downSize / totalSize) * pace);
        // mLastPercent changes only while resumed, so the picture stage starts from the last value
        // shown.
        if (isResumed()) {
            mProgress.setProgress(percent);
            mLastPercent = percent;
        }
    }

    @Override
    protected void onAudioSuccess() {
        mDataManager.loadPictureFile(mCallBack.getCurrBook().getPictureInfo(), this);
    }

    // picture download fills the remaining part of the progress bar
    @Override
    public void onLoading(long totalSize, long downSize, long count, long position) {
        // The remaining share is spread over the picture files: with mLastPercent 80, count 2 and
        // position 0 at half, the bar shows 80 + 5 = 85.
        float pace = (100 - mLastPercent) * 1f / count;
        int percent = (int) ((position + downSize * 1f / totalSize) * pace);
        if (isResumed()) {
            mProgress.setProgress(mLastPercent + percent);
        }
    }

    @Override
    public void onSuccess() {
        // Calls the parent's audio-success handling directly, avoiding this class's override,
        // which would start the picture load again.
        super.onAudioSuccess();
    }

    @Override
    public void onFailure(Exception e) {
        onAudioFailed(e);
    }
}
