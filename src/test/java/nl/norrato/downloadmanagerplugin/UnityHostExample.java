/*
 * Runs one scripted session against DownloadManagerPlugin and prints each answer. URLs come from
 * the comma-separated urls property, with two defaults. The session starts every URL, puts each
 * download at half its size and asks for status and progress, taps the first one's notification,
 * moves the app to the background and finishes them all. It then starts the first URL again, stops
 * it, shows both test toasts and terminates. request() finds each download in the shadow service
 * by the id the plug-in stored for its URL, so it always follows that URL's most recent start.
 */
package nl.norrato.downloadmanagerplugin;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * Example host: plays the Unity game that loads the plug-in, and the device's download service,
 * which Robolectric's DownloadManager does not run. Asserts nothing; it prints what the plug-in
 * answers. Run: mvn -q test -Dtest=UnityHostExample -Durls=URL1,URL2
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * 1 << 20 is 1048576 bytes; half of it is 524288, so each download should report progress 0.5.
     */
    private static final long TOTAL_SIZE = 1 << 20;

    private Context context;

    @Test
    public void run() throws InterruptedException {
        // split(",") does not trim, so a space after a comma becomes part of the next URL.
        String[] urls = System.getProperty("urls",
                "https://example.com/files/level1.png,https://example.com/files/manual.pdf").split(",");

        // As a Unity game does: its activity, then the plug-in named after the receiving GameObject.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        context = UnityPlayer.currentActivity.getApplicationContext();
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManagerPlugin plugin = new DownloadManagerPlugin("DownloadReceiver", true, false);
        // initEBD comes before any broadcast so that the click and completion intents below reach
        // the plug-in.
        plugin.initEBD();

        for (String url : urls) {
            // The URL's last path segment serves as both the destination file name and the request
            // title.
            String fileName = Uri.parse(url).getLastPathSegment();
            plugin.startDL(url, "file:///sdcard/Download/" + fileName, fileName);
            System.out.println("startDL " + url + ": MIME type " + request(dm, plugin, url).getMimeType());
        }

        // The download service runs each request and has half of it.
        for (String url : urls) {
            ShadowDownloadManager.ShadowRequest request = request(dm, plugin, url);
            request.setStatus(DownloadManager.STATUS_RUNNING);
            request.setTotalSize(TOTAL_SIZE);
            request.setBytesSoFar(TOTAL_SIZE / 2);
            // This first call prompts the progress update; the 500 ms sleep gives the stored value
            // time to change before the printed call reads it.
            plugin.getProgress(url);
            Thread.sleep(500);
            System.out.println("getStatus " + url + ": " + plugin.getStatus(url)
                    + ", getProgress: " + plugin.getProgress(url));
        }
        System.out.println("getStatus of a URL never started: " + plugin.getStatus("https://example.com/never-started.zip"));

        // The user taps the running download's notification.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).putExtra(
                DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {request(dm, plugin, urls[0]).getId()}));
        // Idling delivers the click, which the plug-in reports to Unity naming urls[0].
        shadowOf(Looper.getMainLooper()).idle();

        // The game goes to the background, and the downloads finish.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.processName = context.getPackageName();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Only the app's own process is listed, as cached, which is the state in which a plug-in
        // built with true posted a notification in DownloadManagerPluginTest.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        for (String url : urls) {
            ShadowDownloadManager.ShadowRequest request = request(dm, plugin, url);
            // Bytes reach the full size before the success status, so progress agrees with the
            // finished state.
            request.setBytesSoFar(TOTAL_SIZE);
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            send(DownloadManager.ACTION_DOWNLOAD_COMPLETE, request.getId());
        }
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("local notification posted: " + (shadowOf(notifications).size() > 0));

        // A download started again and stopped.
        plugin.startDL(urls[0], "file:///sdcard/Download/" + Uri.parse(urls[0]).getLastPathSegment(), "again");
        // startDL enqueued a new request under a new id, and request() now finds that one, so this
        // status goes to the restart, not the finished download.
        request(dm, plugin, urls[0]).setStatus(DownloadManager.STATUS_PENDING);
        System.out.println("getStatus " + urls[0] + " started again: " + plugin.getStatus(urls[0])
                + ", downloads in DownloadManager: " + shadowOf(dm).getRequestCount());
        // stopDL removes this URL's current request, so the count printed next is one lower than
        // before.
        plugin.stopDL(urls[0]);
        System.out.println("stopDL " + urls[0] + ": getStatus " + plugin.getStatus(urls[0])
                + ", downloads in DownloadManager: " + shadowOf(dm).getRequestCount());

        plugin.callTest();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("callTest toast: " + ShadowToast.getTextOfLatestToast());
        DownloadManagerPlugin.callStaticTest();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("callStaticTest toast: " + ShadowToast.getTextOfLatestToast());

        // After this, completion broadcasts no longer reach the plug-in.
        plugin.terminateEBD();
    }

    private static ShadowDownloadManager.ShadowRequest request(DownloadManager dm, DownloadManagerPlugin plugin, String url) {
        // The id the plug-in stored for url is the one DownloadManager gave the request, which the
        // shadow service uses to return that request.
        return shadowOf(shadowOf(dm).getRequest(plugin._ebdIdManager.getId(url)));
    }

    private void send(String action, long id) {
        context.sendBroadcast(new Intent(action).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper runs the completion receiver before the next URL is finished.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
