package com.obvaria.tetekelly;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Bundle;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static Process server;
    private static String home;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AppServer.java", "" + port).start();
        // The stand-in prints its first line once it listens.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        home = "http://127.0.0.1:" + port + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void pointAppAtServer() {
        app.getSharedPreferences("tetekelly", 0).edit().putString("home_url", home).commit();
    }

    /** Waits until the stand-in lists text under path, and returns the listing. */
    private static String await(String path, String text) throws Exception {
        for (int i = 0; ; i++) {
            String listing = new String(new URL(home + path).openStream().readAllBytes());
            if (listing.contains(text) || i == 100) return listing;
            Thread.sleep(100);
        }
    }

    /** The statuses the server got for reportId, in arrival order, once the last one arrived. */
    private static List<String> statuses(String reportId, String last) throws Exception {
        String report = "\"reportId\":\"" + reportId + "\",\"status\":\"";
        Matcher m = Pattern.compile(Pattern.quote(report) + "(\\w+)").matcher(await("api/notification-status", report + last));
        List<String> found = new ArrayList<>();
        while (m.find()) found.add(m.group(1));
        return found;
    }

    private static void push(String... data) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        Robolectric.setupService(TeteKellyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    private Notification ordinary() {
        for (Notification n : shadowOf(nm).getAllNotifications()) if (WsService.CHAN_NOTIF.equals(n.getChannelId())) return n;
        return null;
    }

    private static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    private static void signIn(String user) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("TeteKelly")).setUser(user);
    }

    @Test
    public void pushShowsNotificationAndReportsIt() throws Exception {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        push("reportId", "r1", "title", "Hi", "gcm.n.e", "1", "gcm.n.title", "Ignored", "gcm.n.body", "From notification");
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Hi", text(ordinary(), Notification.EXTRA_TITLE));
        assertEquals("From notification", text(ordinary(), Notification.EXTRA_TEXT));
        assertEquals(List.of("received", "shown"), statuses("r1", "shown"));
        // Missing ids are handed on and reported empty, not as the text "null".
        assertEquals("", shadowOf(ordinary().contentIntent).getSavedIntent().getStringExtra("recipientJid"));
        push("body", "No ids");
        assertEquals(List.of("received", "shown"), statuses("", "shown"));
    }

    @Test
    public void callPushRingsThenLeavesOrdinaryNotification() throws Exception {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        push("kind", "promo_call", "reportId", "r2", "text", "Call from Ann", "gcm.n.e", "1", "gcm.n.body", "Ann is calling");
        Notification call = shadowOf(nm).getNotification(1011);
        assertEquals(WsService.CHAN_CALL, call.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, call.category);
        assertTrue((call.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(60000L, call.getTimeoutAfter());
        assertNotNull(call.fullScreenIntent);
        assertEquals("Tete Kelly", text(call, Notification.EXTRA_TITLE));
        assertEquals("Ann is calling", text(call, Notification.EXTRA_TEXT));
        assertEquals("Call from Ann", text(ordinary(), Notification.EXTRA_TEXT));
        assertEquals(List.of("received", "shown"), statuses("r2", "shown"));
    }

    @Test
    public void pushWithoutPermissionReportsFailure() throws Exception {
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
        push("reportId", "r3");
        assertEquals(0, shadowOf(nm).size());
        assertEquals(List.of("received", "failed"), statuses("r3", "failed"));
        assertTrue(await("api/notification-status", "").contains("\"reportId\":\"r3\",\"status\":\"failed\",\"via\":\"fcm\",\"error\":\"notification_permission_denied\""));
    }

    @Test
    public void newTokenIsRegisteredForSignedInUser() throws Exception {
        signIn("bob@tk");
        Robolectric.setupService(TeteKellyFirebaseMessagingService.class).onNewToken("token-bob");
        assertTrue(await("api/fcm-token", "\"bob@tk\":\"token-bob\"").contains("\"bob@tk\":\"token-bob\""));
    }

    @Test
    public void tokenWithNobodySignedInIsKeptUntilSignIn() throws Exception {
        Robolectric.setupService(TeteKellyFirebaseMessagingService.class).onNewToken("token-cy");
        signIn("cy@tk");
        String listing = await("api/fcm-token", "\"cy@tk\":\"token-cy\"");
        assertTrue(listing.contains("\"cy@tk\":\"token-cy\""));
        assertFalse(listing.contains("\"\":\"token-cy\""));
    }

    @Test
    public void startShowsHomePageStartsServiceAndAsksPermission() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(home, shadowOf(activity.web).getLastLoadedUrl());
        assertEquals(WsService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void tapOpensPageWithWhatWasTapped() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        push("kind", "call", "reportId", "r6", "recipientJid", "dee@tk");
        // A new launch from the ordinary notification, then the call tapped while on top.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shadowOf(ordinary().contentIntent).getSavedIntent()).setup();
        assertEquals(home + "?openTete=1&reportId=r6&recipientJid=dee%40tk", shadowOf(controller.get().web).getLastLoadedUrl());
        controller.newIntent(shadowOf(shadowOf(nm).getNotification(1011).contentIntent).getSavedIntent());
        assertEquals(home + "?fromCall=1&reportId=r6&recipientJid=dee%40tk", shadowOf(controller.get().web).getLastLoadedUrl());
    }

    @Test
    public void wsServiceKeepsRunningWithWakeLock() {
        nm.notify(WsService.KEEP_ID, new Notification.Builder(app, WsService.CHAN_NOTIF).setSmallIcon(R.drawable.ic_notif).build());
        ServiceController<WsService> controller = Robolectric.buildService(WsService.class).create();
        WsService service = controller.get();
        assertNotNull(nm.getNotificationChannel(WsService.CHAN_NOTIF));
        assertNotNull(nm.getNotificationChannel(WsService.CHAN_CALL));
        assertNull(shadowOf(nm).getNotification(WsService.KEEP_ID));
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("tetekelly:wsservice", shadowOf(lock).getTag());
        service.onTaskRemoved(null);
        assertEquals(WsService.class.getName(), shadowOf(service).getNextStartedService().getComponent().getClassName());
        controller.destroy();
        assertFalse(lock.isHeld());
    }
}
