/*
 * Covers a book store member quitting the store, from the store screen's more menu through the
 * confirmation dialog to the server dropping the member. Login, starting the store and finding
 * dialogs come from StoreOwnerTest's helpers, and StoreRoutes.reset() gives each test the same
 * store on the test server. The second test holds background tasks with holdTasks() and runs them
 * only after the activity is destroyed, so the quit's answer arrives with no screen left to
 * update.
 */
package com.normeto.playbook;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.normeto.playbook.stub.StoreRoutes;
import com.normeto.playbook.ui.activity.BookStoreActivity;
import com.normeto.playbook.ui.activity.UserActivity;
import com.normeto.playbook.ui.fragment.StoreMemberFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Queue;

import static com.normeto.playbook.StoreOwnerTest.click;
import static com.normeto.playbook.StoreOwnerTest.dialogWith;
import static com.normeto.playbook.StoreOwnerTest.holdTasks;
import static com.normeto.playbook.StoreOwnerTest.login;
import static com.normeto.playbook.StoreOwnerTest.runHeld;
import static com.normeto.playbook.StoreOwnerTest.startStore;
import static com.normeto.playbook.StoreOwnerTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 26: a member sees the store it joined and quits it.
 */
public class StoreMemberTest extends AppTestCase {

    @Test
    public void memberSeesStoreAndQuitsIt() throws Exception {
        StoreRoutes.reset(server);
        // login() returns the user, which is already a member of the store.
        assertTrue(login("wx-code-member").isBookStoreMember());
        final BookStoreActivity activity = startStore();
        assertEquals("小树书馆", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        click(activity, StoreMemberFragment.class, R.id.more);
        // The popup's item_text entry opens the quit confirmation; dialogWith finds the dialog
        // that holds a message view.
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.item_text)
                .performClick();
        Dialog quit = dialogWith(R.id.message);
        assertEquals("小树书馆", ((TextView) quit.findViewById(R.id.title)).getText().toString());
        quit.findViewById(R.id.dialog_positive).performClick();
        // The store screen closes once the quit is answered; idling the looper afterwards lets the
        // local user update run.
        waitFor(activity::isFinishing);
        ShadowLooper.idleMainLooper();
        assertFalse(BookApplication.getInstance().getUserManager().getLocalUser().isBookStoreMember());
        // The store keeps two members once this member has quit.
        assertEquals(2, StoreRoutes.store(server, 1).getAsJsonArray("members").size());
    }

    @Test
    public void loggedOutMemberLogsInThenLeavesWhileQuitting() throws Exception {
        StoreRoutes.reset(server);
        ActivityController<BookStoreActivity> store = Robolectric.buildActivity(BookStoreActivity.class,
                new Intent(BookApplication.getInstance(), BookStoreActivity.class)).setup();
        // With no user logged in, opening the store first sends the user to UserActivity.
        assertEquals(UserActivity.class.getName(),
                shadowOf(store.get()).getNextStartedActivity().getComponent().getClassName());
        // The store is paused while logging in and then resumed, so it loads on resume with the
        // logged-in user.
        store.pause();
        login("wx-code-member");
        store.resume();
        ShadowLooper.idleMainLooper();
        assertEquals("小树书馆", ((TextView) view(store.get(), StoreMemberFragment.class, R.id.title)).getText().toString());

        click(store.get(), StoreMemberFragment.class, R.id.more);
        shadowOf(store.get().getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.item_text)
                .performClick();
        // Tasks are held from here on, so the quit request is queued but not answered before the
        // activity is destroyed.
        Queue<Runnable> held = holdTasks();
        dialogWith(R.id.message).findViewById(R.id.dialog_positive).performClick();
        store.pause().stop().destroy();
        // Running the answer after destroy must still clear the local membership.
        runHeld(held);
        assertFalse(BookApplication.getInstance().getUserManager().getLocalUser().isBookStoreMember());
    }
}
