/*
 * Drives MemberManagerActivity as the store owner against store 1 in StoreRoutes. It covers the
 * member list fragment with its count, open rate and two sort orders, then a member's detail
 * fragment with play history, an alias change and removal. mStore is the server's JSON for that
 * store and is reset before each test, so assertions read the server's side straight after each
 * request. Screens are reached by clicking views inside named fragments and waiting for their
 * adapters to be set. The leaving test holds background tasks with holdTasks() and runs them after
 * each screen closes.
 */
package com.normeto.playbook;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.model.StoreMember;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.stub.StoreRoutes;
import com.normeto.playbook.ui.activity.MemberManagerActivity;
import com.normeto.playbook.ui.fragment.StoreMemberDetailFragment;
import com.normeto.playbook.ui.fragment.StoreMemberListFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;

import static com.normeto.playbook.StoreOwnerTest.click;
import static com.normeto.playbook.StoreOwnerTest.dialogWith;
import static com.normeto.playbook.StoreOwnerTest.holdTasks;
import static com.normeto.playbook.StoreOwnerTest.login;
import static com.normeto.playbook.StoreOwnerTest.runHeld;
import static com.normeto.playbook.StoreOwnerTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 25: the owner's member list, sort, open rate and a member's detail, started as
 * WeiXinCuratorFragment starts MemberManagerActivity.
 */
public class StoreMembersTest extends AppTestCase {

    /**
     * Live JSON that the server edits, so changes made through the app show up here without
     * another request.
     */
    private JsonObject mStore;

    @Before
    public void resetStore() {
        StoreRoutes.reset(server);
        mStore = StoreRoutes.store(server, 1);
    }

    private static MemberManagerActivity start(boolean showOpens) {
        Intent intent = new Intent(BookApplication.getInstance(), MemberManagerActivity.class);
        if (showOpens) {
            // With show_open_num the first list shows open counts and the open rate; start(false)
            // leaves the extra out entirely.
            intent.putExtra("show_open_num", true);
        }
        MemberManagerActivity activity = Robolectric.buildActivity(MemberManagerActivity.class, intent).setup().get();
        // Idling runs what setup() posted, so the fragments are attached before the caller looks
        // them up.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** "name / second line" of each row. */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh through getView with no convertView, apart from whatever the
            // ListView has laid out.
            View row = adapter.getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.user_name)).getText()).append(" / ")
                    .append(((TextView) row.findViewById(R.id.join_at)).getText()).append("\n");
        }
        return rows.toString();
    }

    private static String day(long seconds) {
        // Date takes milliseconds, so for example 1500000000 seconds becomes 1500000000000 ms
        // before it is formatted as yyyy/MM/dd.
        return new SimpleDateFormat("yyyy/MM/dd", Locale.CHINESE).format(new Date(seconds * 1000));
    }

    @Test
    public void membersSortByOpensOrJoinTimeAndOpenWithPlayHistory() throws Exception {
        login("wx-code-owner");
        MemberManagerActivity activity = start(true);
        final ListView list = view(activity, StoreMemberListFragment.class, R.id.member_list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("成员（3）", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // Two of the three members have opened, and 2/3 is 66.67%, shown as 66%, so the rate is
        // cut off and not rounded.
        assertEquals("打开率 66%", ((TextView) activity.findViewById(R.id.member_open_rate)).getText().toString());
        // The first order puts the member with the most opens first.
        assertEquals("乐乐爸爸 / 打开12次\n豆豆(果果妈妈) / 打开5次\n小米 / 还没有打开过\n", rows(list));

        click(activity, StoreMemberListFragment.class, R.id.sort_more);
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sort_type1)
                .performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("乐乐爸爸 / " + day(1500000000) + "\n小米 / " + day(1495000000) + "\n豆豆(果果妈妈) / " + day(1490000000)
                + "\n", rows(list));
        // The open rate is hidden once the list is sorted by join time.
        assertEquals(View.GONE, activity.findViewById(R.id.member_open_rate).getVisibility());

        // Position 2 is the third row in the join-time order now shown.
        list.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        final ListView history = view(activity, StoreMemberDetailFragment.class, R.id.read_detail_list);
        waitFor(() -> history.getAdapter() != null);
        assertEquals("豆豆", ((TextView) view(activity, StoreMemberDetailFragment.class, R.id.alias_name)).getText().toString());
        assertEquals(2, history.getAdapter().getCount());
        View first = history.getAdapter().getView(0, null, history);
        assertEquals("彩虹桥", ((TextView) first.findViewById(R.id.book_title)).getText().toString());
    }

    @Test
    public void leavingBeforeAnswersArriveKeepsTheAppRunning() throws Exception {
        login("wx-code-owner");
        // the list closes before its members arrive
        Queue<Runnable> held = holdTasks();
        Robolectric.buildActivity(MemberManagerActivity.class,
                new Intent(BookApplication.getInstance(), MemberManagerActivity.class)).setup().pause().stop().destroy();
        // The held member-list answer runs after its activity is destroyed; the test passes only
        // if nothing is thrown.
        runHeld(held);

        // a member's detail closes before its play history arrives, then before the removal is answered
        MemberManagerActivity activity = start(false);
        // This time the list answer runs while the activity is alive, which fills the list.
        runHeld(held);
        ListView list = view(activity, StoreMemberListFragment.class, R.id.member_list);
        list.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        // Back closes the detail while its play history is still held.
        click(activity, StoreMemberDetailFragment.class, R.id.back);
        runHeld(held);

        list.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        runHeld(held);
        click(activity, StoreMemberDetailFragment.class, R.id.remove_member);
        dialogWith(R.id.message).findViewById(R.id.dialog_positive).performClick();
        click(activity, StoreMemberDetailFragment.class, R.id.back);
        // After the held removal runs, the server's store has two members left, although the
        // detail had already closed.
        runHeld(held);
        assertEquals(2, mStore.getAsJsonArray("members").size());
    }

    @Test
    public void ownerSetsAliasAndRemovesMember() throws Exception {
        login("wx-code-owner");
        final MemberManagerActivity activity = start(false);
        final ListView list = view(activity, StoreMemberListFragment.class, R.id.member_list);
        waitFor(() -> list.getAdapter() != null);
        // Without show_open_num, position 2 holds member 502, whose alias and removal are checked
        // below.
        assertEquals(502, ((StoreMember) list.getAdapter().getItem(2)).getId());
        list.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();

        final TextView alias = (TextView) click(activity, StoreMemberDetailFragment.class, R.id.alias_name);
        ((TextView) dialogWith(R.id.input).findViewById(R.id.input)).setText("豆豆妈");
        dialogWith(R.id.input).findViewById(R.id.dialog_positive).performClick();
        waitFor(() -> alias.getText().toString().equals("豆豆妈"));
        // The new alias lands on the first entry of the store's members array on the server.
        assertEquals("豆豆妈", mStore.getAsJsonArray("members").get(0).getAsJsonObject().get("alias").getAsString());

        click(activity, StoreMemberDetailFragment.class, R.id.remove_member);
        dialogWith(R.id.message).findViewById(R.id.dialog_positive).performClick();
        // The title is checked for null before it is read, and the wait ends once the count reads
        // 2.
        waitFor(() -> activity.findViewById(R.id.title) != null
                && "成员（2）".equals(((TextView) activity.findViewById(R.id.title)).getText().toString()));
        assertEquals(2, mStore.getAsJsonArray("members").size());
        // Binding the member's login again shows the server no longer counts it as a store member.
        UserInfo removed = UserInfoApi.updateUserInfo(UserInfoApi.bindUser(null, "wx-code-member", "member-device"));
        assertFalse(removed.isBookStoreMember());
    }
}
