/*
 * Settings panel for the current book's playback. The host activity is cast to PlaySettingCallBack
 * on attach; it supplies every value shown and receives every change. On view creation the
 * fragment reads the current book and audio, sets the tip and auto-play switches, and builds one
 * row per audio of the book, with 1-pixel dividers, marking the current audio's row. Tapping a row
 * pops the back stack and reports the chosen audio. The switches and the record and remove
 * controls each forward to one callback method, while back only pops the back stack.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.AudioInfo;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.RecordBook;

import java.util.List;

public class PlaySettingFragment extends BaseFragment implements View.OnClickListener{
    /**
     * The host activity must implement this, because onAttach casts getActivity to it and a host
     * without it fails there with ClassCastException.
     */
    public interface PlaySettingCallBack {
        void initSetting();

        boolean isPlayTip();

        void onChangedPlayTip(boolean checked);

        boolean isAutoPlay();

        void onChangedAutoPlay(boolean checked);

        BookInfo getCurrBook();

        RecordBook getFinishedRecord();

        AudioInfo getCurrAudio();

        void onChangedAudio(AudioInfo audio);

        void onRemoveBook();

        void onRecordAudio();
    }

    @InjectView(R.id.play_slip_tip)
    SwitchCompat mPlaySlipTip;
    @InjectView(R.id.play_auto)
    SwitchCompat mPlayAuto;

    @InjectView(R.id.audio_list)
    ViewGroup mAudioList;
    @InjectView(R.id.record_myself)
    TextView mRecordMyself;

    private PlaySettingCallBack mCallBack;
    private LayoutInflater mInflate;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // initSetting runs on every attach, before onViewCreated queries the getters below.
        mCallBack = (PlaySettingCallBack) getActivity();
        mCallBack.initSetting();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Kept so that onViewCreated can inflate one row per audio.
        mInflate = inflater;
        return inflater.inflate(R.layout.play_setting_layout, container, false);
    }

    @Override
    protected void onViewCreated(View view) {
        BookInfo currBook = mCallBack.getCurrBook();
        AudioInfo currAudio = mCallBack.getCurrAudio();

        // With no book or no audio there is nothing to show, so the host activity is closed and no
        // views are filled.
        if (currBook == null || currAudio == null) {
            getActivity().finish();
            return;
        }

        // setChecked notifies the injected OnCheckedChangeListener whenever the state actually
        // changes, so the onChanged callbacks may be called back with the values just read.
        mPlaySlipTip.setChecked(mCallBack.isPlayTip());
        mPlayAuto.setChecked(mCallBack.isAutoPlay());

        List<AudioInfo> audios = currBook.getAudios();

        // Each audio adds two children, a divider and then its row, so N audios give 2N children
        // and a divider sits above the first row.
        for (AudioInfo audio : audios) {
            View divide = new View(getContext());
            divide.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            divide.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.line_color));
            mAudioList.addView(divide);
            View audioView = mInflate.inflate(R.layout.play_setting_audio_item, mAudioList, false);

            View icon = audioView.findViewById(R.id.audio_icon);
            TextView anchor = (TextView) audioView.findViewById(R.id.audio_anchor);

            // This is an identity comparison: a row is marked only if the book's list holds the
            // very object that getCurrAudio returned, not merely an equal one.
            if (audio == currAudio) {
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }
            String anchorName = audio.getAnchor();

            if (TextUtils.isEmpty(anchorName)) {
                // A fixed default label is used when the anchor is null or empty.
                anchorName = "我家宝贝";
            }
            anchor.setText(anchorName);

            // The tag is how the shared onClick learns which audio a tapped row stands for.
            audioView.setTag(audio);

            audioView.setOnClickListener(this);

            mAudioList.addView(audioView);
        }

        RecordBook record = mCallBack.getFinishedRecord();
        // The edit-record text is set only for a record that is finished; otherwise the layout's
        // own text stays.
        if(record != null && record.isFinished()) {
            mRecordMyself.setText(R.string.book_operate_edit_record);
        }
    }

    @Override
    public void onClick(View v) {
        // Views without an AudioInfo tag are ignored.
        AudioInfo audio = (AudioInfo) v.getTag();

        if (audio != null) {

            // The panel is popped first, and only then is the new audio reported to the host.
            getFragmentManager().popBackStack();
            mCallBack.onChangedAudio(audio);
        }
    }

    @OnClick(R.id.back)
    public void onBackClicked() {
        getFragmentManager().popBackStack();
    }

    @OnCheckedChanged(R.id.play_slip_tip)
    void onPlaySlipTipClicked(boolean checked) {
        mCallBack.onChangedPlayTip(checked);
    }

    @OnCheckedChanged(R.id.play_auto)
    void onPlayAutoClicked(boolean checked) {
        mCallBack.onChangedAutoPlay(checked);
    }

    @OnClick(R.id.record_myself)
    public void onRecordClicked() {
        mCallBack.onRecordAudio();
    }

    @OnClick(R.id.remove)
    public void onRemoveClicked() {
        mCallBack.onRemoveBook();
    }
}
