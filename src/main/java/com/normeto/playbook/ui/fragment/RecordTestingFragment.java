/*
 * Previews a finished recording before it is saved: a RecordPreviewPlayer plays it, the user can
 * scrub, choose one of five background-music volume steps, toggle sending the recording on, open
 * an agreement link and finish. The host activity must implement RecordSettingCallBack, because
 * onAttach casts it and creates the Handler that onInitData later hands to the player. The player
 * is subclassed so that each play, resume, seek, pause or end event refreshes the play icon and
 * starts or stops updateRunner, which polls the position every 500 ms. onFinishClicked hands the
 * chosen background volume back to the activity.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.player.RecordPreviewPlayer;

/**
 * 试听页面,调整BGM音量
 */
public class RecordTestingFragment extends BaseFragment {
    /**
     * The background seek bar's progress is an index into this array, so its max is length - 1 =
     * 4; the default index 3 selects 0.15.
     */
    private static final float[] BGM_VOLUME = {
            0.05f, 0.08f, 0.11f, 0.15f, 0.2f
    };
    @InjectView(R.id.play)
    ImageView mPlayIcon;
    @InjectView(R.id.play_seek)
    SeekBar mPlaySeek;
    @InjectView(R.id.play_current)
    TextView mPlayCurrent;
    @InjectView(R.id.play_duration)
    TextView mPlayDuration;
    @InjectView(R.id.bgm_layout)
    View mBgmLayout;
    @InjectView(R.id.bgm_seek)
    SeekBar mBgmSeek;
    @InjectView(R.id.send_switch)
    SwitchCompat mSendSwitch;
    @InjectView(R.id.agreement_info)
    TextView mAgreement;

    private Handler mHandler;
    private RecordSettingCallBack mCallBack;
    private RecordPreviewPlayer mPlayer;

    /**
     * Copies the player position (milliseconds) to the label and seek bar, then reschedules itself
     * after 500 ms only while the fragment is resumed. Removing pending copies first keeps at most
     * one queued, and the loop ends once the fragment is paused or the player is null.
     */
    private Runnable updateRunner = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null) {
                int progress = mPlayer.getCurrentPosition();
                mPlayCurrent.setText(getFormatTime(progress));
                mPlaySeek.setProgress(progress);
                mPlayCurrent.removeCallbacks(updateRunner);
                if (isResumed()) {
                    mPlayCurrent.postDelayed(updateRunner, 500);
                }
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement RecordSettingCallBack.
        mCallBack = (RecordSettingCallBack) getActivity();
        // A no-argument Handler binds to the looper of the thread running onAttach; the player
        // receives it in onInitData.
        mHandler = new Handler();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.record_testing_layout, container, false);
    }

    @Override
    protected void onInitData(View view) {
        final RecordBook recordBook = mCallBack.getCurrRecordBook();
        // Without a book there is nothing to preview, so the host activity is closed.
        if (recordBook == null) {
            getActivity().finish();
            return;
        }
        // If a player already exists from an earlier view it is released before being replaced.
        if (mPlayer != null) {
            mPlayer.destroy();
        }
        // The dialog stays up until the player reports onAllPrepared.
        showProgressDialog();
        mPlayer = new RecordPreviewPlayer(getContext(), recordBook, mHandler) {

            @Override
            public void play() {
                super.play();
                mPlayCurrent.removeCallbacks(updateRunner);
                mPlayCurrent.post(updateRunner);
                updatePlayIconState();
            }

            @Override
            public void onResumePlay() {
                super.onResumePlay();
                mPlayCurrent.removeCallbacks(updateRunner);
                mPlayCurrent.post(updateRunner);
                updatePlayIconState();
            }

            @Override
            public void onSeekComplete(MediaPlayer mp) {
                super.onSeekComplete(mp);
                updatePlayIconState();
                mPlayCurrent.removeCallbacks(updateRunner);
                mPlayCurrent.post(updateRunner);
            }

            @Override
            public void pause() {
                super.pause();
                mPlayCurrent.removeCallbacks(updateRunner);
                updatePlayIconState();
            }

            // Shows the full duration instead of the last polled position, which can lag by up to
            // 500 ms; for a 65000 ms track the label becomes 01:05.
            @Override
            public void onPlayerFinished() {
                mPlayCurrent.removeCallbacks(updateRunner);
                updatePlayIconState();
                int progress = getDuration();
                mPlayCurrent.setText(getFormatTime(progress));
                mPlaySeek.setProgress(progress);
            }

            // The seek bar max is set to the duration in milliseconds, so its progress and
            // getCurrentPosition share units. Playback then starts by itself and the volume step
            // at index 3 is applied and shown on the slider.
            @Override
            public void onAllPrepared() {
                dismissProgressDialog();
                mPlaySeek.setMax(getDuration());
                mPlayCurrent.setText(getFormatTime(getCurrentPosition()));
                mPlayDuration.setText(String.format("/%s", getFormatTime(getDuration())));
                mPlayer.play();
                int defaultVolumeIndex = 3;
                mPlayer.setBgVolume(BGM_VOLUME[defaultVolumeIndex]);
                mBgmSeek.setProgress(defaultVolumeIndex);
            }
        };
        // While dragging only the label follows the thumb; playback is paused on touch and moved
        // with seekTo on release, whose onSeekComplete restarts polling.
        mPlaySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mPlayCurrent.setText(getFormatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mPlayer.pause(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mPlayer.seekTo(seekBar.getProgress());
            }
        });
        // Background-volume controls appear only when the recording has background music.
        if (mPlayer.hasBgMusic()) {
            mBgmLayout.setVisibility(View.VISIBLE);
            mBgmSeek.setMax(BGM_VOLUME.length - 1);

            mBgmSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The fromUser guard keeps the setProgress call in onAllPrepared from applying
                    // the volume twice; progress stays within 0..4, so the array index is in
                    // range.
                    if (fromUser) {
                        float volume = BGM_VOLUME[progress];
                        mPlayer.setBgVolume(volume);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        } else {
            mBgmLayout.setVisibility(View.GONE);
        }
        // The switch starts from the activity's current choice and writes every change back to it.
        mSendSwitch.setChecked(mCallBack.isSendToOffice());
        mSendSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCallBack.changeSendToOffice(isChecked);
            }
        });
        // The colour and underline cover exactly the two characters found by indexOf, at their
        // first occurrence in the text.
        String text = "[试验性服务] 投稿一经采用，您和您孩子讲的故事将可能被更多人听到。需要您了解并同意的信息。";
        int startIndex = text.indexOf("信息");
        SpannableString sp = new SpannableString(text);
        sp.setSpan(new ForegroundColorSpan(0xff755a32), startIndex, startIndex + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new UnderlineSpan(), startIndex, startIndex + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mAgreement.setText(sp);
    }

    /**
     * Formats milliseconds as mm:ss without wrapping minutes: 125400 gives 125 s, shown as 02:05,
     * and 3725000 gives 62:05.
     */
    private String getFormatTime(int millis) {
        int seconds = millis / 1000;
        int ss = seconds % 60;
        int mm = seconds / 60;

        return String.format("%02d:%02d", mm, ss);
    }

    /**
     * Pausing here, together with isResumed becoming false, also ends the updateRunner loop.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    /**
     * Dropping the reference makes later null checks, such as in onFinishClicked, treat the player
     * as gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            mPlayer.destroy();
        }
        mPlayer = null;
    }

    @OnClick(R.id.back)
    public void onBackClicked() {
        getActivity().onBackPressed();
    }

    /**
     * Depends on mPlayer having been created by onInitData.
     */
    @OnClick(R.id.play)
    public void onPlayClicked() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.play();
        }
    }

    /**
     * Callers invoke this after the player's own state change, so isPlaying reflects the new
     * state.
     */
    private void updatePlayIconState() {
        if (mPlayer.isPlaying()) {
            mPlayIcon.setImageResource(R.drawable.ic_pause_selector);
        } else {
            mPlayIcon.setImageResource(R.drawable.ic_play_selector);

        }
    }

    /**
     * The volume is read before stop so the activity receives the value that was in use; without a
     * player 0.2f, the top step, is reported.
     */
    @OnClick(R.id.finish)
    public void onFinishClicked() {
        if (mPlayer != null) {
            float bgVolume = mPlayer.getBgVolume();
            mPlayer.stop();
            mCallBack.onFinishClicked(bgVolume);
        } else {
            mCallBack.onFinishClicked(0.2f);
        }
    }

    /**
     * Fetches the agreement URL off the main thread; any exception is logged and leaves url null,
     * so the dialog just closes. The isResumed check skips opening the link if the user has left
     * the screen meanwhile.
     */
    @OnClick(R.id.agreement_info)
    public void onAgreementClicked() {
        showProgressDialog();

        new AsyncTask<Void, Exception, String>() {
            @Override
            protected String doInBackground(Void... params) {
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                String url = null;
                try {
                    url = UserInfoApi.getContributionAgreementUrl(userInfo);
                } catch (Exception e) {
                    logger.error("load send url", e);
                }

                return url;
            }

            @Override
            protected void onPostExecute(String url) {
                dismissProgressDialog();
                if (url != null && isResumed()) {
                    mCallBack.onOpenUrl(url);
                }
            }
        }.execute();
    }

    /**
     * Implemented by the host activity, which supplies the book and the send flag and receives the
     * final volume and the agreement URL.
     */
    public interface RecordSettingCallBack {
        void onFinishClicked(float bgVolume);

        void onOpenUrl(String url);

        boolean isSendToOffice();

        void changeSendToOffice(boolean sendToOffice);

        RecordBook getCurrRecordBook();
    }

}
