/*
 * Turns each incoming Firebase Cloud Messaging push into system notifications and passes refreshed
 * tokens to MainActivity. Entries in the data map take priority, and the notification payload only
 * fills an empty title or body. The "kind" entry chooses between a call alert on
 * WsService.CHAN_CALL and an ordinary alert on WsService.CHAN_NOTIF. Progress is reported through
 * MainActivity.reportNotificationStatus as "received" and then "shown" or "failed". The channels
 * are created here with the same ids and settings as in WsService, so whichever component runs
 * first sets them up.
 */
package com.obvaria.tetekelly;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class TeteKellyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Firebase calls this when the registration token changes, and the new token goes straight
        // to MainActivity.registerFcmTokenForCurrentUser.
        MainActivity.registerFcmTokenForCurrentUser(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        showNotification(message);
    }

    /**
     * Any exception is swallowed, so a failure after "received" has been reported sends no further
     * status.
     */
    private void showNotification(RemoteMessage message) {
        try {
            ensureChannels();
            Map<String, String> data = message.getData();
            RemoteMessage.Notification notification = message.getNotification();
            // A missing "kind" becomes the string "null" through String.valueOf, which matches
            // neither call kind, so the message is shown as an ordinary alert.
            String kind = data == null ? "" : String.valueOf(data.get("kind"));
            boolean isCall = "call".equals(kind) || "promo_call".equals(kind);
            String title = data == null ? null : data.get("title");
            String body = data == null ? null : data.get("body");
            String reportId = data == null ? "" : data.getOrDefault("reportId", "");
            String recipientJid = data == null ? "" : data.getOrDefault("recipientJid", "");
            // This is reported before the permission check, so a message can be logged as received
            // without ever being displayed.
            MainActivity.reportNotificationStatus(this, recipientJid, reportId, "received", "fcm", "");
            if (title == null || title.isEmpty()) title = notification == null ? "Tete Kelly" : notification.getTitle() == null ? "Tete Kelly" : notification.getTitle();
            if (body == null || body.isEmpty()) body = notification == null ? "New notification" : notification.getBody() == null ? "New notification" : notification.getBody();

            Intent open = new Intent(this, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (isCall) open.putExtra("fromCall", true); else open.putExtra("openTete", true);
            open.putExtra("reportId", reportId);
            open.putExtra("recipientJid", recipientJid);
            // Calls reuse the fixed id 1011, so a new call replaces the previous call alert. Other
            // alerts get a time-based id whose mask clears the sign bit: low bits 0x80000005
            // become 5, which keeps the id non-negative.
            int notificationId = isCall ? 1011 : (int) (System.currentTimeMillis() & 0x7FFFFFFF);
            // With FLAG_UPDATE_CURRENT, a PendingIntent with the same request code would have its
            // extras overwritten. Hashing the reportId keeps reports apart; without one, calls
            // fall back to 42 and other alerts to 41.
            PendingIntent tap = PendingIntent.getActivity(this, reportId != null && !reportId.isEmpty() ? reportId.hashCode() : (isCall ? 42 : 41), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, isCall ? WsService.CHAN_CALL : WsService.CHAN_NOTIF)
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setContentIntent(tap)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            // Call alerts are ongoing until tapped or removed by the 60000 ms (60 second) timeout.
            // The full-screen intent opens MainActivity with "fromCall".
            if (isCall) builder.setCategory(NotificationCompat.CATEGORY_CALL).setOngoing(true).setTimeoutAfter(60000L).setFullScreenIntent(tap, true);
            // From API 33, posting needs the POST_NOTIFICATIONS runtime permission. Without it the
            // attempt is reported as failed, and no notification is posted, including the call's
            // second notification.
            if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                MainActivity.reportNotificationStatus(this, recipientJid, reportId, "failed", "fcm", "notification_permission_denied");
                return;
            }
            NotificationManagerCompat.from(this).notify(notificationId, builder.build());
            MainActivity.reportNotificationStatus(this, recipientJid, reportId, "shown", "fcm", "");

            // A call also gets an ordinary notification that shows the "text" entry, or the body
            // when "text" is missing or empty, expanded with BigTextStyle.
            if (isCall) {
                String sharedText = data == null ? null : data.get("text");
                String text = sharedText == null || sharedText.isEmpty() ? body : sharedText;
                Intent openTete = new Intent(this, MainActivity.class);
                openTete.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                openTete.putExtra("openTete", true);
                openTete.putExtra("reportId", reportId);
                openTete.putExtra("recipientJid", recipientJid);
                // Adding 1 keeps this request code apart from the call alert's, which is the plain
                // hash of the same reportId. 43 is the fallback when there is no reportId.
                PendingIntent tapTete = PendingIntent.getActivity(this, reportId != null && !reportId.isEmpty() ? reportId.hashCode() + 1 : 43, openTete, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder teteBuilder = new NotificationCompat.Builder(this, WsService.CHAN_NOTIF)
                        .setSmallIcon(R.drawable.ic_notif)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setAutoCancel(true)
                        .setContentIntent(tapTete)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
                NotificationManagerCompat.from(this).notify((int) (System.currentTimeMillis() & 0x7FFFFFFF), teteBuilder.build());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Creating a channel whose id already exists does not change its sound or vibration, so these
     * settings only apply the first time each id is created.
     */
    private void ensureChannels() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(WsService.CHAN_NOTIF, "Messages & Alerts", NotificationManager.IMPORTANCE_HIGH));
        NotificationChannel call = new NotificationChannel(WsService.CHAN_CALL, "Incoming Calls", NotificationManager.IMPORTANCE_HIGH);
        call.setBypassDnd(true);
        try {
            Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            AudioAttributes aa = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            call.setSound(ring, aa);
        } catch (Exception ignored) {
        }
        call.enableVibration(true);
        // The values are milliseconds of alternating off and on time: start at once, vibrate 800,
        // pause 600, vibrate 800, pause 600.
        call.setVibrationPattern(new long[]{0, 800, 600, 800, 600});
        nm.createNotificationChannel(call);
    }
}
