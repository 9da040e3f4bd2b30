/*
 * Checks Cover's two startup outcomes. A known device id leads to House with key_para 10 after a
 * checkUpdate request reaches the content server. An unknown id shows an alert, and the app's exit
 * is caught as AppRun.Exit, leaving Cover finishing with nothing started.
 */
package me.misavex.library.newconceptuu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.evdario.view.House;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CoverTest {

    @Test
    public void launchChecksForAnUpdateAndOpensHouse() throws Exception {
        Activity house = AppRun.launch();
        assertTrue(house instanceof House);
        // The default of 0 makes a missing extra fail instead of passing by accident.
        assertEquals(10, house.getIntent().getIntExtra("key_para", 0));
        // The request log is the failure message, so a failing run shows what the server did
        // receive.
        assertTrue(AppRun.server().getRequests().toString(), AppRun.server().getRequests().toString().contains("checkUpdate"));
    }

    @Test
    public void unknownDeviceShowsAnErrorAndCloses() throws Exception {
        // The server is started directly instead of through launch, so a different device id can
        // be set before Cover is built.
        AppRun.server();
        AppRun.setDeviceId("abc");
        Cover cover = Robolectric.buildActivity(Cover.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        try {
            // The exit is expected within 3.5 s of looper time. The Exit error thrown by the trap
            // propagates out of idle, so reaching fail means no exit happened.
            AppRun.idle(3500);
            fail("the app did not exit");
        } catch (AppRun.Exit expected) {
        }
        assertTrue(cover.isFinishing());
        // The app started no screen before exiting.
        assertNull(shadowOf(cover).getNextStartedActivity());
    }
}
