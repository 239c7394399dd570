/*
 * Shows a titleless login dialog with two binding choices and a close button. Each binding choice
 * first dismisses the dialog and then tells the host activity through LoginDialogCallBack which
 * choice was made. Close only dismisses the dialog.
 */
package com.normeto.playbook.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import butterknife.OnClick;

import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseDialogFragment;

public class LoginDialogFragment extends BaseDialogFragment {

    private LoginDialogCallBack mCallBack;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This cast throws ClassCastException unless the activity implements LoginDialogCallBack.
        mCallBack = (LoginDialogCallBack) getActivity();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog has no title and does not close on a touch outside it; the back key is not
        // blocked here.
        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.makingResultDialog);
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * No extra setup is needed here.
     */
    @Override
    protected void initDialog(Dialog dialog) {

    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.login_dialog_layout, container, false);
    }

    @OnClick(R.id.bind_wechat)
    public void onBindWeChat() {
        // The dialog is dismissed before the activity is told, so it is already closing when the
        // activity handles the choice.
        dismiss();

        mCallBack.onBindWeChat();
    }

    @OnClick(R.id.bind_phone)
    public void onBindPhone() {
        dismiss();

        mCallBack.onBindPhone();
    }

    @OnClick(R.id.close)
    public void onCloseClicked() {
        dismiss();
    }

    public interface LoginDialogCallBack {

        void onBindWeChat();

        void onBindPhone();
    }
}
