/*
 * Shows a settings dialog for the player, with two switches and, for audio books, a list of the
 * book's recordings. The hosting activity must implement PlaySettingCallBack. It supplies the
 * current book, the current audio and the switch states, and it receives each change. Setup needs
 * onAttach to run before onInitData, because onAttach stores the callback and the inflater that
 * onInitData uses. Choosing a recording closes the dialog and then reports that choice.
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

import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseDialogFragment;
import com.normeto.playbook.model.AudioInfo;
import com.normeto.playbook.model.BookInfo;

import java.util.List;

/**
 * 播放器设置菜单
 */
public class PlaySettingDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    @InjectView(R.id.play_slip_tip)
    SwitchCompat mPlaySlipTip;

    @InjectView(R.id.play_auto)
    SwitchCompat mPlayAuto;

    @InjectView(R.id.audio_list)
    ViewGroup mAudioList;

    @InjectView(R.id.play_select_layout)
    View mSelectLayout;

    private PlaySettingCallBack mCallBack;
    private LayoutInflater mInflate;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is cast to the callback interface, so a host that does not implement
        // it fails here. initSetting is called before any settings are read.
        mCallBack = (PlaySettingCallBack) getActivity();
        mCallBack.initSetting();

        mInflate = LayoutInflater.from(context);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.play_setting_layout, container, false);
    }

    @Override
    protected void onInitData(View contentView) {
        // The layout's back, record and remove buttons are PlaySettingFragment's; the dialog has none.
        contentView.findViewById(R.id.back).setVisibility(View.GONE);
        contentView.findViewById(R.id.record_myself).setVisibility(View.GONE);
        contentView.findViewById(R.id.remove).setVisibility(View.GONE);
        BookInfo bookInfo = mCallBack.getCurrBook();
        AudioInfo audio = mCallBack.getCurrAudio();

        // With no book or no current audio the activity is closed, and neither the switches nor
        // the list are filled in.
        if (bookInfo == null || audio == null) {
            getActivity().finish();
        } else {
            mPlaySlipTip.setChecked(mCallBack.isPlayTip());
            mPlayAuto.setChecked(mCallBack.isAutoPlay());

            // Picture books hide the recording selector, so no list rows are built for them.
            if (mCallBack.isPlayPicture()) {
                mSelectLayout.setVisibility(View.GONE);
            } else {
                List<AudioInfo> audios = bookInfo.getAudios();
                for (AudioInfo info : audios) {
                    // add line
                    View line = new View(getContext());
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    line.setLayoutParams(lp);
                    line.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.line_color));
                    mAudioList.addView(line);

                    // add item
                    View item = mInflate.inflate(R.layout.play_setting_audio_item, mAudioList, false);

                    View icon = item.findViewById(R.id.audio_icon);
                    TextView anchor = (TextView) item.findViewById(R.id.audio_anchor);

                    // The current recording is matched by reference, not by equals. The icon shows
                    // only when getAudios returns the same instance as getCurrAudio. INVISIBLE
                    // keeps the icon's space so the rows stay aligned.
                    if (info == audio) {
                        icon.setVisibility(View.VISIBLE);
                    } else {
                        icon.setVisibility(View.INVISIBLE);
                    }

                    String text = info.getAnchor();
                    // An empty or null anchor name falls back to a default label.
                    if (TextUtils.isEmpty(text)) {
                        text = "我家宝贝";
                    }
                    anchor.setText(text);

                    // The row's tag holds its AudioInfo, which onClick reads back.
                    item.setTag(info);
                    item.setOnClickListener(this);

                    mAudioList.addView(item);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        AudioInfo audioInfo = (AudioInfo) v.getTag();
        // Views without an AudioInfo tag are ignored. For a row, the dialog is dismissed before
        // the host is told which audio was chosen.
        if (audioInfo != null) {
            dismiss();
            mCallBack.onChangedAudio(audioInfo);
        }
    }

    @OnCheckedChanged(R.id.play_slip_tip)
    void onPlaySlipTipClicked(boolean isChecked) {
        mCallBack.onChangedPlayTip(isChecked);
    }

    @OnCheckedChanged(R.id.play_auto)
    void onPlayAutoClicked(boolean isChecked) {
        mCallBack.onChangedAutoPlay(isChecked);
    }

    /**
     * The host activity implements this interface to supply the current settings and to receive
     * each change made in the dialog.
     */
    public interface PlaySettingCallBack {
        BookInfo getCurrBook();

        AudioInfo getCurrAudio();

        boolean isPlayTip();

        boolean isPlayPicture();

        boolean isAutoPlay();

        void onChangedAudio(AudioInfo audioInfo);

        void onChangedPlayTip(boolean playTip);

        void onChangedAutoPlay(boolean autoPlay);

        void initSetting();
    }
}
