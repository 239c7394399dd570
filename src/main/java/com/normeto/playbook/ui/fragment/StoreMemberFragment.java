/*
 * Shows the current user's book store logo and name, and offers a popup menu item that lets the
 * user quit that store. The host activity must implement StoreMemberListener, which also supplies
 * the progress dialog used while quitting. Quitting calls the store API in an AsyncTask. On
 * success it refreshes the local user and their books in the background and then finishes the
 * activity. The popup dims the window while it is open, and its overridden dismiss restores full
 * brightness.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BookStoreApi;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.base.IProgressDialog;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.DialogManager;
import com.normeto.playbook.util.ViewUtil;
import com.normeto.playbook.view.QuickAction;

public class StoreMemberFragment extends BaseFragment {

    public interface StoreMemberListener extends IProgressDialog {

        void listenerNow(BookInfo storeBook);
    }

    @InjectView(R.id.store_logo)
    ImageView mStoreLogo;
    @InjectView(R.id.title)
    TextView mTitle;

    /**
     * Kept from onCreateView so that showMore can inflate the popup layout later.
     */
    private LayoutInflater mInflater;
    private QuickAction mQuickAction;
    private StoreMemberListener mCallBack;
    /**
     * Read in onViewCreated and replaced with the refreshed user after a successful quit.
     */
    private UserInfo userInfo;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallBack = (StoreMemberListener) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        mInflater = inflater;
        return inflater.inflate(R.layout.store_member_layout, container, false);
    }

    @Override
    public void onViewCreated(View view) {
        userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
        String logo = userInfo.getBookStoreLogo();
        ViewUtil.loadImage(getContext(), logo).into(mStoreLogo);
        mTitle.setText(userInfo.getBookStore());
    }

    @OnClick(R.id.more)
    public void showMore(View v) {
        // A new popup and layout are built on each tap; the item's listener closes the popup
        // before asking for confirmation.
        View layout = mInflater.inflate(R.layout.quickaction_container_layout, null);
        View item = layout.findViewById(R.id.item_text);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuickAction.dismiss();
                DialogManager.showQuitStoreDialog(getContext(), userInfo, new Runnable() {
                    @Override
                    public void run() {
                        doQuit();
                    }
                }, null);

            }
        });

        // Brightness is restored inside dismiss, so any path that calls dismiss, the menu item
        // included, undoes the dimming from lightOut.
        mQuickAction = new QuickAction(getActivity(), R.style.PopupAnimation, layout) {
            @Override
            public void dismiss() {
                super.dismiss();
                lightOn();
            }
        };
        mQuickAction.show(v);
        lightOut();
    }

    private void lightOn() {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = 1f;
        getActivity().getWindow().setAttributes(lp);
    }

    private void lightOut() {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // Window alpha 0.9 dims the activity slightly behind the popup; lightOn sets it back to 1.
        lp.alpha = 0.9f;
        getActivity().getWindow().setAttributes(lp);
    }

    private void doQuit() {
        // The progress dialog is shown before the task starts and is dismissed in onPostExecute
        // whatever the outcome.
        mCallBack.showProgressDialog();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    if (BookStoreApi.quitStore(userInfo)) {
                        // Runs only when quitStore returns true; the user info and books are
                        // reloaded on this background thread before success is reported.
                        userInfo = BookApplication.getInstance().getUserManager().updateUserInfoSync();
                        BookApplication.getInstance().getUserManager().loadUserBooksSync();
                        return true;
                    }
                } catch (Exception e) {
                    logger.error("error = ", e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                mCallBack.dismissProgressDialog();
                // On failure or exception the user stays on this screen with no message. A user who
                // already left has no screen to close.
                if (aBoolean && getActivity() != null) {
                    onBack();
                }
            }
        }.execute();
    }
    @OnClick(R.id.back)
    public void onBack() {
        // Finishes the whole activity, not just this fragment.
        getActivity().finish();
    }
}
