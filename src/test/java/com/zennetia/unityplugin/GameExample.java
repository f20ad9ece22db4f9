/*
 * Drives the whole path end to end and is also a library for SignalRWorkerTest. play prepares the
 * device, starts the hub, starts the service pointed at it, waits for delivery and then returns
 * what the notification manager still shows. device and startGame are kept separate so a test can
 * act on the hub between starts. Order matters: device installs the test WorkManager and
 * pluginInstance before the service starts, and startGame writes HubUrl before it starts the
 * service.
 */
package com.zennetia.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.service.notification.StatusBarNotification;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import hub.StubHub;

/**
 * Plays the game's part, which Unity's C# does in the real app, under Robolectric: the game's
 * activity is the launcher and goes to pluginInstance, the device has internet, the stand-in hub
 * holds the player's messages, and BackgroundService starts with the player's ID. Prints each
 * notification posted as "id | title | text".
 * mvn test -Dtest=GameExample -DplayerId=14 -Dmessages=stubs/messages.txt
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        // Integer.getInteger reads a system property and falls back to 14 when it is absent or not
        // a number.
        int id = Integer.getInteger("playerId", 14);
        // Each line of the file is one message, and a relative path resolves against the working
        // directory.
        List<String> messages = Files.readAllLines(Paths.get(System.getProperty("messages", "stubs/messages.txt")));
        for (StatusBarNotification posted : play(id, messages)) {
            Notification notification = posted.getNotification();
            // A missing title or text prints as "null" through string concatenation.
            System.out.println(posted.getId() + " | " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    static StatusBarNotification[] play(int id, List<String> messages) throws Exception {
        Application app = device();
        StubHub hub = new StubHub(String.valueOf(id), messages);
        try {
            startGame(app, hub.start(), id);
            // The result is ignored: after at most 15 seconds play goes on whether or not the
            // player connected.
            hub.awaitDelivered(15);
            // The hub counts a delivery once it has sent the messages, so this leaves the client
            // time to receive them and post notifications.
            Thread.sleep(1000);
        } finally {
            // Shut down in finally so the port is released even when a step throws.
            hub.stop();
        }
        // The service's own foreground notification is among these, next to those the messages
        // caused.
        return app.getSystemService(NotificationManager.class).getActiveNotifications();
    }

    /** WorkManager, the game's activity as launcher and in pluginInstance, and internet. */
    static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());

        // A bare Activity is registered as the launcher, so a launch-intent lookup for the package
        // resolves to its component.
        Activity game = Robolectric.buildActivity(Activity.class).create().get();
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game.getComponentName());
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game.getComponentName(), launcher);
        pluginInstance.unityActivity = game;

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Gives the active network the internet capability, so code that checks it sees a
        // connected device.
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        return app;
    }

    /** Points HubUrl at the hub and starts BackgroundService with the player's ID. */
    static void startGame(Application app, String hubUrl, int id) {
        // commit writes synchronously, so the address is stored before the service can read it.
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("HubUrl", hubUrl).commit();
        Robolectric.buildService(BackgroundService.class, new Intent(app, BackgroundService.class).putExtra("ID", id))
                .create().startCommand(0, 1);
    }
}
