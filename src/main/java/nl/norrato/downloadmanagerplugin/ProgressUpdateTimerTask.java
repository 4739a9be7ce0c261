/*
 * Runs on the Timer thread at each tick. It queries the DownloadManager for one id's byte counts
 * and stores the downloaded/total fraction for DownloadProgress to read. An id of -1 means there
 * is nothing to poll.
 */
package nl.norrato.downloadmanagerplugin;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.unity3d.player.UnityPlayer;

import java.util.TimerTask;

// Periodically polls the DownloadManager for the progress of the current task.
class ProgressUpdateTimerTask extends TimerTask {

    /**
     * _taskId is set by DownloadProgress. _progress holds the last computed fraction and is reset
     * to 0 when the id changes.
     */
    public float _progress = 0.0f;
    public long _taskId = -1;
    /**
     * Fetched lazily on the first poll and then reused.
     */
    private  DownloadManager _downloadManager = null;

    public ProgressUpdateTimerTask() {
     _progress = 0.0f;
     _taskId = -1;
    }

    @Override
    public void run() {
        // Reads the id once per tick, so a retarget takes effect on the next tick.
        if (_taskId != -1) {
            updateProgress(_taskId);
        }
    }

    private void updateProgress(long taskId) {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(taskId);
        Cursor c = getCachedDownloadManager().query(q);
        // When no row is found, the previous fraction is kept.
        if (c.moveToFirst()) {
            int totalSizeColumnIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int downloadedSizeColumnIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            long totalSize = c.getLong(totalSizeColumnIndex);
            long downloadedSize = c.getLong(downloadedSizeColumnIndex);
            // Total is -1 until the size is known, and the fraction is left unchanged then. With
            // 512 of 2048 bytes, the stored fraction is 0.25.
            if (totalSize != -1) {
                _progress = (float) downloadedSize / totalSize;
            }
        }
        c.close();
    }

    private DownloadManager getCachedDownloadManager() {
        if (_downloadManager == null) {
            // Uses the application context, like the other classes.
            Context appContext = UnityPlayer.currentActivity.getApplicationContext();
            _downloadManager = (DownloadManager)appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        return _downloadManager;
    }

}
