/*
 * Lists a store's members with a title showing their count and an optional open-rate line. They
 * are sorted either by open count or by join time. Members come from the host activity through
 * MemberListCallBack.loadMembers, which hands them back through a CallBack. Each delivery sorts
 * them, creates or refreshes the adapter, and updates the header. The sort order comes from the
 * host until the user picks one in the sort popup; after that, the choice stored in
 * mIsShowMemberOpens wins. Tapping a row passes that member to the host.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.StoreMember;
import com.normeto.playbook.ui.adapter.MemberItemAdapter;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.view.QuickAction;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StoreMemberListFragment extends BaseFragment {

    public interface MemberListCallBack {
        void loadMembers(CallBack<List<StoreMember>> callBack);

        boolean isShowMemberOpens();

        int getMembersOpenRate();

        void onMemberClicked(StoreMember storeMember);
    }

    @InjectView(R.id.member_list)
    ListView mListView;
    @InjectView(R.id.member_empty)
    View mEmptyView;
    @InjectView(R.id.member_open_rate)
    TextView mOpenRate;
    @InjectView(R.id.title)
    TextView mTitle;

    private LayoutInflater mInflater;
    private MemberListCallBack mCallBack;
    private QuickAction mQuickAction;
    private MemberItemAdapter mAdapter;
    /**
     * Null until the user chooses a sort; while it is null, the host's isShowMemberOpens decides
     * both the order and whether the open rate is shown.
     */
    private Boolean mIsShowMemberOpens;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallBack = (MemberListCallBack) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        mInflater = inflater;
        return inflater.inflate(R.layout.store_owner_members_layout, container, false);
    }

    @Override
    public void onViewCreated(View view) {
        mListView.setEmptyView(mEmptyView);
        // mAdapter is still null on first creation, so the list starts empty and is filled by the
        // loadMembers callback; on a later view creation the existing adapter is reattached at
        // once.
        mListView.setAdapter(mAdapter);
        loadMembers();
        // With null members the title shows a count of 0 until the load delivers.
        updateStatus(null);
    }

    private void loadMembers() {
        mCallBack.loadMembers(new CallBack<List<StoreMember>>() {
            @Override
            public void doCallBack(List<StoreMember> storeMembers) {
                // The members can arrive after the user left, when the fragment has no context.
                if (!isAdded()) {
                    return;
                }
                // The list the host delivered is sorted in place before it reaches the adapter.
                sortMembers(storeMembers);
                if (mAdapter == null) {
                    mAdapter = new MemberItemAdapter(getContext(), storeMembers, isShowMemberOpens());
                } else {
                    mAdapter.updateItems(storeMembers, isShowMemberOpens());
                }

                // mListView is null once reset has cleared the views, yet the adapter is still
                // kept up to date.
                if (mListView != null) {
                    mListView.setAdapter(mAdapter);
                }

                updateStatus(storeMembers);
            }
        });
    }

    private boolean isShowMemberOpens() {
        // For example, after the user picks join-time sorting the field is false, so the host's
        // setting is ignored from then on.
        return mIsShowMemberOpens != null ? mIsShowMemberOpens : mCallBack.isShowMemberOpens();
    }

    private void updateStatus(List<StoreMember> members) {
        if (isShowMemberOpens()) {
            mOpenRate.setText(getResources().getString(R.string.store_owner_member_open_rate,
                    mCallBack.getMembersOpenRate()));
            mOpenRate.setVisibility(View.VISIBLE);
        } else {
            mOpenRate.setVisibility(View.GONE);
        }
        int count = members != null ? members.size() : 0;
        mTitle.setText(getString(R.string.store_owner_members_f, count));
    }

    private void sortMembers(List<StoreMember> members) {
        if (members != null) {
            Collections.sort(members, new Comparator<StoreMember>() {
                @Override
                public int compare(StoreMember lhs, StoreMember rhs) {
                    // Sorts in descending order. With open counts 5 and 9, comparing lhs 5 to rhs
                    // 9 gives 9 - 5 = 4, so the member with 9 comes first; join time likewise puts
                    // the larger getJoinedAt value first.
                    return isShowMemberOpens() ? rhs.getOpenNum() - lhs.getOpenNum() : rhs.getJoinedAt() - lhs.getJoinedAt();
                }
            });
        }
    }

    @Override
    public void onResumeToCheckState() {
        loadMembers();
    }

    @OnItemClick(R.id.member_list)
    public void OnItemClick(int position) {
        // The position indexes the adapter, which holds the sorted list, so the member matches the
        // tapped row.
        StoreMember member = mAdapter.getItem(position);
        mCallBack.onMemberClicked(member);
    }

    @OnClick(R.id.sort_more)
    public void showSortType(View v) {
        View layout = mInflater.inflate(R.layout.quickaction_sort_layout, null);

        ((TextView) layout.findViewById(R.id.type1)).setText("按加馆时间排序");
        // Each option stores the choice and reloads, so the new order and the open-rate visibility
        // apply when the members are next delivered.
        layout.findViewById(R.id.sort_type1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuickAction.dismiss();
                mIsShowMemberOpens = false;
                loadMembers();
            }
        });
        ((TextView) layout.findViewById(R.id.type2)).setText("按上线次数排序");
        layout.findViewById(R.id.sort_type2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuickAction.dismiss();
                mIsShowMemberOpens = true;
                loadMembers();
            }
        });

        // Only the icon next to the active sort order is visible; the other is INVISIBLE, so it
        // keeps its space in the row.
        boolean showOpens = isShowMemberOpens();
        layout.findViewById(R.id.sort_type1_icon).setVisibility(showOpens ? View.INVISIBLE : View.VISIBLE);
        layout.findViewById(R.id.sort_type2_icon).setVisibility(showOpens ? View.VISIBLE : View.INVISIBLE);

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

    /**
     * Window alpha 0.9 dims the activity behind the sort popup until dismiss calls lightOn.
     */
    private void lightOut() {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = 0.9f;
        getActivity().getWindow().setAttributes(lp);
    }

    @OnClick(R.id.back)
    public void onBack() {
        // Uses the activity's back handling rather than finishing it or popping a fragment
        // directly.
        getActivity().onBackPressed();
    }
}
