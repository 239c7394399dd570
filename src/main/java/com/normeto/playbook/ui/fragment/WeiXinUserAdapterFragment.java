/*
 * Hosts either WeiXinCuratorFragment or WeiXinUserFragment in the simple_fragment container,
 * chosen by whether the logged-in local user owns a bookstore, and opens UserActivity for login
 * when nobody is logged in. onAttach picks the child class and registers for user-change notices.
 * processLogic then adds that child and refreshes the profile, or starts the login. A notice that
 * arrives while the fragment is resumed goes straight to updateUserInfo. A notice that arrives
 * otherwise sets isUserChanged, and onResume then rebuilds the child from the local user. Each
 * child is tagged with its class name so it can be looked up later.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.data.IUserManager;
import com.normeto.playbook.model.UpdateObserver;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.activity.UserActivity;
import com.normeto.playbook.util.CallBack;

public class WeiXinUserAdapterFragment extends BaseFragment implements
        UpdateObserver<String, UserInfo> {

    public interface WeiXinUserAdapterCallBack {
        void onCancelLogin();
    }

    private WeiXinUserAdapterCallBack mCallBack;

    /**
     * Marks the login request started by startUserLogin, so that onActivityResult can recognize
     * its result.
     */
    public static final int LOGIN_REQUEST_CODE = 11;

    /**
     * Null means no logged-in user was found. In that case processLogic starts the login, and
     * onResume shows an empty child.
     */
    private Class<?> mRealFragmentClass;

    private IUserManager mUserManager;

    /**
     * Last known store ownership. updateUserInfo compares a new user against it to decide between
     * swapping the child and refreshing it.
     */
    private boolean isCurator;

    /**
     * Set when a change notice arrives while the fragment is not resumed, and consumed by the next
     * onResume.
     */
    private boolean isUserChanged;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallBack = (WeiXinUserAdapterCallBack)getActivity();
        mUserManager = BookApplication.getInstance().getUserManager();
        // Paired with the unregister call in onDestroy.
        mUserManager.registerOnUserChanged(this);

        // mRealFragmentClass stays null when no one is logged in, and processLogic then opens
        // login.
        UserInfo userInfo = mUserManager.getLocalUser();
        if (userInfo != null && userInfo.isLogged()) {
            isCurator = userInfo.isBookStoreOwner();
            if (isCurator) {
                mRealFragmentClass = WeiXinCuratorFragment.class;
            } else {
                mRealFragmentClass = WeiXinUserFragment.class;
            }
        }
    }

    /**
     * The key is not used here; every notice is handled the same way.
     */
    @Override
    public void onDataChanged(String key, UserInfo userInfo) {
        if(isResumed()){
            updateUserInfo(userInfo);
        }else{
            isUserChanged = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isUserChanged){
            isUserChanged = false;
            // Reset before recomputing, so a user who has logged out leaves it null.
            mRealFragmentClass = null;

            UserInfo userInfo = mUserManager.getLocalUser();
            if (userInfo != null && userInfo.isLogged()) {
                isCurator = userInfo.isBookStoreOwner();
                if (isCurator) {
                    mRealFragmentClass = WeiXinCuratorFragment.class;
                } else {
                    mRealFragmentClass = WeiXinUserFragment.class;
                }
            }
            FragmentTransaction fragmentTransaction = getChildFragmentManager()
                    .beginTransaction();

            if(mRealFragmentClass != null) {
                Fragment newFragment = Fragment.instantiate(getContext(), mRealFragmentClass.getName());
                fragmentTransaction.replace(R.id.simple_fragment, newFragment, mRealFragmentClass.getName());
            }else{
                // With no logged-in user, an empty, untagged Fragment replaces whatever child was
                // shown.
                fragmentTransaction.replace(R.id.simple_fragment, new Fragment());
            }
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onDestroy() {
        mUserManager.unRegisterOnUserChanged(this);
        super.onDestroy();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_root_layout, container, false);
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        // For example, a logged-in non-owner gives WeiXinUserFragment.class here, which is added
        // before the profile refresh is requested.
        if (mRealFragmentClass != null) {
            FragmentManager fm = getChildFragmentManager();
            updateFragment(fm);
            loadUserInfo();
        } else {
            startUserLogin();
        }
    }

    private void startUserLogin(){
        Intent intent = new Intent(getActivity(), UserActivity.class);
        // The result comes back to onActivityResult with LOGIN_REQUEST_CODE.
        startActivityForResult(intent, LOGIN_REQUEST_CODE);
        getActivity().overridePendingTransition(R.anim.push_bottom_in, R.anim.stay);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == LOGIN_REQUEST_CODE){
            UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
            // The result code is ignored. Only whether a logged-in local user now exists decides
            // if the activity is told the login was cancelled.
            if(userInfo == null || !userInfo.isLogged()) {
                mCallBack.onCancelLogin();
            }
        }
    }

    private void updateFragment(FragmentManager fm) {
        // A fragment found by this tag is reattached rather than added a second time.
        Fragment newFragment = fm.findFragmentByTag(mRealFragmentClass.getName());
        FragmentTransaction fragmentTransaction = fm
                .beginTransaction();
        if (newFragment == null) {
            newFragment = Fragment.instantiate(getContext(),mRealFragmentClass.getName());
            // The instance's class name equals mRealFragmentClass's name, so this tag matches the
            // lookup above.
            fragmentTransaction.add(R.id.simple_fragment, newFragment, newFragment.getClass().getName());
        } else {
            fragmentTransaction.attach(newFragment);
        }
        fragmentTransaction.commit();
    }

    public void loadUserInfo() {
        // No error callback is passed, so a failed refresh changes nothing here.
        BookApplication.getInstance().getUserManager().updateUserProfile(new CallBack<UserInfo>() {
            @Override
            public void doCallBack(UserInfo value) {
                if(value != null) {
                    // While not resumed the notice below only flags the change, and onResume
                    // rebuilds the child.
                    if (isResumed()) updateUserInfo(value);
                    BookApplication.getInstance().getUserManager().notifyUserChanged("WeiXinUserAdapterFragment");
                }
            }
        }, null);
    }

    private void updateUserInfo(UserInfo value){
        // A null user counts as not an owner.
        boolean isOwner = value != null && value.isBookStoreOwner();
        // For example, with isCurator false, a refreshed user who owns a store makes isOwner true,
        // so the child is replaced by a new WeiXinCuratorFragment and isCurator becomes true.
        if (isOwner != isCurator) {
            isCurator = isOwner;
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fm
                    .beginTransaction();
            if (isOwner) {
                mRealFragmentClass = WeiXinCuratorFragment.class;
            } else {
                mRealFragmentClass = WeiXinUserFragment.class;
            }
            Fragment newFragment = Fragment.instantiate(getContext(),mRealFragmentClass.getName());
            fragmentTransaction.replace(R.id.simple_fragment, newFragment, mRealFragmentClass.getName());
            fragmentTransaction.commit();
        } else if (mRealFragmentClass != null) {
            // No child is shown while no one is logged in.
            Fragment newFragment = getChildFragmentManager()
                    .findFragmentByTag(mRealFragmentClass.getName());
            // Null when no child with this tag has been added yet; then nothing is updated.
            if (newFragment != null) {
                // Any tagged child that is not a WeiXinUserFragment is treated as a
                // WeiXinCuratorFragment, since only those two classes are used as tags.
                if (newFragment instanceof WeiXinUserFragment)
                    ((WeiXinUserFragment) newFragment).updateInfo(value);
                else
                    ((WeiXinCuratorFragment) newFragment).updateInfo(value);
            }
        }
    }
}
