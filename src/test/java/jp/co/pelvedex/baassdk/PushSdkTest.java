/*
 * Robolectric tests that drive the push SDK end to end. A push enters as a GCM RECEIVE broadcast,
 * the manifest's receiver starts a service, and receivePush and runPushService then run that
 * service by hand. Assertions read the posted notifications, the SDK's retry database through
 * queuedState, and, in server-bound tests, what the local BaaS server recorded. setUp clears the
 * SDK's static singletons so each test starts unregistered. initAgainstServer points the SDK at a
 * freshly started server through a system property and blocks until registration has stored a
 * client id and token, and tearDown undoes all of this.
 */
package jp.co.pelvedex.baassdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelvedex.android.mediaexplorer.CustomPushIntentService;
import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.Util.MediaExplorer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.BaasServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class PushSdkTest {

    /**
     * Passed to init and stored whole under pref_sdk_id; the server's setLandmarks uses only the
     * part before the first dot as the landmark folder name.
     */
    private static final String SDK_ID = "ABCDEFGHIJ.NAA.0123456789abcdef0123456789abcdef0123";

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager nm;
    /**
     * Set only by initAgainstServer, so it stays null in tests that never contact a server, which
     * is why tearDown checks it.
     */
    private BaasServerStandIn server;

    @Before
    public void setUp() throws Exception {
        // The SDK keeps its manager and controllers in statics; start each test from none.
        for (String name : new String[] {"mInstanse", "mContext", "mApi", "mGcm", "mLand", "mPrefs", "mRetry"}) {
            // Each name must be a declared field of NswBaaSManager, or getDeclaredField throws and
            // every test fails in setUp; the fields are static, so set(null, null) needs no
            // instance.
            Field f = NswBaaSManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // RetryController holds its own static instance apart from the manager's mRetry field, so
        // it has to be cleared as well.
        RetryController.mInstanse = null;
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // The retry controller left by a test stays reachable through its static, so it is stopped
        // here before setUp of the next test drops the reference.
        if (RetryController.mInstanse != null) {
            RetryController.mInstanse.stopRetry();
        }
        if (server != null) {
            server.stop();
        }
        // Without this, a later test that starts no server would still have the SDK send to this
        // stopped server's URL.
        System.clearProperty(UtilHttpConnect.SERVER_PROPERTY);
    }

    /** GCM delivers a push: broadcast to the manifest's receiver, then run the service it starts. */
    private void receivePush(String... extras) {
        // setPackage limits delivery to this app's receivers; extras come as key/value pairs, e.g.
        // ("nb_mid", "NBM0001") becomes extra nb_mid=NBM0001, and an odd count throws at the last
        // key.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            gcm.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(gcm);
        // Broadcasts are delivered through the main looper; idling it runs the receiver, which
        // records the service start that runPushService then takes.
        shadowOf(Looper.getMainLooper()).idle();
        runPushService();
    }

    /** Runs the push service a PUSH intent started. */
    private void runPushService() {
        // getNextStartedService removes the intent from Robolectric's record, so each call
        // consumes exactly one start; null means the receiver started nothing.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no push service started", started);
        // Resolving through the package manager proves the manifest routes the intent to the app's
        // subclass, not merely that some service was asked for.
        ResolveInfo target = app.getPackageManager().resolveService(started, 0);
        assertEquals(CustomPushIntentService.class.getName(), target.serviceInfo.name);
        // create() runs only onCreate; onHandleIntent is then called on the test thread, so
        // whatever it does synchronously is finished when this method returns.
        PushIntentService service = Robolectric.buildService(CustomPushIntentService.class, started).create().get();
        service.onHandleIntent(started);
    }

    /** States queued for sending (ntflog) for a message, read from the SDK's retry database. */
    private boolean queuedState(String mid, int state) {
        // Matches on substrings of the stored JSON, so it depends on its exact form: the trailing
        // comma makes state 2 match "state":2, but not "state":21, and a state written as the last
        // property would never match.
        for (ModelRetryInfo info : new RetryInfoDao(app).selectAll()) {
            if (info.command_id.equals("ntflog") && info.request_json.contains("\"pub_message_id\":\"" + mid + "\"")
                    && info.request_json.contains("\"state\":" + state + ",")) {
                return true;
            }
        }
        return false;
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // A 20-second deadline polled every 50 ms, used where the SDK works on its own threads and
        // a fixed sleep would be unreliable.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private NswBaaSManager initAgainstServer() throws Exception {
        server = new BaasServerStandIn();
        server.start();
        // Must be set before getInstanse and init so that the SDK's first requests, registration
        // included, already go to this server.
        System.setProperty(UtilHttpConnect.SERVER_PROPERTY, server.baseUrl());
        NswBaaSManager manager = NswBaaSManager.getInstanse(app);
        manager.init("123456789012", SDK_ID);
        PrefsController prefs = manager.getPrefsController();
        // Registration runs asynchronously; all three must hold: a client id issued by the server,
        // the token, and the sent flag "1".
        waitFor("client id and token", () -> !prefs.getString("pref_client_app_id", "").isEmpty()
                && "1".equals(prefs.getString("pref_registration_id_sended", ""))
                && !prefs.getString("pref_registration_id", "").isEmpty());
        return manager;
    }

    @Test
    public void pushPostsOneNotificationAndTheSameIdAgainNone() {
        receivePush("nb_mid", "NBM0001", "nb_title", "Weekend sale", "nb_msg", "All albums half price");

        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Weekend sale", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("All albums half price", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MediaExplorer.getNotificationChannelId(app), n.getChannelId());

        // The same nb_mid arrives again; the SDK must neither post a second notification nor raise
        // the received count above 1.
        receivePush("nb_mid", "NBM0001", "nb_title", "Weekend sale", "nb_msg", "All albums half price");
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals(1, NswBaaSManager.getInstanse(app).getReceivedCount("NBM0001"));
    }

    @Test
    public void ignoredPushPostsNoneButIsCountedAndMarkedDone() {
        // With "ignore" set the service still handles the push and counts it, but posts nothing.
        receivePush("nb_mid", "NBM0002", "nb_title", "Hidden", "nb_msg", "Not shown", "ignore", "true");

        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertEquals(1, NswBaaSManager.getInstanse(app).getReceivedCount("NBM0002"));
        // no ids yet, so the "done" status waits in the retry queue
        assertTrue(queuedState("NBM0002", 3));
    }

    @Test
    public void openingTheNotificationShowsTheDialogAndRecordsOpened() {
        receivePush("nb_mid", "NBM0003", "nb_title", "New feature", "nb_msg", "Try the equalizer",
                "nb_url", "https://example.com/eq");
        Notification n = shadowOf(nm).getAllNotifications().get(0);

        // The saved intent is the one wrapped in the notification's PendingIntent, so launching
        // NotifyActivity with it reproduces a tap on the notification.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        Robolectric.buildActivity(NotifyActivity.class, open).setup();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New feature", ((TextView) dialog.findViewById(R.id.notify_dialog_title)).getText().toString());
        assertEquals("Try the equalizer", ((TextView) dialog.findViewById(R.id.notify_dialog_text)).getText().toString());
        assertEquals("https://example.com/eq", ((TextView) dialog.findViewById(R.id.notify_dialog_url)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.notify_dialog_start).getVisibility());
        // Opening also removes the notification from the shade.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // Opening queues state 2, the value NBSDK_MESSAGE_STATE_OPEN produces in the server-down
        // test, and must not also queue state 3, which an ignored push gets.
        assertTrue(queuedState("NBM0003", 2));
        assertFalse(queuedState("NBM0003", 3));
    }

    @Test
    public void initRegistersWithTheServerAndStoresClientIdAndToken() throws Exception {
        NswBaaSManager manager = initAgainstServer();
        PrefsController prefs = manager.getPrefsController();

        String token = prefs.getString("pref_registration_id", "");
        // clientOfToken maps the stored token back to the client id the server issued for it, so
        // equality proves that addpush sent this very token under this client id.
        assertEquals(server.clientOfToken(token), prefs.getString("pref_client_app_id", ""));
        assertEquals(SDK_ID, prefs.getString("pref_sdk_id", ""));
    }

    @Test
    public void statusUpdateWhileServerDownIsDeliveredOnceItIsUp() throws Exception {
        NswBaaSManager manager = initAgainstServer();
        // The next send now fails with a connection error; the server keeps its port, so the later
        // start() listens at the URL the SDK already holds.
        server.stop();
        // (this also creates the retry database here, before the SDK's sending thread opens it)
        assertFalse(queuedState("NBM0004", 2));

        // The send runs on the SDK's own thread, so the test polls the retry database for the
        // failed item instead of checking it right away.
        manager.sendMessageStatusUpdate("NBM0004", NswBaaSManager.NBSDK_MESSAGE_STATE_OPEN);
        waitFor("the failed send to be queued", () -> queuedState("NBM0004", 2));
        assertTrue(server.loggedStates("NBM0004").isEmpty());

        server.start();
        // The test relies on resume to send the queued item again now that the server is up.
        manager.resume();
        waitFor("the retry to reach the server", () -> !server.loggedStates("NBM0004").isEmpty());
        // The half second lets any duplicate resend arrive before the test asserts that exactly
        // one state 2 was logged.
        Thread.sleep(500);
        assertEquals(Collections.singletonList(2), server.loggedStates("NBM0004"));
    }

    @Test
    public void pushPostsOnAChannelWithTheSetSoundAndVibration() throws Exception {
        NswBaaSManager manager = initAgainstServer();
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        manager.setNotificationSoundUri(sound);
        manager.setNotificationVibratePattern(new long[] {0, 300, 200, 300});
        receivePush("nb_mid", "NBM0005", "nb_title", "Chime", "nb_msg", "With sound");

        // Sound and vibration are read from the channel the notification was posted on, not from
        // the notification itself.
        NotificationChannel channel = nm.getNotificationChannel(shadowOf(nm).getAllNotifications().get(0).getChannelId());
        assertEquals(sound, channel.getSound());
        assertArrayEquals(new long[] {0, 300, 200, 300}, channel.getVibrationPattern());
    }

    @Test
    public void enteringALandmarkShowsItsMessageOnce() throws Exception {
        NswBaaSManager manager = initAgainstServer();
        // The simulated position 35.6812, 139.7671 is about 25 m from LM1's centre, well inside
        // its rad of 300; LM2 lies tens of kilometres away.
        server.setLandmarks(SDK_ID, "2024/05/01 10:00:00", "[{id:'LM1',name:'Station',lat:35.681,lon:139.767,rad:300},"
                + "{id:'LM2',name:'Harbour',lat:35.45,lon:139.64,rad:300}]");
        server.addLandmarkMessage("LM1", "{nb_mid:'NBM0006',nb_title:'At the station',nb_msg:'Music for the ride'}");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.6812);
        here.setLongitude(139.7671);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        // the alarm init armed starts the location service; the fence it adds starts the geofence service
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        // Each getNextStartedService consumes one start, so the location service's intent must be
        // taken before the geofence service's.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(LocationIntentService.class, started).create().get().onHandleIntent(started);
        started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GeofenceIntentService.class, started).create().get().onHandleIntent(started);
        runPushService();

        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Only LM1 was entered and only LM1 has a message, so exactly one notification is
        // expected.
        assertEquals(1, posted.size());
        assertEquals("At the station", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        AtomicReference<HashSet<Landmark>> landmarks = new AtomicReference<>();
        // The callback fires on another thread, hence the AtomicReference and the wait; both
        // landmarks come back even though only one was entered.
        manager.getLandmarks(landmarks::set);
        waitFor("landmarks", () -> landmarks.get() != null);
        assertEquals(2, landmarks.get().size());
    }

    @Test
    public void landmarkFencesStayWhenTheLocationIsLostBeforeTheNextRun() throws Exception {
        initAgainstServer();
        server.setLandmarks(SDK_ID, "2024/05/01 10:00:00", "[{id:'LM1',name:'Station',lat:35.681,lon:139.767,rad:300}]");
        server.addLandmarkMessage("LM1", "{nb_mid:'NBM0007',nb_title:'At the station',nb_msg:'Music for the ride'}");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // 35.5, 139.5 is roughly 30 km from LM1, so the first run sets up fences without being
        // inside any of them.
        here.setLatitude(35.5);
        here.setLongitude(139.5);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(here);
        Intent start = new Intent(app, LocationIntentService.class);
        Robolectric.buildService(LocationIntentService.class, start).create().get().onHandleIntent(start);
        for (String provider : lm.getAllProviders()) {
            // Clearing every provider's last location makes the second run find no location at
            // all.
            shadowOf(lm).setLastKnownLocation(provider, null);
        }
        Robolectric.buildService(LocationIntentService.class, start).create().get().onHandleIntent(start);

        // the device then enters the station's fence
        Intent entered = new Intent(app, GeofenceIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", 1)
                .putExtra("com.google.android.location.intent.extra.geofence_list", new String[] {"LM1"});
        // Transition 1 is Play services' geofence enter value; the service must still know LM1's
        // message after the run without a location.
        Robolectric.buildService(GeofenceIntentService.class, entered).create().get().onHandleIntent(entered);
        runPushService();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void landmarksAreFetchedAgainAfterTheirFileCouldNotBeSaved() throws Exception {
        NswBaaSManager manager = initAgainstServer();
        server.setLandmarks(SDK_ID, "2024/05/01 10:00:00", "[{id:'LM1',name:'Station',lat:35.681,lon:139.767,rad:300}]");
        File file = new File(app.getDir("nbsdk", Context.MODE_PRIVATE), "lm");
        // The directory stands where the landmark file is written, so writing that file fails.
        assertTrue(file.mkdir()); // a folder where the file goes: saving it fails

        AtomicReference<HashSet<Landmark>> landmarks = new AtomicReference<>();
        manager.getLandmarks(landmarks::set);
        waitFor("landmarks", () -> landmarks.get() != null);
        // Removing the directory lets the second fetch save normally.
        assertTrue(file.delete());
        landmarks.set(null);
        AtomicReference<Boolean> answered = new AtomicReference<>();
        manager.getLandmarks(list -> { landmarks.set(list); answered.set(true); });
        // The wait is on answered rather than on the list, because a null answer would otherwise
        // look like a timeout; the next line then fails clearly on null.
        waitFor("landmarks again", () -> answered.get() != null);
        assertNotNull(landmarks.get());
        // The controller must hold the one landmark fetched again, not an empty list left by the
        // failed save.
        assertEquals(1, manager.getLandmarkController().getLandmarkList().lm.size());
    }
}
