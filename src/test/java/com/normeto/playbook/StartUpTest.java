/*
 * Checks two start-up pieces outside any activity. Loading the anonymous user stores it as the
 * local user and lets a book be fetched with it. The SD card manager falls back to the app's
 * internal directories when the external ones cannot be written.
 */
package com.normeto.playbook;

import android.content.Context;
import android.content.ContextWrapper;

import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.UserInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

public class StartUpTest extends AppTestCase {

    @Test
    public void applicationLoadsAnonymousUserAndReadsABook() throws Exception {
        BookApplication app = BookApplication.getInstance();
        final AtomicReference<UserInfo> loaded = new AtomicReference<>();
        app.getUserManager().loadAnonymousUser(loaded::set);
        waitFor(() -> loaded.get() != null);

        UserInfo user = loaded.get();
        assertEquals("anonymous", user.getUserType());
        // assertSame requires the callback to receive the very object kept as the local user.
        assertSame(user, app.getUserManager().getLocalUser());

        BookInfo book = BookInfoApi.getBookInfo(user, 101);
        assertNotNull(book);
        assertEquals(101, book.getId());
    }

    @Test
    public void unwritableExternalDirectoriesFallBackToInternalOnes() {
        Context app = RuntimeEnvironment.getApplication();
        // an external volume that is there but takes no file
        Context readOnly = new ContextWrapper(app) {
            @Override
            public File getExternalCacheDir() {
                // /proc exists but rejects new files, so the external directory fails and the
                // internal one is returned.
                return new File("/proc");
            }

            @Override
            public File getExternalFilesDir(String type) {
                return new File("/proc");
            }
        };
        assertEquals(app.getCacheDir(), BookApplication.getInstance().getSDCardManager().getDiskCacheDir(readOnly));
        assertEquals(app.getFilesDir(), BookApplication.getInstance().getSDCardManager().getDiskFileDir(readOnly));
    }
}
