/*
 * Checks BackgroundService under Robolectric with a WorkManager whose executor runs on the calling
 * thread, so any work enqueued during a start is already recorded when start returns. Each test
 * starts the service through start. It then reads back the foreground notification from the
 * service's shadow, the "ID" kept in the "MyPrefs" preferences, and the unique works
 * "SignalROneTime" and "PeriodicSignalR" through uniqueWork. setUp must run first, since the
 * service's WorkManager calls need the test instance to exist. The last test covers the
 * process-wide uncaught-exception handler the service installs when it is created.
 */
package com.zennetia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    private BackgroundService start(Intent intent) {
        // Runs onCreate, then one onStartCommand with flags 0 and start id 1, and returns the live
        // service so its shadow can report the foreground notification.
        return Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1).get();
    }

    private WorkSpec uniqueWork(String name) throws Exception {
        // Takes the first WorkInfo under the unique name, which throws if nothing was enqueued
        // under that name.
        WorkInfo info = WorkManagerImpl.getInstance(context).getWorkInfosForUniqueWork(name).get().get(0);
        // WorkInfo exposes neither input data nor constraints, so the full WorkSpec is read from
        // WorkManager's own database by the work's id.
        return WorkManagerImpl.getInstance(context).getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString());
    }

    @Test
    public void startWithIdGoesForegroundStoresIdAndEnqueuesBothWorks() throws Exception {
        BackgroundService service = start(new Intent(context, BackgroundService.class).putExtra("ID", 42));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("notif_channel", notification.getChannelId());
        assertEquals(R.drawable.icon3, notification.getSmallIcon().getResId());
        // The extra is persisted, which lets later starts without an ID reuse 42.
        assertEquals(42, context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getInt("ID", 0));

        // The default of -1 tells a missing key apart from a real 0.
        assertEquals(42, uniqueWork("SignalROneTime").input.getInt("ID", -1));
        WorkSpec periodic = uniqueWork("PeriodicSignalR");
        assertEquals(42, periodic.input.getInt("ID", -1));
        assertTrue(periodic.isPeriodic());
        assertEquals(NetworkType.CONNECTED, periodic.constraints.getRequiredNetworkType());
        assertTrue(periodic.constraints.requiresBatteryNotLow());

        // KEEP: a later ID does not replace the enqueued periodic work.
        start(new Intent(context, BackgroundService.class).putExtra("ID", 7));
        assertEquals(42, uniqueWork("PeriodicSignalR").input.getInt("ID", -1));
    }

    @Test
    public void startWithoutIdReusesStoredIdOrZero() throws Exception {
        start(null);
        // With nothing stored and no extra, the ID falls back to 0.
        assertEquals(0, uniqueWork("SignalROneTime").input.getInt("ID", -1));

        // commit writes synchronously, so the next start already sees 9.
        context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putInt("ID", 9).commit();
        start(new Intent(context, BackgroundService.class));
        assertEquals(9, uniqueWork("SignalROneTime").input.getInt("ID", -1));
    }

    @Test
    public void taskRemovedRestartsInForegroundWithStoredId() {
        BackgroundService service = start(new Intent(context, BackgroundService.class).putExtra("ID", 5));
        // Forgets the service's own first start, so the next started service can only be the
        // restart.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        service.onTaskRemoved(null);

        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), restart.getComponent().getClassName());
        assertEquals(5, restart.getIntExtra("ID", 0));
    }

    @Test
    public void uncaughtThrowableIsLoggedWithThreadNameAndHandedOn() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        // Set before create, so the handler the service installs on creation has this one to hand
        // throwables on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn[0] = throwable);
        Robolectric.buildService(BackgroundService.class).create();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "game-thread");
        thread.start();
        // join returns only after the thread has died, and so after the handlers have run and
        // logged.
        thread.join();

        ShadowLog.LogItem item = ShadowLog.getLogsForTag("GlobalError").get(0);
        assertTrue(item.msg.contains("game-thread"));
        assertEquals("boom", item.throwable.getMessage());
        assertEquals(item.throwable, handedOn[0]);
    }
}
