/*
 * Hosts a store member list screen and a member detail screen, and serves as the callback both
 * fragments use for their data. The member list is fetched once in the background and cached in
 * the activity, so later requests and removals work on that same list. A clicked member is held in
 * a field so the detail fragment can read it after being pushed onto the stack. A forbidden
 * response clears the local user's data and closes the screen.
 */
package com.normeto.playbook.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.api.BookStoreApi;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.exception.ForbiddenException;
import com.normeto.playbook.model.StoreMember;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.fragment.StoreMemberDetailFragment;
import com.normeto.playbook.ui.fragment.StoreMemberListFragment;
import com.normeto.playbook.util.CallBack;

import java.util.List;

public class MemberManagerActivity extends BaseActivity implements StoreMemberListFragment.MemberListCallBack,
        StoreMemberDetailFragment.MemberDetailCallBack {

    public static final String SHOW_OPEN_NUM = "show_open_num";
    private StoreMember mStoreMember;
    private List<StoreMember> mStoreMembers;

    private boolean isShowOpenNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra decides what isShowMemberOpens reports; when it is absent the value is false.
        isShowOpenNum = getIntent().getBooleanExtra(SHOW_OPEN_NUM, false);
        // Skipped on recreation, when the saved state already holds the fragments, so no second
        // list fragment is started.
        if (savedInstanceState == null) {
            startFragment(StoreMemberListFragment.class);
        }
    }


    @Override
    public void loadMembers(final CallBack<List<StoreMember>> callBack) {
        // A cached list is handed back at once, without a dialog or request. The cache lives only
        // in this field, so a recreated activity fetches again.
        if (mStoreMembers != null) {
            callBack.doCallBack(mStoreMembers);
        } else {
            showProgressDialog();
            new AsyncTask<Void, Exception, List<StoreMember>>() {
                // Set on the background thread and read in onPostExecute, which AsyncTask runs
                // after doInBackground has finished.
                boolean error;

                @Override
                protected List<StoreMember> doInBackground(Void... voids) {
                    List<StoreMember> members = null;
                    try {
                        members = BookStoreApi.getMembers(BookApplication.getInstance().getUserManager().getLocalUser(), 1, 1000);
                    } catch (Exception e) {
                        logger.error("error = ", e);
                        error = true;
                        // The exception reaches the main thread through the progress channel, so
                        // onProgressUpdate can clear data and finish there.
                        publishProgress(e);
                    }
                    return members;
                }

                @Override
                protected void onProgressUpdate(Exception... values) {
                    // Only a ForbiddenException ends the session; any other failure just dismisses
                    // the dialog.
                    if (values[0] instanceof ForbiddenException) {
                        BookApplication.getInstance().getUserManager().clearAllData();
                        finish();
                    }
                }

                @Override
                protected void onPostExecute(List<StoreMember> storeMembers) {
                    dismissProgressDialog();
                    // On error nothing is cached and the callback is never called, so the next
                    // loadMembers call retries the request.
                    if (!error) {
                        mStoreMembers = storeMembers;
                        callBack.doCallBack(mStoreMembers);
                    }

                }
            }.execute();
        }
    }

    @Override
    public void onMemberClicked(StoreMember member) {
        mStoreMember = member;
        replaceFragmentStack(new StoreMemberDetailFragment());
    }

    @Override
    public boolean isShowMemberOpens() {
        return isShowOpenNum;
    }

    @Override
    public int getMembersOpenRate() {
        UserInfo user = BookApplication.getInstance().getUserManager().getLocalUser();
        // The rate is scaled to a percentage and truncated by the cast; for example, 0.257 becomes
        // 25.7 and returns 25.
        return (int) (user.getMemberUseRate() * 100);
    }

    @Override
    public StoreMember getCurrStoreMember() {
        return mStoreMember;
    }

    @Override
    public void onRemovedMember(StoreMember member) {
        // Removes the member from the cached list, so a later loadMembers hands back the list
        // without it. Both contains and remove match by equals.
        if (mStoreMembers != null && mStoreMembers.contains(member)) {
            mStoreMembers.remove(member);
        }
    }
}
