/*
 * Stand-in for the maker's cloud account service (a sign-in service, not rebuilt here). It keeps
 * the academic session that auto-sync copies to the account in the app's own preferences, and
 * clears it when auto-sync is switched off.
 */
package com.norvoza.timetable;

import android.content.Context;
import android.content.SharedPreferences;

final class NorvozaAccount {
    static final String PREFS = "norvoza_account";
    private final Context context;

    NorvozaAccount(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    void uploadJwSession(String cookie, String semester, String account) {
        prefs().edit().putString("jw_cookie", cookie).putString("jw_semester", semester)
                .putString("jw_account", account).commit();
    }

    void clearJwSession() {
        prefs().edit().clear().commit();
    }
}
