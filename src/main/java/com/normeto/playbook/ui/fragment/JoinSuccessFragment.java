/*
 * Shows the store the user has joined, with its logo and name, when a user is logged in. Both the
 * join_success button and the back key send the host activity to the book screen through
 * ShowBooksCallBack.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.data.IUserManager;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.ViewUtil;

public class JoinSuccessFragment extends BaseFragment {

    private ShowBooksCallBack mCallBack;

    @InjectView(R.id.store_logo)
    ImageView mStoreLogo;
    @InjectView(R.id.store_name)
    TextView mStoreName;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This cast throws ClassCastException unless the activity implements ShowBooksCallBack.
        mCallBack = (ShowBooksCallBack) getActivity();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.join_store_success_layout, container, false);
    }

    @Override
    protected void onViewCreated(View view) {
        IUserManager userManager = BookApplication.getInstance().getUserManager();
        // Without a logged-in user, the logo and name keep what the layout gives them.
        if (userManager.isUserLogged()) {
            UserInfo userInfo = userManager.getLocalUser();

            String logoUrl;
            // The store logo is used when there is one; otherwise the user's head image is used.
            if (userInfo.getBookStoreLogo() != null) {
                logoUrl = userInfo.getBookStoreLogo();
            } else {
                logoUrl = userInfo.getHeadImgUrl();
            }

            ViewUtil.loadImage(getContext(), logoUrl).into(mStoreLogo);
            mStoreName.setText(userInfo.getBookStore());
        }
    }

    @OnClick(R.id.join_success)
    public void joinSuccess() {
        mCallBack.showBookFragment();
    }

    /**
     * Returning true tells the caller that back was handled, so it opens the book screen instead
     * of going back.
     */
    @Override
    public boolean onBackPressed() {
        mCallBack.showBookFragment();
        return true;
    }

    public interface ShowBooksCallBack {
        void showBookFragment();
    }
}
