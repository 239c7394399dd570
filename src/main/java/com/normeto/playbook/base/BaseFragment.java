/*
 * Base for support fragments, built like BaseDialogFragment: the content view is cached across
 * view recreation, injection and onInitData run only for a new view, and onResumeToCheckState runs
 * only on resumes after a pause. BaseActivity.onBackPressed calls onBackPressed on each resumed
 * instance, and a true result stops the activity's default Back handling. Progress, toast and
 * exception calls go to the host activity when it has the needed type.
 */
package com.normeto.playbook.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFragment extends Fragment implements IProgressDialog {

    public Logger logger;
    private View mContentView;
    private boolean isPaused = false;
    private boolean isReusedView;

    public BaseFragment() {
        logger = LoggerFactory.getLogger(getClass());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mContentView == null) {
            isReusedView = false;
            // A view from an earlier creation is detached from its old parent before being
            // returned again, since a view can have only one parent.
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

    /**
     * Null until onCreateView has first run.
     */
    protected View getContentView() {
        return mContentView;
    }

    protected abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A reused view keeps its injected fields, so binding and onInitData are not repeated;
        // onViewCreated(View) and processLogic run every time.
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
        // Skipped on the first resume, since isPaused starts false.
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

    /**
     * Return true to consume Back; BaseActivity then skips its default handling.
     */
    public boolean onBackPressed() {
        return false;
    }

    public boolean isPaused() {
        return isPaused;
    }

    @Override
    public void showProgressDialog() {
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
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).showToast(tips);
        }
    }

    public void showToast(String tips, boolean isShort) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).showToast(tips, isShort);
        }
    }

    @Override
    public final boolean filterException(Exception exception) {
        // final, so the host activity alone decides; false without an IProgressDialog host.
        return getActivity() instanceof IProgressDialog && ((IProgressDialog) getActivity()).filterException(exception);
    }

    @Override
    public void filterException(Exception exception, final Runnable onAlertOk) {
        // Needs a BaseActivity host; with any other host the exception is ignored.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).filterException(exception, onAlertOk);
        }
    }

}
