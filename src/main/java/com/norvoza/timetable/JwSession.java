/*
 * Keeps a remote login session (cookie, account, semester) and its sync bookkeeping in one private
 * SharedPreferences file, and keeps two JSON caches as files in the app's internal files
 * directory. Every getter swallows any failure and returns a neutral default, so reads never
 * throw. The mark methods record sync outcomes: markAttempt stamps a try, and markSynced,
 * markError, markMaintenance and markExpired record the result, while saveLogin and markAlive
 * restore the alive flag and clear the last error. Preference writes go through apply, which
 * queues them asynchronously instead of committing before the call returns.
 */
package com.norvoza.timetable;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

final class JwSession {
    private static final String PREF = "norvoza_jw";
    private static final String KEY_COOKIE = "cookie";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_SEMESTER = "semester";
    private static final String KEY_LAST_SYNC = "last_sync";
    private static final String KEY_LAST_ATTEMPT = "last_attempt";
    private static final String KEY_LAST_ERROR = "last_error";
    private static final String KEY_ALIVE = "alive";
    private static final String KEY_EXPIRED_NOTIFIED = "expired_notified";
    private static final String KEY_AUTO = "auto";
    private static final String CACHE_FILE = "timetable_cache.json";
    private static final String ACADEMIC_FILE = "academic_cache.json";

    private JwSession() {}

    /**
     * Uses the application context so the same preferences file is reached whatever Context the
     * caller passes in.
     */
    private static SharedPreferences pref(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    static String cookie(Context context) {
        try {
            return pref(context).getString(KEY_COOKIE, "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    static String account(Context context) {
        try {
            return pref(context).getString(KEY_ACCOUNT, "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    static String semester(Context context) {
        try {
            return pref(context).getString(KEY_SEMESTER, "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    static long lastSync(Context context) {
        try {
            return pref(context).getLong(KEY_LAST_SYNC, 0L);
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    static long lastAttempt(Context context) {
        try {
            return pref(context).getLong(KEY_LAST_ATTEMPT, 0L);
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    static String lastError(Context context) {
        try {
            return pref(context).getString(KEY_LAST_ERROR, "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Defaults to true when nothing is stored or the read fails, so a fresh install counts as
     * having a live session until markExpired records otherwise.
     */
    static boolean alive(Context context) {
        try {
            return pref(context).getBoolean(KEY_ALIVE, true);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Automatic mode is on by default, including after a failed read.
     */
    static boolean enabled(Context context) {
        try {
            return pref(context).getBoolean(KEY_AUTO, true);
        } catch (Throwable ignored) {
            return true;
        }
    }

    static void setEnabled(Context context, boolean enabled) {
        pref(context).edit().putBoolean(KEY_AUTO, enabled).apply();
    }

    /**
     * Null or blank fields leave the stored value untouched, so a re-login that supplies only a
     * new cookie keeps the previous account and semester; the alive flag and last error are reset
     * in every case.
     */
    static void saveLogin(Context context, String account, String cookie, String semester) {
        SharedPreferences.Editor edit = pref(context).edit();
        if (cookie != null && !cookie.trim().isEmpty()) edit.putString(KEY_COOKIE, cookie.trim());
        if (account != null && !account.trim().isEmpty()) edit.putString(KEY_ACCOUNT, account.trim());
        if (semester != null && !semester.trim().isEmpty()) edit.putString(KEY_SEMESTER, semester.trim());
        edit.putBoolean(KEY_ALIVE, true).putString(KEY_LAST_ERROR, "").apply();
    }

    static void markAttempt(Context context) {
        pref(context).edit().putLong(KEY_LAST_ATTEMPT, System.currentTimeMillis()).apply();
    }

    static void markAlive(Context context) {
        pref(context).edit().putBoolean(KEY_ALIVE, true).putString(KEY_LAST_ERROR, "").apply();
    }

    /**
     * Falls back to a fixed message when message is null, so lastError is never empty after an
     * expiry.
     */
    static void markExpired(Context context, String message) {
        pref(context).edit()
                .putBoolean(KEY_ALIVE, false)
                .putString(KEY_LAST_ERROR, message == null ? "教务会话已过期" : message)
                .apply();
    }

    /**
     * A successful sync also shows the session works, so it sets alive and clears the error
     * together with the timestamp.
     */
    static void markSynced(Context context) {
        pref(context).edit()
                .putLong(KEY_LAST_SYNC, System.currentTimeMillis())
                .putBoolean(KEY_ALIVE, true)
                .putString(KEY_LAST_ERROR, "")
                .apply();
    }

    /**
     * Only the error text changes; alive and the last sync time keep their values.
     */
    static void markError(Context context, String message) {
        pref(context).edit().putString(KEY_LAST_ERROR, message == null ? "同步失败" : message).apply();
    }

    static void markMaintenance(Context context) {
        pref(context).edit().putString(KEY_LAST_ERROR, "教务系统凌晨维护中").apply();
    }

    /**
     * Allows at most one expiry notice per 12 hours (12 × 60 × 60 × 1000 = 43,200,000 ms) and
     * stores the current time whenever it returns true. With nothing stored, notified is 0 and the
     * first call returns true; a call 11 hours later returns false, one 13 hours later returns
     * true and restarts the window.
     */
    static boolean shouldNotifyExpired(Context context) {
        long notified = 0L;
        try {
            notified = pref(context).getLong(KEY_EXPIRED_NOTIFIED, 0L);
        } catch (Throwable ignored) {
        }
        if (System.currentTimeMillis() - notified < 12L * 60L * 60L * 1000L) return false;
        pref(context).edit().putLong(KEY_EXPIRED_NOTIFIED, System.currentTimeMillis()).apply();
        return true;
    }

    /**
     * Both cookie and account must be non-empty; the semester is not required.
     */
    static boolean hasSession(Context context) {
        return !cookie(context).isEmpty() && !account(context).isEmpty();
    }

    static String loadCache(Context context) {
        return readFile(context, CACHE_FILE);
    }

    static void saveCache(Context context, String json) {
        writeFile(context, CACHE_FILE, json);
    }

    static String loadAcademic(Context context) {
        return readFile(context, ACADEMIC_FILE);
    }

    static void saveAcademic(Context context, String json) {
        writeFile(context, ACADEMIC_FILE, json);
    }

    /**
     * Returns an empty string both when the file is missing and when anything fails while reading.
     */
    private static String readFile(Context context, String name) {
        File file = new File(context.getApplicationContext().getFilesDir(), name);
        if (!file.exists()) return "";
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
            return new String(output.toByteArray(), "UTF-8");
        } catch (Throwable ignored) {
            return "";
        } finally {
            try {
                if (input != null) input.close();
            } catch (Throwable ignored) {
            }
        }
    }

    // Writes to a temporary file first, then renames it over the target.
    private static void writeFile(Context context, String name, String json) {
        // Null or empty JSON is ignored, so an empty result never replaces an existing cache.
        if (json == null || json.isEmpty()) return;
        File target = new File(context.getApplicationContext().getFilesDir(), name);
        File tmp = new File(target.getPath() + ".tmp");
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(tmp);
            output.write(json.getBytes("UTF-8"));
            output.flush();
            // Forces the bytes to storage before the rename, so the rename does not publish data
            // still held only in buffers.
            output.getFD().sync();
            output.close();
            // If renameTo fails, the old target is deleted and the rename tried once more; the
            // result of the second attempt is not checked.
            if (!tmp.renameTo(target)) {
                if (target.exists()) target.delete();
                tmp.renameTo(target);
            }
        } catch (Throwable ignored) {
            // On an exception while writing, the partial temporary file is removed and the stream
            // closed, and an earlier target file is left in place.
            try {
                if (tmp.exists()) tmp.delete();
            } finally {
                try {
                    if (output != null) output.close();
                } catch (Throwable ignoredClose) {
                }
            }
        }
    }
}
