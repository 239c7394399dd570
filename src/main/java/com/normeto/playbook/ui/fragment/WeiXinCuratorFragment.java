/*
 * Shows a logged-in bookstore owner's profile and store figures, and sends taps to other screens.
 * onAttach takes the user manager from the application, and onViewCreated needs it. onViewCreated
 * asks the manager to refresh the profile and then fills the views from the locally stored user.
 * When the refresh succeeds, the fragment announces the change and refills the views with the
 * result. updateInfo caches the shown user in mUserInfo, and isNonOfficialStore reads that cache
 * to decide whether the store and member taps open anything. A ForbiddenException from the refresh
 * clears all the manager's data.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.content.Intent;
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
import com.normeto.playbook.exception.ForbiddenException;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.activity.BookStoreActivity;
import com.normeto.playbook.ui.activity.MemberManagerActivity;
import com.normeto.playbook.ui.activity.UserActivity;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.CircleTransform;
import com.normeto.playbook.util.ViewUtil;

import java.util.List;

public class WeiXinCuratorFragment extends BaseFragment {

    @InjectView(R.id.user_nickname)
    protected TextView mNickName;

    @InjectView(R.id.user_image)
    protected ImageView mImage;

    @InjectView(R.id.store_member_value)
    protected TextView mMember;

    @InjectView(R.id.store_online_value)
    protected TextView mUseRate;

    @InjectView(R.id.store_voice_value)
    protected TextView mAudioCounts;

    @InjectView(R.id.store_books_value)
    protected TextView mBooks;

    @InjectView(R.id.store_logo)
    ImageView mStoreLogo;

    @InjectView(R.id.store_tip1)
    TextView mStoreTip1;

    @InjectView(R.id.store_tip2)
    TextView mStoreTip2;

    @InjectView(R.id.store_entry)
    protected View mStoreEntry;

    /**
     * Set in onAttach, and onViewCreated dereferences it, so attach has to come first.
     */
    protected IUserManager mUserManager;

    /**
     * Holds the last non-null user given to updateInfo, or the local user read in onViewCreated.
     * It is null before either of those runs, and then every store tap is ignored.
     */
    protected UserInfo mUserInfo;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mUserManager = BookApplication.getInstance().getUserManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.weixin_curator_layout, container, false);
    }

    @Override
    public void onViewCreated(View view) {
        // The local user may be null, in which case updateInfo below leaves the views as inflated.
        mUserInfo = mUserManager.getLocalUser();

        mUserManager.updateUserProfile(new CallBack<UserInfo>() {
            @Override
            public void doCallBack(UserInfo userInfo) {
                // The string passed to notifyUserChanged names this fragment as the source of the
                // change.
                mUserManager.notifyUserChanged("WeiXinCuratorFragment");
                updateInfo(userInfo);
            }
        }, new CallBack<Exception>() {
            @Override
            public void doCallBack(Exception value) {
                // Only a ForbiddenException clears data. Any other error is ignored, and the views
                // keep showing the local user.
                if(value instanceof ForbiddenException){
                    BookApplication.getInstance().getUserManager().clearAllData();
                }
            }
        });
        // Runs after the refresh request. If the success callback has already run, mUserInfo holds
        // the refreshed user, because updateInfo stored it there, so the views are refilled with
        // that user and not the old local one.
        updateInfo(mUserInfo);
    }

    private void updateHeadImage(UserInfo userInfo) {
        String imageUrl = userInfo.getHeadImgUrl();
        ViewUtil.loadImage(getContext(), imageUrl).placeholder(R.drawable.img_user_head)
                .transform(new CircleTransform()).into(mImage);
    }

    /**
     * Also called by WeiXinUserAdapterFragment to push a newer user into this child. A null user
     * changes nothing, neither the views nor mUserInfo.
     */
    public void updateInfo(UserInfo userInfo){
        if(userInfo != null){
            mUserInfo = userInfo;
            updateHeadImage(userInfo);
            mNickName.setText(userInfo.getNickName());
            mMember.setText(String.format("%d", userInfo.getMemberCount()));
            // The use rate is a fraction scaled to a whole percent and truncated. For example,
            // 0.456 becomes 45.6, the cast makes it 45, and it shows as "45%"; "%%" writes the
            // literal percent sign.
            mUseRate.setText(String.format("%1$d%%", (int)(userInfo.getMemberUseRate()*100)));

            // The book count comes from the application's book manager, not from the user, and a
            // null list is shown as 0.
            List<BookInfo> books = BookApplication.getInstance().getBookManager()
                    .loadAllBooks();
            mBooks.setText(String.format("%d", (books != null ? books.size(): 0)));

            mAudioCounts.setText(String.format("%d", userInfo.getAudioCount()));

            String storeName = userInfo.getBookStore();
            mStoreTip1.setText(storeName);
            mStoreTip2.setText(R.string.store_owner);

            // Falls back to the head image URL only when the store logo is null. A non-null logo
            // URL is used as it is.
            String logoUrl = userInfo.getBookStoreLogo() != null ?
                    userInfo.getBookStoreLogo() : userInfo.getHeadImgUrl();
            ViewUtil.loadImage(getContext(), logoUrl).placeholder(R.drawable.ic_user_small)
                    .transform(new CircleTransform())
                    .into(mStoreLogo);

            // Hidden for official accounts, matching the isNonOfficialStore check that blocks the
            // same clicks.
            mStoreEntry.setVisibility(userInfo.isOfficial() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Does nothing for an official account or while no user is cached.
     */
    @OnClick(R.id.store_entry)
    public void entryStore(){
        if(isNonOfficialStore()){
            Intent intent = new Intent(getContext(), BookStoreActivity.class);
            getActivity().startActivity(intent);
        }
    }

    @OnClick(R.id.feedback)
    public void onFeedBackClicked(){
        Intent intent = new Intent(getContext(), UserActivity.class);
        // This extra is the only difference from the other two UserActivity launches below, which
        // pass start_setting and start_header_setting instead.
        intent.putExtra("start_feedback", true);
        getActivity().startActivity(intent);
    }

    @OnClick(R.id.setting)
    public void onSettingClicked(){
        Intent intent = new Intent(getContext(), UserActivity.class);
        intent.putExtra("start_setting", true);
        getActivity().startActivity(intent);
    }

    @OnClick(R.id.store_member)
    public void onShowMembers(){
        if(isNonOfficialStore()){
            Intent intent = new Intent(getContext(), MemberManagerActivity.class);
            getActivity().startActivity(intent);
        }
    }

    /**
     * False while mUserInfo is null, so taps made before any user is loaded are ignored.
     */
    private boolean isNonOfficialStore(){
        return mUserInfo != null && !mUserInfo.isOfficial();
    }

    /**
     * Opens the same activity as onShowMembers, with the added show_open_num flag.
     */
    @OnClick(R.id.store_online)
    public void onShowMemberOpens(){
        if(isNonOfficialStore()){
            Intent intent = new Intent(getContext(), MemberManagerActivity.class);
            intent.putExtra("show_open_num", true);
            getActivity().startActivity(intent);
        }
    }

    @OnClick(R.id.user_layout)
    public void onUserLayoutClicked(){
        Intent intent = new Intent(getContext(), UserActivity.class);
        intent.putExtra("start_header_setting", true);
        getActivity().startActivity(intent);
    }
}
