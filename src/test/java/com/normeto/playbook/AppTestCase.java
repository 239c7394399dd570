/*
 * JUnit runs these @Before methods before any that a subclass declares, so subclasses can rely on
 * the server and its system property. Picasso is cleared after every test. waitFor is the polling
 * helper the tests use to let asynchronous work finish.
 */
package com.normeto.playbook;

import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.stub.StubServer;
import com.squareup.picasso.Picasso;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * Host part shared by the tests: one stub API server on 127.0.0.1 for the run, the app's API base pointed at
 * it, and Picasso's singleton cleared so that each test's BookApplication can set its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static StubServer server;

    @Before
    public void startServer() throws Exception {
        // The field is static, so the server starts on the first test only and is reused for the
        // rest of the run.
        if (server == null) {
            server = StubServer.start(0);
        }
        System.setProperty("playbook.api.base", server.baseUrl());
        // each test is a fresh process, but the app's statics outlive a test in Robolectric
        BaseActivity.sActivitySize = 0;
    }

    @After
    public void clearPicasso() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            // Setting the static field to null lets the next Picasso singleton be built anew. A
            // reflection failure fails the test as an IllegalStateException.
            singleton.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A click that ButterKnife swallowed last test waits for a main looper run that never comes. */
    @Before
    public void enableButterKnifeClicks() throws Exception {
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
    }

    /** Lets background tasks and the main looper run until {@code done} holds or the time is up. */
    protected static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked first, so one that already holds returns at once. Otherwise
        // each round runs pending main-looper work and sleeps 20 ms for background threads, for up
        // to 10 s.
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
