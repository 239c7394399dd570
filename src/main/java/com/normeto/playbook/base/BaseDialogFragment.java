/*
 * Base for dialog fragments shown as a title-less dialog stretched to full width at the bottom of
 * the window. The view from the two-argument onCreateView is cached and returned again when the
 * view is recreated; then view injection and onInitData are skipped, while onViewCreated(View) and
 * processLogic run every time. Progress, toast and exception calls go to the host activity and do
 * nothing, or return false, when it lacks the needed type.
 */
package com.normeto.playbook.base;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseDialogFragment extends AppCompatDialogFragment implements IProgressDialog {

    public Logger logger;
    private View mContentView;
    private boolean isPaused = false;
    private boolean isReusedView;

    public BaseDialogFragment() {
        logger = LoggerFactory.getLogger(getClass());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Styled with choiceDialog; the title feature is removed here, before any content is set
        // on the dialog.
        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.choiceDialog);
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initDialog needs a dialog that has a window, as it does not check for null.
        initDialog(getDialog());
    }

    protected void initDialog(Dialog dialog) {
        Window dialogWindow = dialog.getWindow();
        // Edits the window attributes in place: full width, height wrapping content, anchored at
        // the bottom.
        dialogWindow.getAttributes().width = ViewGroup.LayoutParams.FILL_PARENT;
        dialogWindow.getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setGravity(Gravity.BOTTOM);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once; on later calls it is detached from its previous parent, since a
        // view can have only one parent.
        if (mContentView == null) {
            isReusedView = false;
            mContentView = onCreateView(inflater, container);
        } else {
            isReusedView = true;
            // reuse the existing view, detaching it from its old parent
            ViewGroup parent = (ViewGroup) mContentView.getParent();
            if (parent != null) {
                parent.removeView(mContentView);
            }
        }
        return mContentView;
    }

    protected abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A reused view keeps its bound fields and data, so injection and onInitData run only for
        // the first view.
        if (!isReusedView) {
            injectViews(view);
            onInitData(view);
        }
        onViewCreated(view);
        processLogic(savedInstanceState);
    }

    protected void onInitData(View view) {
    }

    protected void onViewCreated(View view) {

    }

    protected void processLogic(Bundle savedInstanceState) {
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResumeToCheckState runs only on a resume that follows a pause, never the first one.
        if (isPaused()) {
            onResumeToCheckState();
        }
        isPaused = false;
    }

    public void onResumeToCheckState() {

    }

    private void injectViews(View view) {
        ButterKnife.inject(this, view);
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean isPaused() {
        return isPaused;
    }

    @Override
    public void showProgressDialog() {
        // getActivity is null once the fragment is detached, and instanceof is then false, so the
        // call is skipped.
        if (getActivity() instanceof IProgressDialog) {
            ((IProgressDialog) getActivity()).showProgressDialog();
        }
    }

    @Override
    public void dismissProgressDialog() {
        if (getActivity() instanceof IProgressDialog) {
            ((IProgressDialog) getActivity()).dismissProgressDialog();
        }
    }

    @Override
    public boolean isProgressShowing() {
        return getActivity() instanceof IProgressDialog && ((IProgressDialog) getActivity()).isProgressShowing();
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public void showToast(String tips) {
        // Needs a BaseActivity host; with any other host the message is dropped.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).showToast(tips);
        }
    }

    @Override
    public final boolean filterException(Exception exception) {
        // final, so the host activity's verdict stands; false when the host is not an
        // IProgressDialog.
        return getActivity() instanceof IProgressDialog && ((IProgressDialog) getActivity()).filterException(exception);
    }

    @Override
    public void filterException(Exception exception, final Runnable onAlertOk) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).filterException(exception, onAlertOk);
        }
    }

}
