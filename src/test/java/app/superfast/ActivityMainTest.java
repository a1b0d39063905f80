/*
 * Drives Activity_Main through AppStart under Robolectric and checks screen texts, saved
 * preferences, the started profile and the service's byte counters. Tests that need a live server
 * launch stubs/VpnServer.java as a separate JVM process, which answers each line so the session
 * can reach Connected. @After stops the service's session and kills that process, so port 443 on
 * the loopback addresses is free for the next test.
 */
package app.superfast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.ImageView;

import app.superfast.core.OpenVpnService;
import app.superfast.core.ProfileManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    /**
     * Used only for its helpers; its service is built on the first open and kept for the rest of
     * the test.
     */
    private final AppStart host = new AppStart();
    private Process server;

    @After
    public void stop() throws InterruptedException {
        host.stop();
        if (server != null) {
            // waitFor blocks until the process is gone, so its sockets are released before another
            // test binds port 443.
            server.destroyForcibly().waitFor();
        }
    }

    private void connect() throws IOException {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/VpnServer.java").start();
        // Reading the first output line blocks until all three server sockets are bound.
        assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("listening"));
        host.open();
        host.press("play");
        host.settle(5000, () -> status().equals("Connected"));
    }

    private String status() {
        return host.text(R.id.location_view1);
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("app_data", 0);
    }

    private int flag() {
        // Compares the resource id the flag's drawable was made from, not the image.
        return shadowOf(((ImageView) host.activity.findViewById(R.id.img_flg)).getDrawable()).getCreatedFromResId();
    }

    private String startedServer() {
        return ProfileManager.get(host.started.getStringExtra("app.openconnect.UUID")).server;
    }

    @Test
    public void launchOpensScreenWithProfilesAndFirstFlag() {
        host.open();
        assertEquals("Disconnected", status());
        assertEquals(0xFF101628, host.activity.getWindow().getStatusBarColor());
        assertEquals(3, ProfileManager.mProfiles.size());
        // Index 2 of Server_UUIDS must lead to the profile for the third address, so the arrays
        // stay aligned.
        assertEquals("127.0.0.3", ProfileManager.get(VPNManager.Server_UUIDS[2]).server);
        assertTrue(prefs().contains("open_count"));
        assertEquals(R.drawable.flag_us, flag());
    }

    @Test
    public void playAsksPermissionThenConnectsToChosenServer() throws IOException {
        connect();
        assertEquals("Wait Connecting!", ShadowToast.getTextOfLatestToast());
        assertEquals("Connected", status());
        // With no spiner_index saved, the first server's profile is the one started.
        assertEquals("127.0.0.1", startedServer());
        // Play before the service's first update.
        Robolectric.buildActivity(Activity_Main.class).create().start().resume().get().findViewById(R.id.play).performClick();
    }

    @Test
    public void playWithoutServerShowsErrorAndEndsDisconnected() {
        host.open();
        host.press("play");
        // Nothing listens, so the connect fails and the failure reaches a dialog; this waits until
        // one exists.
        host.settle(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        // The message comes from talk's error text, which names the server address.
        assertTrue(shadowOf(error).getMessage().toString().contains("127.0.0.1"));
        assertEquals("Disconnected", status());
    }

    @Test
    public void connectedCountersFollowTheServiceAndReopenRestoresFlag() throws IOException {
        connect();
        // "HELLO <uuid>\n" sent, "OK HELLO <uuid>\n" received; then "KEEPALIVE\n" and its answer.
        assertEquals("43 B", host.text(R.id.textView22));
        // 46 is "OK " plus the 42-byte hello without its newline, plus 1 that the service adds for
        // the newline readLine drops.
        assertEquals("46 B", host.text(R.id.textView7));
        // Waits for the first keepalive, sent about 2 s after the hello's answer.
        host.settle(5000, () -> !host.text(R.id.textView22).equals("43 B"));
        // 43 + 10 for "KEEPALIVE\n".
        assertEquals("53 B", host.text(R.id.textView22));
        // 46 + 13: "OK KEEPALIVE" is 12 bytes plus the counted newline.
        assertEquals("59 B", host.text(R.id.textView7));

        // A saved index of 2 makes the reopened screen show the third flag.
        prefs().edit().putInt("spiner_index", 2).commit();
        host.open();
        assertEquals(R.drawable.flag_jp, flag());
        host.controller.pause();
        // Pausing must have unbound the screen's service connection.
        assertFalse(shadowOf(host.app).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void playWhileConnectedAsksBeforeDisconnecting() throws IOException {
        connect();
        host.press("play");
        host.press("btn_cncl");
        // A never-true condition makes settle run the full 300 ms, giving any disconnect time to
        // take effect.
        host.settle(300, () -> false);
        assertEquals("Connected", status());
        host.press("play");
        host.press("btn_dscnt");
        host.settle(5000, () -> status().equals("Disconnected"));
        assertEquals("Disconnected", status());
        assertEquals("0 mbs", host.text(R.id.textView22));
    }

    @Test
    public void pickedLocationIsSavedShownAndConnected() {
        host.open();
        host.press("selectcountry");
        // The list is shown in a dialog; this waits until its last row's text is there.
        host.settle(2000, () -> host.texts().contains("[Japan]"));
        assertTrue(host.texts().contains("dialog: [United States] [Germany] [Japan]"));
        // Taps row 1, Germany, in the dialog's list.
        host.press("1");
        host.settle(2000, () -> host.started != null);
        assertEquals(1, prefs().getInt("spiner_index", 0));
        assertEquals(R.drawable.flag_de, flag());
        assertEquals("127.0.0.2", startedServer());
    }

    @Test
    public void backAsksForRatingThenRateOrLater() {
        host.open();
        host.press("back");
        host.press("btn_rt");
        assertEquals(420, prefs().getInt("rate_index", 0));
        // Rating opens the store page for the app's own package.
        assertEquals("market://details?id=app.superfast", shadowOf(host.activity).getNextStartedActivity().getDataString());
        host.press("back");
        host.press("btn_later");
        // Choosing later on a second back finishes the activity.
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void byteCountsUseUnitsAndOneDecimal() {
        assertEquals("999 B", OpenVpnService.humanReadableByteCount(999, true));
        assertEquals("1.0 kB", OpenVpnService.humanReadableByteCount(1000, true));
        assertEquals("1000 B", OpenVpnService.humanReadableByteCount(1000, false));
        // 1536 / 1024 = 1.5 after one division, so exp is 1.
        assertEquals("1.5 KiB", OpenVpnService.humanReadableByteCount(1536, false));
        // 3L << 30 divides by 1024 three times to 3.0, so exp is 3 and the prefix letter is G.
        assertEquals("3.0 GiB", OpenVpnService.humanReadableByteCount(3L << 30, false));
    }
}
