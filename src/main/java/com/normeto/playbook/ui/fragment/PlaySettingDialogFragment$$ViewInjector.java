/*
 * Binds the views of PlaySettingDialogFragment's layout to its fields and clears them again.
 * inject connects each of the two switches to a handler that passes the new checked state to the
 * matching method on the target. The audio list and the select layout are only bound to their
 * fields. reset sets all four fields to null.
 */
package com.normeto.playbook.ui.fragment;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

/**
 * INTERNAL. Generated code to satisfy Butter Knife's compile-time processing. Do not use directly.
 */
public class PlaySettingDialogFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final PlaySettingDialogFragment target, Object source) {

        View view;
        // The view is cast to CompoundButton to attach the listener. Each change of the switch
        // then calls onPlaySlipTipClicked with the new state.
        view = finder.findRequiredView(source, R.id.play_slip_tip, "field 'mPlaySlipTip' and method 'onPlaySlipTipClicked'");
        target.mPlaySlipTip = (SwitchCompat) view;
        ((CompoundButton) view).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton p0, boolean p1) {
                        target.onPlaySlipTipClicked(p1);
                    }
                });
        view = finder.findRequiredView(source, R.id.play_auto, "field 'mPlayAuto' and method 'onPlayAutoClicked'");
        target.mPlayAuto = (SwitchCompat) view;
        ((CompoundButton) view).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton p0, boolean p1) {
                        target.onPlayAutoClicked(p1);
                    }
                });
        view = finder.findRequiredView(source, R.id.audio_list, "field 'mAudioList'");
        target.mAudioList = (ViewGroup) view;
        view = finder.findRequiredView(source, R.id.play_select_layout, "field 'mSelectLayout'");
        target.mSelectLayout = view;
    }

    /**
     * Only the fields are cleared. The checked-change listeners stay attached to the switch views.
     */
    public static void reset(PlaySettingDialogFragment target) {

        target.mPlaySlipTip = null;
        target.mPlayAuto = null;
        target.mAudioList = null;
        target.mSelectLayout = null;
    }
}
