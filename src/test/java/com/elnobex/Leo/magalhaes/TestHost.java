/*
 * Test helpers that stand in for the Android host. They start services that the app asked to
 * start, record local broadcasts, wait on the main looper for conditions, read the track list and
 * info dialogs of the audio screen, and run a local HTTP server. All waiting goes through await,
 * which keeps idling the main looper so that posted work, broadcast delivery and screen updates
 * make progress while the test thread polls.
 */
package com.elnobex.Leo.magalhaes;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: local broadcasts recorded, started services run, a local HTTP server.
 */
final class TestHost {
    private TestHost() {
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked only between polls, so a condition that never holds fails about
        // ten seconds after the first check.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Idling delivers the work posted to the main looper, including local broadcasts,
            // which LocalBroadcastManager dispatches through a main-looper handler. The 5 ms sleep
            // gives background threads time to run between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Starts the next service that the app started, with the intent it recorded.
     */
    static Intent startNextService() {
        // Removes the intent from Robolectric's queue of started services, so every intent is
        // started at most once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        try {
            // The service class comes from the intent's component name. A name that is not a
            // Service subclass throws ClassCastException from asSubclass.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return intent;
    }

    /**
     * Starts the audio screen as the app does and runs the services it starts until it lists the
     * playlist's three tracks.
     */
    static ActivityController<Audio271328> startScreen() throws InterruptedException {
        ActivityController<Audio271328> controller = Robolectric.buildActivity(Audio271328.class).setup();
        final RecyclerView tracks = (RecyclerView) controller.get().findViewById(R.id.tracks);
        await("the track list", () -> {
            // Each poll starts at most one pending service. Services that are started one after
            // another are therefore run on successive polls until the list shows three rows.
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null) {
                startNextService();
            }
            return tracks.getChildCount() == 3;
        });
        return controller;
    }

    static String rowText(Audio271328 screen, int row, int id) {
        RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.tracks);
        return ((TextView) tracks.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Taps the row and returns the text of the info dialog it brings up.
     */
    static String showInfo(Audio271328 screen, int row) throws InterruptedException {
        // The dialog that was showing before the tap is kept, so an earlier dialog is never taken
        // for the new one.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((RecyclerView) screen.findViewById(R.id.tracks)).getChildAt(row).performClick();
        await("the info dialog", () -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a subclass of AlertDialog, so it is excluded to wait past any
            // progress dialog until the info dialog itself is showing.
            return (latest != before) && !(latest instanceof ProgressDialog) && latest.isShowing();
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Records the local broadcasts of these actions.
     */
    static List<Intent> record(String... actions) {
        // The list is copy-on-write, so find can iterate it while the receiver adds intents, and
        // the tests can clear it between requests.
        final List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // LocalBroadcastManager requires every category of an intent to be in the filter, so
        // adding the default category lets intents that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static Intent awaitBroadcast(final List<Intent> received, final String action) throws InterruptedException {
        await(action, () -> find(received, action) != null);
        // Returns the first recorded intent with this action. To wait for a repeat of the same
        // broadcast, a caller must clear the list first.
        return find(received, action);
    }

    static Intent find(List<Intent> received, String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * An HTTP server on an ephemeral port of 127.0.0.1.
     */
    static HttpServer startServer() throws IOException {
        // Port 0 lets the system choose a free port. A backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
