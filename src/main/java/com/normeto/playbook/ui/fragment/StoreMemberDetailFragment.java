/*
 * Shows one store member's avatar, nickname, alias and play history, and lets the user rename or
 * remove that member. The host activity must implement MemberDetailCallBack. onAttach casts the
 * activity to it, onViewCreated asks it for the current member, and a successful removal reports
 * back through it. Play history, renaming and removal each run their network call in an AsyncTask
 * and touch the views only afterwards, on the main thread. The storeMember field is shared by all
 * three tasks and is set in onViewCreated.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BookStoreApi;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.PlayHistory;
import com.normeto.playbook.model.StoreMember;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.adapter.PlayHistoryItemAdapter;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.DialogManager;
import com.normeto.playbook.util.ViewUtil;

import java.util.List;

public class StoreMemberDetailFragment extends BaseFragment {

    /**
     * The host activity must fulfil this contract; onAttach casts the activity to it, so a host
     * without it fails with a ClassCastException on attach.
     */
    public interface MemberDetailCallBack {

        StoreMember getCurrStoreMember();

        void onRemovedMember(StoreMember storeMember);
    }

    @InjectView(R.id.alias_name)
    TextView mAliasName;
    @InjectView(R.id.user_name)
    TextView mUserName;
    @InjectView(R.id.user_image)
    ImageView mUserImage;
    @InjectView(R.id.read_detail_list)
    ListView mPlayHistory;
    @InjectView(R.id.list_empty_tip)
    View mEmpty;

    private PlayHistoryItemAdapter mAdapter;
    /**
     * The member shown on screen, taken from the host in onViewCreated; a successful rename
     * updates its alias in place.
     */
    private StoreMember storeMember;
    private MemberDetailCallBack mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = (MemberDetailCallBack) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.store_member_detail_layout, container, false);
    }

    @Override
    public void onViewCreated(View view) {
        storeMember = mCallback.getCurrStoreMember();
        // With a null member there is nothing to show, so the whole host activity is closed rather
        // than only this fragment.
        if (storeMember == null) {
            getActivity().finish();
        } else {
            ViewUtil.loadImage(getContext(), storeMember.getHeadImgUrl()).into(mUserImage);
            mUserName.setText(getString(R.string.store_owner_member_nike_name_f, storeMember.getNickname()));
            // The alias label falls back to the nickname when no alias is set; for example, an
            // empty alias with nickname Ann shows Ann.
            String alias = storeMember.getAlias();
            if (TextUtils.isEmpty(alias)) {
                mAliasName.setText(storeMember.getNickname());
            } else {
                mAliasName.setText(alias);
            }
            loadUserPlayHistory();
        }
    }

    private void loadUserPlayHistory() {
        // Fetches this member's history off the main thread with the local user's credentials. On
        // any exception it logs and returns null, so onPostExecute leaves the list as it was.
        new AsyncTask<Void, Exception, List<PlayHistory>>() {
            @Override
            protected List<PlayHistory> doInBackground(Void... params) {
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                List<PlayHistory> playHistory = null;
                try {
                    playHistory = BookStoreApi.getPlayHistory(userInfo, storeMember.getId());
                } catch (Exception e) {
                    logger.error("error = ", e);
                    publishProgress(e);
                }
                return playHistory;
            }

            @Override
            protected void onPostExecute(List<PlayHistory> playHistories) {
                // The history can arrive after the user left, when the fragment has no context.
                if (playHistories != null && isAdded()) {
                    // The adapter is created on the first result and refreshed on later ones;
                    // setting it again rebinds it, with the empty view, to the current ListView.
                    if (mAdapter == null) {
                        mAdapter = new PlayHistoryItemAdapter(getContext(), playHistories);
                    } else {
                        mAdapter.updateItems(playHistories);
                    }
                    mPlayHistory.setAdapter(mAdapter);
                    mPlayHistory.setEmptyView(mEmpty);
                }
            }
        }.execute();
    }

    @OnClick(R.id.alias_name)
    public void changeAliasName() {
        // The dialog is prefilled with the alias, or with the nickname when there is no alias,
        // matching what the label shows.
        String alias = storeMember.getAlias();
        if (TextUtils.isEmpty(alias)) {
            alias = storeMember.getNickname();
        }
        DialogManager.showChangeNameDialog(getContext(), R.string.store_owner_member_alias_name, alias, new CallBack<String>() {
            @Override
            public void doCallBack(String newName) {
                // An empty entry from the dialog is ignored, so an alias can't be cleared this
                // way.
                if (!TextUtils.isEmpty(newName)) {
                    updateMemberAlias(newName);
                }
            }
        }, null);
    }

    /**
     * The new alias is passed as the task's single parameter. The member's local alias changes
     * only after renameMember returns true, and that same object is handed to onPostExecute.
     */
    private void updateMemberAlias(String alias) {
        new AsyncTask<String, Exception, StoreMember>() {
            @Override
            protected StoreMember doInBackground(String... params) {
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                try {
                    if (BookStoreApi.renameMember(userInfo, storeMember.getId(), params[0])) {
                        storeMember.setAlias(params[0]);
                        return storeMember;
                    }
                } catch (Exception e) {
                    logger.error("error = ", e);
                    publishProgress(e);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                filterException(values[0], new Runnable() {
                    @Override
                    public void run() {
                        onBack();
                    }
                });
            }

            @Override
            protected void onPostExecute(StoreMember storeMember) {
                // null when the rename failed
                if (storeMember != null && mAliasName != null) {
                    mAliasName.setText(storeMember.getAlias());
                }
            }
        }.execute(alias);
    }

    @OnClick(R.id.back)
    public void onBack() {
        // Pops this fragment from the back stack rather than finishing the activity, returning to
        // the fragment shown before.
        getFragmentManager().popBackStack();
    }

    @OnClick(R.id.remove_member)
    public void onRemove() {
        // The removal starts only from the dialog's confirm action.
        DialogManager.showRemoveMemberDialog(getContext(), new Runnable() {
            @Override
            public void run() {
                doRemove();
            }
        }, null);
    }

    private void doRemove() {
        new AsyncTask<Void, Exception, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                // result stays false when kickUser throws, so a failed call neither notifies the
                // host nor closes the screen.
                boolean result = false;
                try {
                    result = BookStoreApi.kickUser(userInfo, storeMember);
                } catch (Exception e) {
                    logger.error("error = ", e);
                    publishProgress(e);
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                filterException(values[0], new Runnable() {
                    @Override
                    public void run() {
                        onBack();
                    }
                });
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // doInBackground returns a boxed primitive, so aBoolean is never null here.
                if (aBoolean) {
                    if (mCallback != null) {
                        // The host is notified first, then this screen is popped off the back
                        // stack, unless the user already left it.
                        mCallback.onRemovedMember(storeMember);
                    }
                    if (isAdded()) {
                        onBack();
                    }
                }
            }
        }.execute();
    }
}
