/*
 * Drives DownloadManagerPlugin the way a Unity game does and checks what it hands the device's
 * download service and what it sends back to Unity. Each test gets a new activity and an empty
 * UnityPlayer.messages in setUp, then starts downloads through the start helper, which reads the
 * enqueued request back by the id the plug-in recorded for the URL. The tests play the service by
 * changing that request's status or sizes. They then read the plug-in's answers from return
 * values, the messages list, posted notifications or toasts. Broadcasts reach receivers only after
 * the main looper is idled.
 */
package nl.norrato.downloadmanagerplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * Each job through DownloadManagerPlugin as a Unity game joins it; the tests play the device's
 * download service through ShadowDownloadManager and read Unity's side from UnityPlayer.messages.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerPluginTest {

    private static final String URL = "https://example.com/files/level1.png";
    private static final String DEST = "file:///sdcard/Download/level1.png";
    /**
     * The message Unity should get for a finished download: receiver name, callback name, then URL
     * and destination joined by a comma, as UnitySendMessage formats it.
     */
    private static final String COMPLETE_MESSAGE = "DownloadReceiver.onCompleteDL: " + URL + "," + DEST;

    private Context context;
    private DownloadManagerPlugin plugin;

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // messages is static and outlives each test, so it is emptied here or the single-message
        // assertions would also see earlier tests' lines.
        UnityPlayer.messages.clear();
        context = UnityPlayer.currentActivity.getApplicationContext();
        // With the second argument true this plug-in posts a notification for a download it finds
        // finished in the background; the silent instance in
        // completionPostsLocalNotificationOnlyInBackground passes false and posts none.
        plugin = new DownloadManagerPlugin("DownloadReceiver", true, false);
    }

    @After
    public void tearDown() {
        plugin.pauseEBD();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Starts url as Unity does and returns the request the download service received. */
    private ShadowDownloadManager.ShadowRequest start(DownloadManagerPlugin plugin, String url) {
        plugin.startDL(url, DEST, "level1.png");
        // Looking the request up by the id the plug-in stored for url checks the request the
        // plug-in tracks, not merely whichever was enqueued last.
        return shadowOf(downloads().getRequest(plugin._ebdIdManager.getId(url)));
    }

    private void broadcast(String action, long id) {
        context.sendBroadcast(new Intent(action).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // sendBroadcast only queues delivery on the main looper; idling it runs the plug-in's
        // receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setProcessImportance(Context context, int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = context.getPackageName();
        info.importance = importance;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Robolectric's ActivityManager then reports only this list, so the app's own process
        // shows exactly the given importance.
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    /** Asks for url's progress until the poller has stored expected, or two seconds have passed. */
    private float pollProgress(String url, float expected) throws InterruptedException {
        float progress = plugin.getProgress(url);
        // 40 tries 50 ms apart make the two-second limit; progress is re-read because the stored
        // value can still be the old one right after the sizes change.
        for (int i = 0; i < 40 && progress != expected; i++) {
            Thread.sleep(50);
            progress = plugin.getProgress(url);
        }
        return progress;
    }

    @Test
    public void startDLEnqueuesRequestWithGuessedMimeType() {
        ShadowDownloadManager.ShadowRequest request = start(plugin, URL);
        assertEquals(Uri.parse(URL), request.getUri());
        assertEquals(Uri.parse(DEST), request.getDestination());
        assertEquals("level1.png", request.getTitle().toString());
        // The type matches what MimeType.getType finds for the .png extension of the URL.
        assertEquals("image/png", request.getMimeType().toString());

        // A last path segment with no extension gives no type, so the request carries null rather
        // than a default.
        assertNull(start(plugin, "https://example.com/download").getMimeType());
    }

    @Test
    public void getStatusMapsStatesAndReportsSuccessOnce() {
        ShadowDownloadManager.ShadowRequest request = start(plugin, URL);
        int[] android = {DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING,
                DownloadManager.STATUS_PAUSED, DownloadManager.STATUS_FAILED};
        // Unity codes paired by index with the Android states above: pending 10, running 20,
        // paused 30, failed 40.
        int[] unity = {10, 20, 30, 40};
        for (int i = 0; i < android.length; i++) {
            request.setStatus(android[i]);
            assertEquals(unity[i], plugin.getStatus(URL));
        }
        // -100 covers a URL the plug-in never started as well as, below, a finished download.
        assertEquals(-100, plugin.getStatus("https://example.com/never-started.zip"));

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(-100, plugin.getStatus(URL));
        // Asked twice after success, the plug-in answers -100 both times but sends the completion
        // message to Unity only once.
        assertEquals(-100, plugin.getStatus(URL));
        assertEquals(Collections.singletonList(COMPLETE_MESSAGE), UnityPlayer.messages);
    }

    @Test
    public void getProgressGivesFractionOfTheAskedDownload() throws InterruptedException {
        ShadowDownloadManager.ShadowRequest request = start(plugin, URL);
        request.setTotalSize(2048);
        request.setBytesSoFar(512);
        // 512 of 2048 bytes gives 512 / 2048 = 0.25.
        assertEquals(0.25f, pollProgress(URL, 0.25f), 0.0001f);

        // 4 GiB total and 3 GiB done lie beyond int range (1L << 30 is 1073741824), so expecting
        // 0.75 checks the fraction is taken from the full long sizes.
        request.setTotalSize(4L << 30);
        request.setBytesSoFar(3L << 30);
        assertEquals(0.75f, pollProgress(URL, 0.75f), 0.0001f);

        String secondURL = "https://example.com/files/level2.png";
        start(plugin, secondURL);
        // A download just started, with no sizes set, reports 0, and so does a URL never started.
        assertEquals(0.0f, plugin.getProgress(secondURL), 0.0f);
        assertEquals(0.0f, plugin.getProgress("https://example.com/never-started.zip"), 0.0f);
    }

    @Test
    public void completionBroadcastReportsSuccessBetweenInitAndTerminate() {
        plugin.initEBD();
        ShadowDownloadManager.ShadowRequest request = start(plugin, URL);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The receiver registered by initEBD handles this broadcast; the getStatus call after it
        // still answers -100, and the final assertion shows it adds no second message.
        broadcast(DownloadManager.ACTION_DOWNLOAD_COMPLETE, request.getId());
        assertEquals(-100, plugin.getStatus(URL));

        ShadowDownloadManager.ShadowRequest failed = start(plugin, "https://example.com/files/broken.png");
        failed.setStatus(DownloadManager.STATUS_FAILED);
        // A failed completion sends nothing to Unity.
        broadcast(DownloadManager.ACTION_DOWNLOAD_COMPLETE, failed.getId());

        plugin.terminateEBD();
        // A second terminateEBD is expected to go through without error; from here on completion
        // broadcasts no longer reach the plug-in, so late.png adds no message.
        plugin.terminateEBD();
        ShadowDownloadManager.ShadowRequest late = start(plugin, "https://example.com/files/late.png");
        late.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcast(DownloadManager.ACTION_DOWNLOAD_COMPLETE, late.getId());
        assertEquals(Collections.singletonList(COMPLETE_MESSAGE), UnityPlayer.messages);
    }

    @Test
    public void completionPostsLocalNotificationOnlyInBackground() {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // In the foreground, a success found by getStatus posts no notification.
        setProcessImportance(context, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        start(plugin, URL).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        plugin.getStatus(URL);
        assertEquals(0, shadowOf(notifications).size());

        setProcessImportance(context, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // Same background state as the last step, but built with false, so a success still posts
        // nothing.
        DownloadManagerPlugin silent = new DownloadManagerPlugin("DownloadReceiver", false, false);
        start(silent, URL).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        silent.getStatus(URL);
        assertEquals(0, shadowOf(notifications).size());

        // Starting URL again in the background gives a new request; its success now posts exactly
        // one notification.
        start(plugin, URL).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        plugin.getStatus(URL);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void notificationClickNamesTheClickedURL() {
        plugin.initEBD();
        // A second download started first shows the click is matched to its URL by id, not taken
        // as the latest or only download.
        start(plugin, "https://example.com/files/other.png");
        ShadowDownloadManager.ShadowRequest request = start(plugin, URL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {request.getId()}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("DownloadReceiver.OnClickDownloadStatus: Download task <URL : " + URL + "> is clicked."),
                UnityPlayer.messages);
        plugin.terminateEBD();
    }

    @Test
    public void stopDLRemovesTheDownload() {
        start(plugin, URL);
        // Stopping a URL the plug-in never started leaves the one enqueued download in place.
        plugin.stopDL("https://example.com/never-started.zip");
        assertEquals(1, downloads().getRequestCount());

        plugin.stopDL(URL);
        assertEquals(0, downloads().getRequestCount());
        // Once removed, the URL answers like one never started.
        assertEquals(-100, plugin.getStatus(URL));
    }

    @Test
    public void restartedPluginFindsStoredDownload() {
        ShadowDownloadManager.ShadowRequest request = start(plugin, URL);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // A new instance with no earlier calls still finds the download the first one started, so
        // the URL-to-id record outlives the instance that made it; the single message comes from
        // this call, as the first instance never asked for the status.
        DownloadManagerPlugin restarted = new DownloadManagerPlugin("DownloadReceiver", false, false);
        assertEquals(-100, restarted.getStatus(URL));
        assertEquals(Collections.singletonList(COMPLETE_MESSAGE), UnityPlayer.messages);
    }

    @Test
    public void callTestsShowToasts() {
        plugin.callTest();
        // Toasts go through the main looper, so it is idled before the latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Call Toast", ShadowToast.getTextOfLatestToast());

        DownloadManagerPlugin.callStaticTest();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Call Static test", ShadowToast.getTextOfLatestToast());
    }
}
