/*
 * Keeps one line-based TCP session per started profile and reports its state and byte counts to
 * bound VPNConnectors. onStartCommand drops any earlier session with stopVPN, records a new Socket
 * as current and hands it to a worker thread running talk; talk and setState act only while their
 * socket is still current, so a stopped or replaced session can neither overwrite the state nor
 * leave an error. Each change is posted to the main thread, where every connector is updated; a
 * failure's message waits in error until startActiveDialog shows it.
 */
package app.superfast.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Connects, on its own thread, to the started profile's server on TCP port 443: a hello line with
 * the profile UUID, then a keepalive line every 2 s, each answered by the server. States:
 * 1 connecting, 4 waiting for the answer to the hello, 5 connected, 6 disconnected.
 */
public class OpenVpnService extends VpnService {
    /**
     * Static, so every instance and reader shares one state; 6 until a start.
     */
    public static volatile int mConnectionState = 6;
    /**
     * Reset on each start and raised by the socket thread; volatile makes each new total visible
     * to the main thread.
     */
    volatile long rxBytes, txBytes;
    final List<VPNConnector> connectors = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IBinder binder = new LocalBinder();
    private Socket socket;
    private String error;
    private AlertDialog errorDialog;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind with VpnService's own action gets the platform binder; any other bind, as from
        // VPNConnector, gets LocalBinder.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final ProfileManager.Profile profile = ProfileManager.get(intent.getStringExtra("app.openconnect.UUID"));
        if (profile != null) {
            // Closes any earlier session first; its thread then sees a different socket and quits
            // without reporting an error.
            stopVPN();
            final Socket connection = new Socket();
            synchronized (this) {
                // The new socket becomes current before setState, whose guard would otherwise
                // ignore state 1.
                socket = connection;
                error = null;
                rxBytes = 0;
                txBytes = 0;
            }
            setState(connection, 1);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    talk(connection, profile);
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    private void talk(Socket connection, ProfileManager.Profile profile) {
        try {
            // connect waits at most 10 s; a refused or timed-out connect throws and ends in the
            // catch below.
            connection.connect(new InetSocketAddress(profile.server, 443), 10000);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = connection.getOutputStream();
            String line = "HELLO " + profile.getUUID();
            setState(connection, 4);
            while (true) {
                byte[] sent = (line + "\n").getBytes(StandardCharsets.UTF_8);
                out.write(sent);
                txBytes += sent.length;
                String answer = in.readLine();
                if (answer == null) {
                    throw new IOException("The server closed the connection");
                }
                // readLine strips the newline, so 1 is added back: the answer "OK HELLO <uuid>" is
                // 45 bytes and counts 46.
                rxBytes += answer.getBytes(StandardCharsets.UTF_8).length + 1;
                setState(connection, 5);
                // Closing the socket during the sleep makes the next write throw, which is how
                // stopVPN ends this loop.
                Thread.sleep(2000);
                line = "KEEPALIVE";
            }
        } catch (Exception e) {
            synchronized (this) {
                // A session stopped or replaced meanwhile fails when its socket is closed; it must
                // not set an error or stop the newer session.
                if (connection != socket) {
                    return;
                }
                error = "Could not connect to " + profile.server + ": " + e.getMessage();
                stopVPN();
            }
        }
    }

    /** Sets the state if the connection is still the current one, then updates the connectors. */
    private void setState(Socket connection, int state) {
        synchronized (this) {
            if (connection != socket) {
                return;
            }
            mConnectionState = state;
        }
        update();
    }

    private void update() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Iterates a copy, so a connector may unbind, leaving the list, while being
                // called.
                for (VPNConnector connector : new ArrayList<>(connectors)) {
                    connector.update();
                }
            }
        });
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public void stopVPN() {
        Socket connection;
        synchronized (this) {
            connection = socket;
            socket = null;
            mConnectionState = 6;
        }
        if (connection != null) {
            try {
                // Closing unblocks the socket thread's connect or readLine with an exception.
                connection.close();
            } catch (IOException ignored) {
            }
        }
        update();
    }

    @Override
    public void onDestroy() {
        stopVPN();
        super.onDestroy();
    }

    /** Shows the last failure's message once, in a dialog on the activity. */
    public synchronized void startActiveDialog(Activity activity) {
        if (error != null) {
            errorDialog = new AlertDialog.Builder(activity).setTitle("Connection failed")
                    .setMessage(error).setPositiveButton(android.R.string.ok, null).show();
            // Clearing error here is what makes each failure's dialog appear only once;
            // errorDialog is kept for stopActiveDialog.
            error = null;
        }
    }

    public synchronized void stopActiveDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = 0;
        double value = bytes;
        // Divides until under one unit, counting divisions in exp: 1536 with unit 1024 stops at
        // 1.5 with exp 1, and charAt(exp - 1) gives K, then "i" for "1.5 KiB".
        for (; value >= unit; exp++) {
            value /= unit;
        }
        return String.format(Locale.US, "%.1f %c%sB", value, (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1), si ? "" : "i");
    }
}
