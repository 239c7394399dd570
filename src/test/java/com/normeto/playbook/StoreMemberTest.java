package com.normeto.playbook;

import android.app.Dialog;
import android.widget.TextView;

import com.normeto.playbook.stub.StoreRoutes;
import com.normeto.playbook.ui.activity.BookStoreActivity;
import com.normeto.playbook.ui.fragment.StoreMemberFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static com.normeto.playbook.StoreOwnerTest.click;
import static com.normeto.playbook.StoreOwnerTest.dialogWith;
import static com.normeto.playbook.StoreOwnerTest.login;
import static com.normeto.playbook.StoreOwnerTest.startStore;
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
        assertTrue(login("wx-code-member").isBookStoreMember());
        final BookStoreActivity activity = startStore();
        assertEquals("小树书馆", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        click(activity, StoreMemberFragment.class, R.id.more);
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.item_text)
                .performClick();
        Dialog quit = dialogWith(R.id.message);
        assertEquals("小树书馆", ((TextView) quit.findViewById(R.id.title)).getText().toString());
        quit.findViewById(R.id.dialog_positive).performClick();
        waitFor(activity::isFinishing);
        ShadowLooper.idleMainLooper();
        assertFalse(BookApplication.getInstance().getUserManager().getLocalUser().isBookStoreMember());
        assertEquals(2, StoreRoutes.store(server, 1).getAsJsonArray("members").size());
    }
}
