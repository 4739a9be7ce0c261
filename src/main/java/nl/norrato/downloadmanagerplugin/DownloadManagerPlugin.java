/*
 * Bridges a Unity game object to Android's DownloadManager. Unity calls start, stop, status and
 * progress methods keyed by request URL, and results go back to the named game object through
 * UnitySendMessage. EBDTaskIDManager maps each URL to its DownloadManager id and destination path,
 * DownloadProgress polls byte counts on a timer, and two broadcast receivers catch completion and
 * notification clicks. initEBD starts the poller and registers the receivers, and terminateEBD
 * undoes both; resumeEBD and pauseEBD only start and stop the poller. Completion, whether seen by
 * the broadcast or by getStatus, goes through onComplete, which drops the stored mapping, may post
 * a local notification and sends "url,destPath" to Unity.
 */
package nl.norrato.downloadmanagerplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class DownloadManagerPlugin {

    /**
     * Method names on the Unity game object that UnitySendMessage invokes.
     */
    private static final String ON_COMPLETE_RECEIVER_NAME = "onCompleteDL";
    private static final String ON_CLICK_STATUS_RECEIVER_NAME = "OnClickDownloadStatus";
    /**
     * Target game object for every UnitySendMessage call; set once in the constructor.
     */
    private String _gameObjName = null;
    private boolean _notificationEnabled = true;
    private boolean _cacheEnabled = false;

    DownloadProgress _dProgress = null;
    EBDTaskIDManager _ebdIdManager = null;

    /**
     * Kept so the unset methods can unregister the same instances; null means not registered.
     */
    BroadcastReceiver _completeReceiver = null;
    BroadcastReceiver _statusClickReceiver = null;

    // Unity side statuses.
    private static final int UNITY_STATUS_IN_QUEUE = 0;
    /**
     * Returned for URLs with no stored id, for ids the DownloadManager no longer reports, and for
     * downloads that have succeeded.
     */
    private static final int UNITY_STATUS_NOT_IN_QUEUE = -100;

    // Unity statuses mapped from Android download states.
    private static final int UNITY_STATUS_PENDING = 10;
    private static final int UNITY_STATUS_RUNNING = 20;
    private static final int UNITY_STATUS_PAUSED = 30;
    private static final int UNITY_STATUS_FAILED = 40;


    /**
     * Builds the tracker and the poller, but registers no receiver and starts no timer; initEBD
     * does that.
     */
    public DownloadManagerPlugin(String gameObjName, boolean notificationEnabled, boolean cacheEnabled) {
        _gameObjName = gameObjName;
        _notificationEnabled = notificationEnabled;
        _cacheEnabled = cacheEnabled;

        _dProgress = new DownloadProgress();
        _ebdIdManager = new EBDTaskIDManager();
    }

    /*Public exposed APIs*/
    public void initEBD() {
        startUpdateTask();
        setEventReceiver();
    }

    public void terminateEBD() {
        stopUpdateTask();
        unsetEventReceiver();
    }

    public void resumeEBD() {
        startUpdateTask();
    }

    public void pauseEBD() {
        stopUpdateTask();
    }


    /*Utilities*/
    private static Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    private static Context getContext() {
        // Receivers, preferences and services all go through the application context, so
        // unregistering must use the same context, as the unset methods do.
        return getUnityActivity().getApplicationContext();
    }

    private static DownloadManager getDownloadManager() {
        return (DownloadManager)getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The cursor holds at most the row for this id, and is empty if the DownloadManager does not
     * know it. The caller must close it.
     */
    private static Cursor getDownloadCursor(long taskId) {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(taskId);
        return getDownloadManager().query(q);
    }


    /*Methods for external calls*/
    public void startDL(String requestURL, String destFilePath, String statusTitle) {
        // Both arguments are parsed as URIs, so destFilePath must be a URI string such as a file:
        // URI rather than a bare path.
        DownloadManager dm = getDownloadManager();
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(requestURL));
        req.setDestinationUri(Uri.parse(destFilePath));
        req.setTitle(statusTitle);
        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        // The system notification stays visible while the download runs and after it completes.
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        req.setVisibleInDownloadsUi(false);

        String mimeType = MimeType.getType(requestURL);
        // With no type from MimeType, none is set and the DownloadManager decides.
        if (mimeType != null) {
            req.setMimeType(mimeType);
        }

        // The id is stored in memory and in SharedPreferences, so getStatus and the receivers can
        // still find it after a restart.
        long taskId = dm.enqueue(req);
        _ebdIdManager.setTaskInfo(taskId, requestURL, destFilePath);
    }


    public void stopDL(String requestURL) {
        // An unknown URL (-1) does nothing. remove cancels the download, and the mapping is
        // dropped only after that.
        long taskId = _ebdIdManager.getId(requestURL);
        if (taskId != -1) {
            DownloadManager dm = getDownloadManager();
            dm.remove(taskId);
            _ebdIdManager.removeTaskInfo(requestURL);
        }
    }


    public int getStatus(String requestURL) {
        int unityStatus = UNITY_STATUS_NOT_IN_QUEUE;

        long taskId = _ebdIdManager.getId(requestURL);
        if (taskId == -1) {
            return unityStatus;
        }

        Cursor c = getDownloadCursor(taskId);
        // An empty cursor means the DownloadManager has no row for the id. The mapping is kept and
        // NOT_IN_QUEUE is returned.
        if (!c.moveToFirst()) {
            c.close();
            return unityStatus;
        }

        // Mapping android status to unity status.
        int statusColumnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int androidStatus = c.getInt(statusColumnIndex);
        switch( androidStatus ) {
            case DownloadManager.STATUS_PENDING:
                unityStatus = UNITY_STATUS_PENDING;
                break;
            case DownloadManager.STATUS_RUNNING:
                unityStatus = UNITY_STATUS_RUNNING;
                break;
            case DownloadManager.STATUS_PAUSED:
                unityStatus = UNITY_STATUS_PAUSED;
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                unityStatus = UNITY_STATUS_NOT_IN_QUEUE;
                // Polling can therefore deliver the completion even if the broadcast was missed.
                // onComplete removes the mapping, so after SUCCESSFUL once, the next call finds no
                // id and returns -100.
                onComplete(taskId);
                break;
            case DownloadManager.STATUS_FAILED:
                unityStatus = UNITY_STATUS_FAILED;
                break;
            // Any unmapped status leaves NOT_IN_QUEUE.
            default:
                break;
        }
        c.close();

        return unityStatus;
    }

    /**
     * Only one id is polled at a time. Asking for a different URL retargets the poller and gives 0
     * until the next poll stores its fraction. Unknown URLs give 0.
     */
    public float getProgress(String requestURL) {
        float progress = 0.0f;

        long taskId = _ebdIdManager.getId(requestURL);
        if (taskId != -1) {
            progress = _dProgress.getProgress(taskId);
        }
        return progress;
    }


    /*Event handlers*/
    private void onComplete(long taskId) {
        // Both values must still resolve. Once one path has handled a completion, the mapping is
        // gone, so a later broadcast or getStatus for the same id sends nothing.
        String requestURL = _ebdIdManager.getURLById(taskId);
        String destPath = _ebdIdManager.getDestPath(taskId);
        if (requestURL == null || destPath == null) {
            return;
        }

        _ebdIdManager.removeTaskInfo(requestURL);
        // URL u and path p give the message "u,p".
        String taskInfo = requestURL + "," + destPath;

        // The local notification is attempted before Unity is told.
        presentLocalNotification();
        UnityPlayer.UnitySendMessage(_gameObjName, ON_COMPLETE_RECEIVER_NAME, taskInfo);
    }

    private void onClickStatus(Intent intent) {
        // The click names its downloads in an id array; the first is reported. Defaults to 0 when
        // the extra is absent. An unmatched id gives a null URL, which string concatenation prints
        // as "null".
        long[] taskIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
        long taskId = (taskIds != null && taskIds.length > 0) ? taskIds[0] : 0;
        String requestURL = _ebdIdManager.getURLById(taskId);
        String messageToUnity = "Download task <URL : " + requestURL + "> is clicked.";
        UnityPlayer.UnitySendMessage(_gameObjName, ON_CLICK_STATUS_RECEIVER_NAME, messageToUnity);
    }

    private void onFailed(long taskId) {
        // todo : implement
        Log.i("Easy Bg Downloader", "On Error");
    }


    /*Event receivers*/
    private void setEventReceiver() {
        setCompleteReceiver();
        setStatusClickReceiver();
    }

    private void setCompleteReceiver() {
        _completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    return;
                }

                // A missing extra gives 0, and the query for id 0 normally finds no row.
                long taskId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                Cursor c = getDownloadCursor(taskId);
                // DownloadManager sends this broadcast for failed downloads too; only a SUCCESSFUL
                // status reaches onComplete.
                if (c.moveToFirst()) {
                    int statusColumnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = c.getInt(statusColumnIndex);
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        onComplete(taskId);
                    }
                }
                // Closed whether or not a row was found.
                c.close();
            }
        };
        // The filter already limits delivery to this action; the check in onReceive repeats it.
        getContext().registerReceiver(_completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void setStatusClickReceiver() {
        _statusClickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
                    onClickStatus(intent);
                }
            }
        };
        // Click broadcasts carry the ids of the clicked downloads, which onClickStatus reads.
        getContext().registerReceiver(_statusClickReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    private void unsetEventReceiver() {
        unsetCompleteReceiver();
        unsetStatusClickReceiver();
    }

    /**
     * The field is cleared after unregistering, since unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered. A second terminateEBD
     * therefore does nothing.
     */
    private void unsetCompleteReceiver() {
        if (_completeReceiver != null) {
            getContext().unregisterReceiver(_completeReceiver);
            _completeReceiver = null;
        }
    }

    private void unsetStatusClickReceiver() {
        if (_statusClickReceiver != null) {
            getContext().unregisterReceiver(_statusClickReceiver);
            _statusClickReceiver = null;
        }
    }


    /*Timer task for progress update*/
    private void startUpdateTask() {
        _dProgress.startUpdateTask();
    }

    private void stopUpdateTask() {
        _dProgress.stopUpdateTask();
    }


    /*Presentation*/
    private void presentLocalNotification() {
        // The notification is skipped when the constructor disabled it, and also while the app is
        // in the foreground, where Unity gets the message directly.
        if (!_notificationEnabled) {
            return;
        }

        if (isAppForeground())
            return;

        // todo : replace title and message
        String title = "Title";
        String message = "Message";
        // The activity's own launch intent is reused so that a tap reopens the game. Request code
        // 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent and updates its extras each
        // time.
        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, getUnityActivity().getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager)getUnityActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0, so each completion replaces the previous one.
        notificationManager.notify(0, getNotification(contentIntent, title, message));
    }

    private Notification getNotification(PendingIntent contentIntent, String title, String message) {
        Notification.Builder builder = new Notification.Builder(getContext());
        builder.setContentIntent(contentIntent);
        builder.setTicker("Ticker");

        // Looks up a drawable named "icon" in the app's package; 0 means not found, and the small
        // icon is then left unset.
        int smallIconId = getContext().getResources().getIdentifier("icon", "drawable", getContext().getPackageName());
        if (smallIconId != 0) {
            builder.setSmallIcon(smallIconId);
        }

        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setWhen(System.currentTimeMillis());
        // DEFAULT_ALL enables the default sound, vibration and lights.
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);

        return builder.build();
    }

    // True if this app's process is running with foreground importance.
    private boolean isAppForeground() {
        ActivityManager activityManager = (ActivityManager) getUnityActivity().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();

        // Only a process whose name equals the package name counts, that is, the app's main
        // process.
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : processInfoList) {
           if (appProcessInfo.processName.equals(getContext().getPackageName())
                   && appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
               return true;
           }
        }

        return false;
    }

    /*Test methods*/
    public void callTest() {
        Log.d("Easy Bg Downloader", "Call Test");

        // Toasts must be shown on the UI thread, so the call is posted there from whatever thread
        // Unity used.
        final Activity activity = getUnityActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(activity, "Call Toast", Toast.LENGTH_SHORT);
                toast.show();
            }});
    }

    public static void callStaticTest() {
        Log.d("Easy Bg Downloader", "Call Static Test");

        final Activity activity = getUnityActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(activity, "Call Static test", Toast.LENGTH_SHORT);
                toast.show();
            }});
    }

}
