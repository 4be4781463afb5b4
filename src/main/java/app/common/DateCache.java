/*
 * Process-wide cache of dates keyed by string, filled on demand from
 * LastUpdateHelper.findLastUpdate for the given class. get returns a stored date, or on a miss
 * refreshes the key and returns the new value. refresh forces a reload, and remove makes the next
 * get reload. The backing Hashtable synchronises each single call.
 */
package app.common;

import android.annotation.SuppressLint;
import android.content.Context;

import app.records.LastUpdateHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

@SuppressWarnings("ALL")
public class DateCache {
    @SuppressLint("StaticFieldLeak")
    private static DateCache instance;

    private static final Object lock = new Object();
    private Hashtable<String, Date> cache = null;
    public Context context;

    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    private DateCache() {
        cache = new Hashtable<>();
    }

    public static DateCache getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new DateCache();
                }
            }
        }
        return instance;
    }

    public void refresh(String key, Class clazz) {

        put(key, LastUpdateHelper.findLastUpdate(clazz));
    }

    public Date get(String key, Class clazz) {

        if (cache.containsKey(key)) {

            return cache.get(key);
        }

        refresh(key, clazz);

        return cache.get(key);
    }

    public void remove(String key) {

        cache.remove(key);
    }

    /**
     * Hashtable rejects null values, so a null date throws NullPointerException, including one
     * returned by findLastUpdate during refresh.
     */
    public void put(String key, Date date) {
        cache.remove(key);
        cache.put(key, date);

    }
}
