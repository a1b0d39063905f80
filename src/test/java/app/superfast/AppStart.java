/*
 * Runs Activity_Main under Robolectric and plays the parts the host would: it builds
 * OpenVpnService once and registers its binder for bindService, hands each recorded service start
 * to onStartCommand, answers result requests with RESULT_OK and drives the main looper. settle is
 * the loop all waiting goes through, so updates the service posts from its socket thread run
 * there. As a test, start opens the screen, prints its texts after each tap named in the press
 * property and writes the screen to target/screen.png; ActivityMainTest uses the same helpers and
 * calls stop itself.
 */
package app.superfast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.superfast.core.OpenVpnService;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, with Robolectric as the Android host (see README): it does the host's part, opens
 * Activity_Main, taps the views named in -Dpress, prints the screen's texts and saves it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    final Application app = RuntimeEnvironment.getApplication();
    OpenVpnService service;
    ActivityController<Activity_Main> controller;
    Activity_Main activity;
    Intent started;

    void open() {
        if (service == null) {
            // The service is built once per AppStart, so a second open keeps the same session and
            // counters.
            service = Robolectric.buildService(OpenVpnService.class).create().get();
            // onBind with an Intent that has no action returns the LocalBinder, which every later
            // bindService then receives.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, OpenVpnService.class), service.onBind(new Intent()));
        }
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(Activity_Main.class).setup();
        activity = controller.get();
        // Waits until the flag image is set, a sign the screen has loaded its saved choice.
        settle(5000, () -> ((ImageView) activity.findViewById(R.id.img_flg)).getDrawable() != null);
        // A condition that is never true makes settle run the full time.
        settle(200, () -> false); // BackTask
    }

    /** Runs the host until done or ms have passed. */
    void settle(long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        // The condition is tested before each round, so one already true returns at once and a
        // false one runs until the deadline.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowActivity shadow = shadowOf(activity);
            // Any activity started for a result is answered with RESULT_OK, as if the user had
            // accepted.
            ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
            if (asked != null) {
                shadow.receiveResult(asked.intent, Activity.RESULT_OK, null);
            }
            // Robolectric does not run started services itself, so each start carrying a profile
            // UUID is passed to onStartCommand by hand and kept in started.
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
                if (start.hasExtra("app.openconnect.UUID")) { // binds are recorded here too
                    service.onStartCommand(start, 0, 1);
                    started = start;
                }
            }
            // Runs what is queued on the main looper, including the update runnables the service
            // posts.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short pause lets the service's socket thread make progress between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void press(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Taps go to a showing dialog first, otherwise to the activity's window.
        View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        if (name.equals("back")) {
            activity.onBackPressed();
        } else if (name.matches("\\d")) {
            RecyclerView list = window.findViewById(R.id.rv);
            list.findViewHolderForAdapterPosition(Integer.parseInt(name)).itemView.performClick();
        } else if (!name.equals("wait")) {
            // Other names are view id names, looked up as resources of the app, such as play for
            // R.id.play.
            window.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName())).performClick();
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String texts() {
        // Output reads as "screen: [a] [b]", then optional dialog and toast lines.
        StringBuilder out = new StringBuilder("screen:");
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out.append("\ndialog:"));
        }
        return out.append("\ntoast: ").append(ShadowToast.getTextOfLatestToast()).toString();
    }

    private void collect(View view, StringBuilder out) {
        // Hidden views are left out, so only visible texts are listed.
        if (view instanceof TextView && view.isShown()) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @After
    public void stop() {
        if (service != null) {
            // Closing the session ends its socket thread, so it does not outlive the test.
            service.stopVPN();
        }
    }

    @Test
    public void start() throws Exception {
        open();
        System.out.println(texts());
        // The press property lists names separated by commas; empty entries, as in the default "",
        // are skipped.
        for (String name : System.getProperty("press", "").split(",")) {
            if (!name.isEmpty()) {
                press(name);
                settle(name.equals("wait") ? 2500 : 1000, () -> false);
                System.out.println("after " + name + ": " + texts());
            }
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream file = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }
}
