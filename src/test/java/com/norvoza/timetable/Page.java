/*
 * Opens MainActivity through Robolectric with a launcher intent and takes out its WebView and the
 * bridge object registered under MainActivity.BRIDGE. await runs the main looper one task at a
 * time and records each new script that native code evaluates, until one calls the named RX
 * callback. json extracts the object argument from such a reply script.
 */
package com.norvoza.timetable;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The main screen as the launcher opens it, and the scripts native code runs in its page. */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final MainActivity.Bridge bridge;
    final List<String> scripts = new ArrayList<>();
    private String last;

    Page(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView must be the first child of the first child of the content view; another
        // layout breaks this cast.
        webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // Taken from the interfaces the WebView has registered, so tests call the same object the
        // page calls.
        bridge = (MainActivity.Bridge) web().getJavascriptInterface(MainActivity.BRIDGE);
    }

    static Page open() {
        return new Page(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    ShadowWebView web() {
        return shadowOf(webView);
    }

    /** Runs main-looper tasks one at a time, recording each script, until one calls RX.callback. */
    String await(String callback) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000L;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < deadline) {
            // When the looper is idle, it waits 5 ms for other threads to post work; otherwise it
            // runs one task, so each script is seen before the next one replaces it.
            if (looper.isIdle()) Thread.sleep(5);
            else looper.runOneTask();
            String js = web().getLastEvaluatedJavascript();
            // This compares references, so a new String counts as a new script even if its text
            // matches the last one.
            if (js != null && js != last) {
                last = js;
                scripts.add(js);
                if (js.contains("RX." + callback + "(")) return js;
            }
        }
        // The failure lists every script recorded, to show what the page received instead.
        throw new AssertionError("no RX." + callback + " call; scripts: " + scripts);
    }

    /** The JSON argument of a reply script, window.RX&&RX.cb&&RX.cb({...}). */
    static org.json.JSONObject json(String script) throws Exception {
        // Takes the text from just after the last "(" followed by "{" up to the final character;
        // for RX.cb({"ok":true}) it yields {"ok":true}, so the script must end with ")".
        return new org.json.JSONObject(script.substring(script.lastIndexOf("(" + "{") + 1, script.length() - 1));
    }
}
