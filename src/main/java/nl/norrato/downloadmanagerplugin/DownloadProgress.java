/*
 * Keeps one daemon Timer that runs a single ProgressUpdateTimerTask every 200 ms. getProgress
 * hands that task the id to poll and reads back the fraction it last stored. The two fields are
 * written on the caller's thread and read on the timer thread.
 */
package nl.norrato.downloadmanagerplugin;

import android.util.Log;

import java.util.Timer;

public class DownloadProgress  {

    private Timer _timer = null;
    private ProgressUpdateTimerTask _updateTimerTask = null;
    private static final long INTERVAL_PERIOD_MSEC = 200;

    public DownloadProgress() {
        _updateTimerTask = new ProgressUpdateTimerTask();
    }

    public float getProgress(long taskId) {

        // Starts the timer first if it was stopped, so asking for progress resumes polling and
        // guarantees the task object exists before its fields are used.
        startUpdateTask();

        if (taskId == -1) {
            // todo : progress with perfect successful? or failed?
            return 0.0f;
        } else if (_updateTimerTask._taskId != taskId){
            // Example: while A is polled at 0.6, a call for B returns 0, and the next tick, within
            // 200 ms, computes B.
            _updateTimerTask._taskId = taskId;
            _updateTimerTask._progress = 0.0f;
        }
        return _updateTimerTask._progress;
    }

    public void startUpdateTask() {
        if (_timer == null) {
            if (_updateTimerTask == null) {
                _updateTimerTask = new ProgressUpdateTimerTask();
            }
            // Daemon, so the timer does not keep the process alive. It first runs with no delay.
            _timer = new Timer(true);
            _timer.schedule(_updateTimerTask, 0, INTERVAL_PERIOD_MSEC);
            Log.d("Easy Bg Downloader", "Start Update");
        }
    }

    public void stopUpdateTask() {
        if (_timer != null) {
            // A cancelled Timer cannot be reused, so the field is cleared and the next start
            // builds a new one.
            _timer.cancel();
            _timer = null;
        }
        if (_updateTimerTask != null) {
            // A TimerTask that has been scheduled cannot be scheduled again, so startUpdateTask
            // must build a new one. This also resets the polled id to -1 and the fraction to 0.
            _updateTimerTask = null;
        }
        Log.d("Easy Bg Downloader", "Stop Update");
    }
}
