/*
 * Shows an intro screen that asks the user to scan in order to log into a store. The scan request
 * goes to the host activity. The screen closes itself by popping the back stack, either when back
 * is tapped or when it resumes and the activity reports that the store is logged in.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.OnClick;

import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseFragment;

public class IntroAddBgMusicFragment extends BaseFragment {

    private AddBgMusicCallBack mCallBack;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This cast throws ClassCastException unless the activity implements AddBgMusicCallBack.
        mCallBack = (AddBgMusicCallBack) getActivity();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.intro_add_bgm_layout, container, false);
    }

    @Override
    protected void onViewCreated(View view) {

    }

    @Override
    public void onResumeToCheckState() {
        super.onResumeToCheckState();

        // When the user comes back, for example after scanning, a logged-in store closes the
        // screen without any tap.
        if (mCallBack.isLoggedStore()) {
            onBack();
        }
    }

    @OnClick(R.id.scan_add)
    public void onScanClicked() {
        mCallBack.onScanToLoginStore();
    }

    @OnClick(R.id.back)
    public void onBack() {
        // This pops the top back-stack entry, so it only closes this screen if the screen was
        // added to the back stack.
        getFragmentManager().popBackStack();
    }

    public interface AddBgMusicCallBack {
        void onScanToLoginStore();

        boolean isLoggedStore();
    }
}
