/*
 * Keeps JsAgent's static bridgeHandler usable across Robolectric tests that share one process.
 * before() sets the field to null when the handler's looper thread has died. after() posts a pass
 * over every shown dialog onto that live thread, dismissing the ones still showing, and blocks
 * until the pass has run. Test classes call before() from @Before and after() from @After.
 */
package com.evdario.tests;

import android.app.Dialog;
import android.os.Handler;

import com.evdario.bean.JsAgent;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test isolation. JsAgent's
 * page-bridge looper thread (one per run): dialogs it showed are
 * closed on it after a test (a window left on it breaks once the test's display is gone, and the
 * thread dies), and a dead thread is replaced before a test.
 */
final class Bridge {
    private Bridge() { }

    private static Field handlerField() throws Exception {
        // The field is private and static, so it is read and written with a null target. Both
        // methods look it up again on each call.
        Field f = JsAgent.class.getDeclaredField("bridgeHandler");
        f.setAccessible(true);
        return f;
    }

    static void before() throws Exception {
        Handler h = (Handler) handlerField().get(null);
        if (h != null && !h.getLooper().getThread().isAlive()) {
            handlerField().set(null, null);
        }
    }

    static void after() throws Exception {
        Handler h = (Handler) handlerField().get(null);
        // Nothing to close if no handler was ever made or its thread has ended; a post to a dead
        // looper would never run.
        if (h == null || !h.getLooper().getThread().isAlive()) return;
        final CountDownLatch done = new CountDownLatch(1);
        h.post(new Runnable() {
            public void run() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    try {
                        // Exceptions are swallowed per dialog, so one broken window does not stop
                        // the others from being dismissed.
                        if (d.isShowing()) d.dismiss();
                    } catch (Exception e) {
                    }
                }
                done.countDown();
            }
        });
        // Waits at most 5 seconds; if the pass never runs, the method simply returns, without
        // failing the test.
        done.await(5, TimeUnit.SECONDS);
    }
}
