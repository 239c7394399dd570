/*
 * Reuses the store-logo screen to set the user's head image, shown in a round view. The pick, crop
 * and upload flow comes from StoreLogoSettingFragment; only the two upload hooks change.
 * requestUploadUrl hashes the temp image file with SHA-1, keeps that key, and asks UserInfoApi for
 * an upload with it. After the upload, getImageUrl saves the key to the user record, then
 * refreshes the user synchronously to read the new head image URL. Because the key set in the
 * first hook is read by the second, the parent's order of calls matters.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.Utils;
import com.normeto.playbook.util.ViewUtil;
import com.normeto.playbook.view.RoundImageView;
import com.normeto.playbook.view.ViewStubCompat;

/**
 * 用户头像配置，相对于书店logo，该类实现了文件上传的时候不一样的操作步骤
 */
public class StoreHeadImageFragment extends StoreLogoSettingFragment {

    private String mImageFileKey;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.store_logo_setting_layout, container, false);
        // Gives the stub a RoundImageView instead of the parent's StrokeImageView, so the id
        // store_logo is bound to a round image.
        ViewStubCompat viewStubCompat = (ViewStubCompat) view.findViewById(R.id.store_logo);
        RoundImageView round = new RoundImageView(getContext(), null);
        viewStubCompat.inflate(round);
        return view;
    }

    @Override
    protected void onViewCreated(View view) {
        UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
        // Shows the user's current head image rather than the store logo. The local user must not
        // be null here.
        ViewUtil.loadImage(getContext(), userInfo.getHeadImgUrl()).into(mStoreLogo);
        String title = null;
        if (getArguments() != null) {
            title = getArguments().getString(TITLE);
        }
        if (title != null) {
            mTitle.setText(title);
        }
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);

    }

    @Override
    protected String requestUploadUrl(UserInfo userInfo) throws Exception {
        // The SHA-1 of the file to upload becomes the upload key, and getImageUrl later reuses it.
        mImageFileKey = Utils.createSHA1(getLogoFile());
        return UserInfoApi.requestUploadImage(userInfo, mImageFileKey);
    }

    @Override
    protected String getImageUrl(UserInfo localUser) throws Exception {
        // Stays null if no key was made, the update call fails, or the refreshed user is null.
        // Then the parent does not rename the temp file.
        String url = null;
        // 只更新了图像url
        if (mImageFileKey != null) {
            if (UserInfoApi.updateUserInfo(localUser, null, mImageFileKey)) {
                // Runs synchronously because the parent calls this inside its upload task's
                // doInBackground.
                UserInfo userInfo = BookApplication.getInstance().getUserManager().updateUserInfoSync();
                if (userInfo != null) {
                    url = userInfo.getHeadImgUrl();
                }

            }
        }
        return url;
    }
}
