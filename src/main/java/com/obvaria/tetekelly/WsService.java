/*
 * Runs as an unbound service that holds a partial wake lock while it runs and asks to be restarted
 * when killed or when its task is removed. On creation it sets up the notification channels shared
 * with TeteKellyFirebaseMessagingService. On creation and on each start it clears any foreground
 * notification or notification under KEEP_ID. The wake lock is created on the first start command
 * and released only in onDestroy.
 */
package com.obvaria.tetekelly;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class WsService extends Service {
    /**
     * TeteKellyFirebaseMessagingService posts to these same ids, so both classes must use the same
     * values.
     */
    static final String CHAN_CALL = "tk_call2";
    static final String CHAN_NOTIF = "tk_notif";
    /**
     * This id is only cancelled here and is never posted by this class.
     */
    static final int KEEP_ID = 1001;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        createChannels();
        dismissLegacyKeepNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // There is intentionally no permanent/silent foreground notification.
        dismissLegacyKeepNotification();
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tetekelly:wsservice");
            }
            // Wake locks count acquisitions by default. The isHeld check keeps the count at one
            // across repeated start commands, so the single release in onDestroy frees it; with no
            // timeout, it is held until then.
            if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
        } catch (Exception ignored) {
        }
        // After killing the service, the system recreates it and calls this again with a null
        // intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            // The explicit, package-scoped intent restarts this same service. From API 26 a start
            // from the background can throw, and that exception is swallowed here.
            Intent restart = new Intent(getApplicationContext(), WsService.class);
            restart.setPackage(getPackageName());
            startService(restart);
        } catch (Exception ignored) {
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void dismissLegacyKeepNotification() {
        // Each step has its own try, so a failure in one does not skip the other.
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignored) {}
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(KEEP_ID);
        } catch (Exception ignored) {}
    }

    private void createChannels() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHAN_NOTIF, "Messages & Alerts", NotificationManager.IMPORTANCE_HIGH));
        NotificationChannel call = new NotificationChannel(CHAN_CALL, "Incoming Calls", NotificationManager.IMPORTANCE_HIGH);
        call.setBypassDnd(true);
        try {
            Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            AudioAttributes aa = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            call.setSound(ring, aa);
        } catch (Exception ignored) {
        }
        call.enableVibration(true);
        call.setVibrationPattern(new long[]{0, 800, 600, 800, 600});
        nm.createNotificationChannel(call);
    }
}
