/*
 * Records each download as URL to id and id to destination path, both in HashMaps and in two
 * SharedPreferences files. Lookups try the map first and fall back to preferences. getId and
 * getDestPath copy a hit back into the map, so mappings survive a process restart. Each write and
 * removal updates both stores and commits synchronously. URLs pass through
 * Uri.parse(...).toString() before use as keys, so every path builds keys the same way.
 */
package nl.norrato.downloadmanagerplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EBDTaskIDManager {

    private static final String EBD_TASK_ID_SHARED_PREF   = "ebd_task_id_shared_pref";
    private static final String EBD_DEST_PATH_SHARED_PREF = "ebd_dest_path_shared_pref";

    /**
     * URL to id; getURLById searches it by value for the reverse lookup.
     */
    private HashMap<String, Long> _idMap = new HashMap<>();
    private HashMap<Long, String> _destPathMap = new HashMap<>();

    public void setTaskInfo(long taskId, String requestURL, String destPath) {
        setId(requestURL, taskId);
        setDestPath(taskId, destPath);
    }

    /**
     * The destination path is keyed by id, so the id is resolved from the URL before either entry
     * is removed.
     */
    public void removeTaskInfo(String requestURL) {
        long taskId = getId(requestURL);
        if (taskId != -1) {
            removeId(requestURL);
            removeDestPath(taskId);
        }
    }

    public String getURLById(long taskId) {
        String url = null;
        // Scans the map by value and returns the first URL with that id. The preference fallback
        // runs only when no in-memory entry has the id, and its hit is not cached.
        if (_idMap.containsValue(taskId)) {
            Iterator<Map.Entry<String, Long>> iter = _idMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Long> entry = iter.next();
                long value = entry.getValue();
                if (taskId == value) {
                    url = entry.getKey();
                    break;
                }
            }

        } else {
            // Not in memory, fall back to the stored ids
            url = getURLByIdFromSp(taskId);
        }
        return url;
    }

    public String getDestPathByURL(String url) {
        long taskId = getId(url);
        if (taskId != -1) {
            return getDestPath(taskId);
        }
        return null;
    }

    public long getId(String requestURL) {
        // Returns -1 when the URL is in neither store; callers test against that value.
        String url = (Uri.parse(requestURL)).toString();
        if (_idMap.containsKey(url)) {
            return _idMap.get(url);
        } else {
            long taskId = getIdFromSp(url);
            if (taskId != -1) {
                setId(url, taskId);
            }
            return taskId;
        }
    }

    public String getDestPath(long taskId) {
        if (_destPathMap.containsKey(taskId)) {
            return _destPathMap.get(taskId);
        } else {
            String destPath = getDestPathFromSp(taskId);
            // null means no path is stored, and nothing is cached.
            if (destPath != null) {
                setDestPath(taskId, destPath);
            }
            return destPath;
        }
    }

    private void setId(String requestURL, long taskId) {
        String url = (Uri.parse(requestURL)).toString();
        _idMap.put(url, taskId);
        setIdToSp(url, taskId);
    }

    private void setDestPath(long taskId, String destPath) {
        _destPathMap.put(taskId, destPath);
        setDestPathToSp(taskId, destPath);
    }

    private void removeId(String requestURL) {
        String url = (Uri.parse(requestURL)).toString();
        _idMap.remove(url);
        removeIdFromSp(url);
    }

    private void removeDestPath(long taskId) {
        _destPathMap.remove(taskId);
        removeDestPathFromSp(taskId);
    }



    private SharedPreferences getIdSharedPref() {
        Context appContext = UnityPlayer.currentActivity.getApplicationContext();
        // Private preference file, shared by every instance in the app.
        return appContext.getSharedPreferences(EBD_TASK_ID_SHARED_PREF, Context.MODE_PRIVATE);
    }

    private SharedPreferences getDestPathSharedPref() {
        Context appContext = UnityPlayer.currentActivity.getApplicationContext();
        return appContext.getSharedPreferences(EBD_DEST_PATH_SHARED_PREF, Context.MODE_PRIVATE);
    }

    private String getURLByIdFromSp(long taskId) {
        String url = null;
        SharedPreferences sp = getIdSharedPref();
        Map<String, ?> idMap = sp.getAll();
        for(Map.Entry<String,?> entry : idMap.entrySet()){
            // Values were written with putLong. String.valueOf and parseLong turn each back into a
            // long, and a non-numeric value would throw NumberFormatException.
            long id = Long.parseLong(String.valueOf(entry.getValue()));
            if (taskId == id) {
                url = entry.getKey();
                break;
            }
        }
        return url;
    }

    private long getIdFromSp(String requestURL) {
        String url = (Uri.parse(requestURL)).toString();
        SharedPreferences sp = getIdSharedPref();
        // Default -1 matches the "not found" value that getId's callers check.
        return sp.getLong(url, -1);
    }

    private String getDestPathFromSp(long taskId) {
        // Preference keys are strings, so the id is keyed in decimal; id 42 becomes "42".
        String id = String.valueOf(taskId);
        SharedPreferences sp = getDestPathSharedPref();
        return sp.getString(id, null);
    }

    private void setIdToSp(String requestURL, long taskId) {
        String url = (Uri.parse(requestURL)).toString();
        SharedPreferences.Editor spEditor = getIdSharedPref().edit();
        spEditor.putLong(url, taskId);
        // commit blocks until the value is written, so a restart right after startDL still finds
        // it.
        spEditor.commit();
    }

    private void setDestPathToSp(long taskId, String destPath) {
        String id = String.valueOf(taskId);
        SharedPreferences.Editor spEditor = getDestPathSharedPref().edit();
        spEditor.putString(id, destPath);
        spEditor.commit();
    }

    private void removeIdFromSp(String requestURL) {
        String url = (Uri.parse(requestURL)).toString();
        SharedPreferences.Editor spEditor = getIdSharedPref().edit();
        spEditor.remove(url);
        spEditor.commit();
    }

    private void removeDestPathFromSp(long taskId) {
        String id = String.valueOf(taskId);
        SharedPreferences.Editor spEditor = getDestPathSharedPref().edit();
        spEditor.remove(id);
        spEditor.commit();
    }

}
