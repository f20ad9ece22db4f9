/*
 * Connects to a SignalR hub over WebSockets for one player and turns each "ReceiveNotification"
 * message into a system notification. doWork reads the player ID and, while holding the lock on
 * the static connection map, finds or builds the connection for the hub address plus a userId
 * query. A newly built connection gets its message and close handlers once. If the connection is
 * not connected, background threads retry with an exponential delay, checking the network first.
 * doWork reports success on every path, while the retries go on in threads it does not wait for.
 */
package com.zennetia.unityplugin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.HubConnectionState;
import com.microsoft.signalr.TransportEnum;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SignalRWorker extends Worker {

    private static final String TAG = "SignalRWorker";
    // One connection per address and player, shared by all runs in the process.
    private static final Map<String, HubConnection> hubConnections = new HashMap<>();
    /**
     * The connection this run uses. Reconnect threads, and the onClosed handler registered by the
     * run that built the connection, read it through that run's instance.
     */
    private HubConnection hubConnection = null;
    /**
     * The delay for attempt n is min(60, 2^n) seconds; retrying stops once retryCount exceeds this
     * value.
     */
    final int MAX_RETRIES = 30;

    /**
     * Counts attempts for this worker instance only, so each new run starts again from a 1-second
     * delay.
     */
    int retryCount = 0;

    public SignalRWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {

        try{
            Log.i(TAG, "✅ SignalR Worker Started!");

            Data inputData = getInputData(); // دریافت داده‌های تزریق شده
            // 0 when the input data carries no ID.
            int ID = inputData.getInt("ID", 0);

            // The lock on the static map serializes lookup and insertion across runs in the same
            // process.
            synchronized (hubConnections) {
                startSignalR(ID);
            }
        } catch (Exception e) {
            Log.e(TAG, "⚠️ خطای Worker: " + e.getMessage(), e);
        } catch (Throwable t) {
            Log.e(TAG, "🔥 کرش جلوگیری شد در Worker: " + t.getMessage(), t);
        }


        return ListenableWorker.Result.success();
    }

    private void startSignalR(int userId) {
        // The address is the "HubUrl" preference, or the built-in default, with the player ID
        // appended; ID 42 gives "<hub>?userId=42", so each ID gets its own map entry.
        String hubUrl = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                .getString("HubUrl", "wss://notify.example/Notif/14") + "?userId=" + userId;
        hubConnection = hubConnections.get(hubUrl);
        if (hubConnection == null) {
            // This client allows skipping negotiation only together with the WebSockets transport.
            hubConnection = HubConnectionBuilder.create(hubUrl)
                    .withTransport(TransportEnum.WEBSOCKETS)
                    .shouldSkipNegotiate(true)
                    .build();
            hubConnections.put(hubUrl, hubConnection);
            // A connection that drops after the backoff loop has ended starts it again.
            hubConnection.onClosed(exception -> tryReconnectWithBackoff());

            // Expects a JSON string holding a "Notif" object; messages without it are ignored. A
            // missing field inside it throws JSONException, which is logged and drops that
            // message.
            hubConnection.on("ReceiveNotification", (message) -> {
                Log.i(TAG, "📩 پیام جدید: " + message);
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    if (jsonObject.has("Notif")) {
                        JSONObject obj = jsonObject.getJSONObject("Notif");
                        int profileId = obj.getInt("profileId");
                        String displayName = obj.getString("displayName");
                        String massage = obj.getString("massage");
                        int hami = obj.getInt("hami");

                        // hami is both the notification ID and the PendingIntent request code, so
                        // messages with the same hami replace each other.
                        sendNotification(displayName, massage, hami);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "❌ JSON Parsing Error: " + e.getMessage());
                }
            }, String.class);
        }

        // Also true for a connection reused from the map, so any later run can restart a dropped
        // one.
        if (hubConnection.getConnectionState() != HubConnectionState.CONNECTED) {
            tryReconnectWithBackoff();
        }
    }

    private void tryReconnectWithBackoff() {
        if (retryCount > MAX_RETRIES) return;
        // retryCount 0,1,2,3,4,5 gives delays of 1,2,4,8,16,32 seconds; from 6 on, 2^6 = 64 is
        // capped to 60. Attempts run for counts 0 through 30.
        long delay = (long) Math.min(60, Math.pow(2, retryCount)); // حداکثر 1 دقیقه

        // Each attempt sleeps on its own thread, so doWork returns without waiting for the delay.
        new Thread(() -> {
            try {
                Thread.sleep(delay * 1000L);

                // With no network, the attempt still counts and the next one waits longer.
                if (!isNetworkAvailable()) {
                    Log.i(TAG, "⛔ اینترنت قطع است | تلاش مجدد پس از " + delay + " ثانیه");
                    retryCount++;
                    tryReconnectWithBackoff();
                    return;
                }

                // Only a DISCONNECTED connection is started. start() is not awaited here, so the
                // follow-up check, a longer delay later, resets the count and ends the chain once
                // the state is no longer DISCONNECTED.
                if (hubConnection.getConnectionState() == HubConnectionState.DISCONNECTED) {
                    Log.i(TAG, "♻️ تلاش اتصال به SignalR | delay = " + delay + "s");
                    hubConnection.start();
                    retryCount++;
                    tryReconnectWithBackoff(); // دوباره برای چک بعدی
                } else {
                    retryCount = 0; // ریست بعد از اتصال موفق
                }

            } catch (Exception e) {
                Log.e(TAG, "⚠️ Reconnect thread exception: " + e.getMessage(), e);
            } catch (Throwable t) {
                Log.e(TAG, "🔥 Fatal error prevented in reconnect thread", t);
            }
        }).start();
    }

    /**
     * True only when the active network reports internet capability; with no active network the
     * capabilities are null, giving false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Posts a notification that opens the app's launch activity when tapped, on the "default"
     * channel.
     */
    private void sendNotification(String title, String message, int id) {


        Context applicationContext;

        // Uses the Unity activity's application context when one is held, otherwise the worker's
        // own.
        if (pluginInstance.unityActivity != null) {
            applicationContext = pluginInstance.unityActivity.getApplicationContext();
        } else {
            applicationContext = getApplicationContext();
        }
        Intent launchIntent = applicationContext.getPackageManager().getLaunchIntentForPackage(applicationContext.getPackageName());
        
        // NEW_TASK is required to start an activity from a non-activity context; SINGLE_TOP reuses
        // the activity when it is already on top.
        if (launchIntent != null) {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same request code.
        // FLAG_IMMUTABLE is required from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                applicationContext,
                id,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(applicationContext, "default")
                .setSmallIcon(R.drawable.icon3) // ✅ آیکون مخصوص اندروید
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setTicker("جرعت حقیقت")
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(pendingIntent)
                ;

        NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // On API 26+ the channel must exist before notify or nothing is shown, so it is created on
        // every call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default", "Default Channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Reusing the same id replaces the earlier notification rather than adding one.
        notificationManager.notify(id, notificationBuilder.build());
    }
}
