/*
 * Drives the record tab end to end. Four books are first put into different states through the API
 * and the recorder: a shared work, an unshared one, one published while RecordRoutes.sHoldRelease
 * is set, and a local draft. Then MainActivity's record list is checked for each row's state text
 * and the tip. Each row's dialog is then used to continue, discard, share and play. The private
 * helpers find a row by its book title, read its state label and open its operation dialog. Every
 * choice goes through RecordTestCase's choose and clickDialog, which act on the latest dialog, so
 * each open must come before its choose.
 */
package com.normeto.playbook;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.stub.RecordRoutes;
import com.normeto.playbook.ui.activity.MainActivity;
import com.normeto.playbook.ui.activity.PlayActivity;
import com.normeto.playbook.ui.activity.RecordActivity;
import com.normeto.playbook.ui.fragment.RecordFragment;
import com.normeto.playbook.ui.fragment.RecordManagerFragment;
import com.normeto.playbook.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordTabTest extends RecordTestCase {

    /** The position of the book's row. */
    private static int row(ListView list, String title) {
        // Searches every adapter position except the last, casting each item to RecordBook; a
        // title found at no searched position fails the test instead of returning an index.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            if (title.equals(((RecordBook) list.getAdapter().getItem(i)).getBookName())) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String state(ListView list, String title) {
        // Asks the adapter for a new view of the row, with no view to reuse, so the text comes
        // from the adapter's current data and not from what the list has drawn.
        return ((TextView) list.getAdapter().getView(row(list, title), null, list).findViewById(R.id.record_state))
                .getText().toString();
    }

    /** Opens the book's row, as a user who waits the second MainActivity asks between taps. */
    private static void open(ListView list, String title) throws Exception {
        Thread.sleep(1000);
        shadowOf(list).performItemClick(row(list, title));
        // The click's effect is asynchronous; returning only once the latest dialog shows lets
        // choose act on this row's dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void listsWorksAndDraftsWithTheirStatesAndOpensContinuesDiscardsSharesOrPlaysThem() throws Exception {
        // Book 101 gets a three-page work with its share audio, used below for sharing and
        // playing; book 201 gets two pages with no share audio.
        publish(101, 3, true);
        publish(201, 2, false);
        RecordRoutes.sHoldRelease = true;
        try {
            publish(102, 2, false);
        } finally {
            // The flag is reset in finally, so a failing publish does not leave it set for the
            // rest of the run.
            RecordRoutes.sHoldRelease = false;
        }
        // Book 103 is left with a local draft: one 600 ms press at level 1000 gives its first page
        // one recording, and the activity is then destroyed without finishing.
        openBook(103);
        ActivityController<RecordActivity> record = startRecordActivity();
        shown(record.get(), RecordFragment.class);
        press(find(record.get(), R.id.record), (short) 1000, 600);
        waitFor(() -> record.get().getCurrRecordBook().getRecordPages().get(0).getRecordSize() == 1);
        record.pause().stop().destroy();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(main, R.id.tab_record).performClick();
        shown(main, RecordManagerFragment.class);
        ListView list = find(main, R.id.record_list);
        // The wait also requires the banner to be visible, so both the list and the banner have
        // loaded before any state is read.
        waitFor(() -> list.getAdapter().getCount() == 5 && find(main, R.id.ads_banner).getVisibility() == View.VISIBLE);
        assertEquals("未完成  草稿", state(list, "数星星"));
        assertEquals("", state(list, "小熊找蜂蜜"));
        assertEquals("未发布  ", state(list, "小雨点旅行"));
        assertEquals("缺页  ", state(list, "彩虹桥"));
        assertEquals("还有1页没有配音", ((TextView) find(main, R.id.play_count_tip)).getText().toString());

        // A draft is continued or discarded.
        open(list, "数星星");
        choose(R.id.operate_layout, "继续编辑");
        // Continuing a draft only starts RecordActivity; taking that intent off the queue keeps it
        // from being seen by the later reads of started activities.
        assertEquals(RecordActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        open(list, "数星星");
        choose(R.id.operate_layout, "放弃草稿");
        // The discard asks for confirmation; the positive button removes both the row and the
        // stored draft, and both are checked.
        clickDialog(R.id.dialog_positive);
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(app.getRecordManager().getLocalRecordDrafts().isEmpty());

        // A released work is shared to WeChat or through the system's share sheet.
        String shareUrl = com.normeto.playbook.api.BookInfoApi.getBookInfo(user, 101).getAudios().get(0).getShareUrl();
        open(list, "小熊找蜂蜜");
        choose(R.id.operate_layout, "分享我的配音");
        choose(R.id.content_layout, main.getString(R.string.more));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text sent is the share URL read through the API, for book 101's first audio, before
        // the dialog was opened.
        assertEquals(shareUrl, share.getStringExtra(Intent.EXTRA_TEXT));
        open(list, "小熊找蜂蜜");
        choose(R.id.operate_layout, "分享我的配音");
        // Empties the queue of started activities, so the peek below waits only for the start
        // caused by the WeChat choice.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // Only what the share starts counts below.
        }
        choose(R.id.content_layout, main.getString(R.string.wei_char));
        // The cover loads for the message while memory is collected.
        System.gc();
        // The WeChat start does not happen at once, so the test polls with the looper moving
        // instead of reading the queue right away.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(WXEntryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The user's own recording plays first.
        open(list, "小熊找蜂蜜");
        choose(R.id.operate_layout, "播放我的配音");
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // A missing extra falls back to false and fails the check, so the start must be marked as
        // coming from the record tab.
        assertTrue(play.getBooleanExtra("is_from_record", false));
        // The check reads the current book the app holds after the choice and compares the anchor
        // with the test user's id as a string.
        assertEquals(String.valueOf(user.getUserId()), app.getCurrBook().getAudios().get(0).getAnchorId());
    }
}
