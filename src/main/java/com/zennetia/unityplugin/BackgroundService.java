/*
 * Runs as a foreground service that keeps one player ID and schedules SignalRWorker through
 * WorkManager. Each start command first posts the ongoing notification. It then takes the ID from
 * the intent extra, or else from the "MyPrefs" store, and passes it as input data to one unique
 * one-time run and one unique hourly run. onTaskRemoved reads the same stored ID back and restarts
 * the service with it. Two private helpers build the notification on separate channels, chosen by
 * API level.
 */
package com.zennetia.unityplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class BackgroundService extends Service {

    private static final String TAG = "BackgroundService";
    /**
     * Last player ID resolved in onStartCommand; 0 when neither the intent nor the preferences
     * hold one.
     */
    int ID = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "🔥 Background Service Created!");
        // The new handler captures whatever default was set before it, so a repeated onCreate
        // wraps the earlier handler rather than replacing it.
        Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Log.i(TAG, "✅ Background Service Started!");

            // Entering the foreground comes before any other work, because a service started with
            // startForegroundService must call startForeground promptly. Both branches use
            // notification ID 100.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundServiceWithNotification();
            } else {
                startForeground(100, createNotification());  // برای Android 7 و پایین‌تر
            }


            SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);

            // An explicit extra wins and is persisted. A null intent, as on a sticky restart,
            // falls back to the saved value: a start with ID 7 saves 7, and a later null-intent
            // restart reuses 7.
            if (intent != null && intent.hasExtra("ID")) {
                ID = intent.getIntExtra("ID", 0);
                prefs.edit().putInt("ID", ID).apply(); // ذخیره آخرین ID معتبر
            } else {
                ID = prefs.getInt("ID", 0); // بازیابی ID از داخل SharedPreferences
            }



            Data inputData = new Data.Builder().putInt("ID", ID).build();


            // 🔹 اجرای یک‌بار
            OneTimeWorkRequest oneTimeRequest = new OneTimeWorkRequest.Builder(SignalRWorker.class)
                    .setInputData(inputData)
                    .build();
            // KEEP leaves an existing pending or running one-time run with this name in place and
            // drops this request, so repeated start commands do not stack runs.
            WorkManager.getInstance(this).enqueueUniqueWork(
                    "SignalROneTime",
                    ExistingWorkPolicy.KEEP,
                    oneTimeRequest
            );

            // 🔹 اجرای دوره‌ای
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build();

            // Runs hourly, only while the network is connected and the battery is not low. KEEP
            // keeps the first scheduled periodic work together with the input data it was
            // scheduled with.
            PeriodicWorkRequest periodicRequest = new PeriodicWorkRequest.Builder(SignalRWorker.class, 1, TimeUnit.HOURS)
                    .setConstraints(constraints)
                    .setInputData(inputData)
                    .build();
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                    "PeriodicSignalR",
                    ExistingPeriodicWorkPolicy.KEEP,
                    periodicRequest
            );

        } catch (Exception e) {
            // Failures are only logged; the service still returns START_STICKY below.
            Log.e(TAG, "⚠️ Service error prevented", e);
        } catch (Throwable t) {
            Log.e(TAG, "🔥 Fatal error prevented in Service", t);
        }
        // START_STICKY has the system recreate the service after it is killed, with a null intent,
        // which the preference fallback above handles.
        return START_STICKY;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "❌ Background Service Stopped!");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Reads the ID saved by onStartCommand so the restart carries it as an extra; this is 0 if
        // none was ever saved.
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        int lastID = prefs.getInt("ID", 0);

        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());

        restartServiceIntent.setPackage(getPackageName());

        restartServiceIntent.putExtra("ID", lastID); // ارسال ID معتبر
        // From API 26 on, startForegroundService is used, and the new instance meets its
        // startForeground requirement at the top of onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(restartServiceIntent);
        } else {
            startService(restartServiceIntent);
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; this is a started service only.
        return null;
    }



    /**
     * Called only below API 26, where the channel block is skipped and the compat builder ignores
     * the channel ID.
     */
    private Notification createNotification() {
        String channelId = "background_service";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "جرعت حقیقت",
                    NotificationManager.IMPORTANCE_LOW
            );

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        return new NotificationCompat.Builder(this, channelId)
                .setContentTitle("جرعت حقیقت")
                .setContentText("سرویس چت و نوتیفیکیشن در حال اجراست.")
                .setSmallIcon(R.drawable.icon3)
                .setPriority(NotificationCompat.PRIORITY_LOW)

                .build();
    }

    /**
     * Creates the low-importance "notif_channel" channel, builds an ongoing notification on it and
     * promotes the service to the foreground under ID 100.
     */
    private void startForegroundServiceWithNotification() {
        String channelId = "notif_channel";
        String channelName = "Service Notifications";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.icon3) // آیکون دلخواه
                .setContentTitle("جرعت حقیقت")
                .setContentText("سرویس چت و نوتیفیکیشن در حال اجراست.")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true)
                .build();

        startForeground(100, notification);
    }

}
