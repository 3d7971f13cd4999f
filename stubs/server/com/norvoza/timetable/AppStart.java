/*
 * The app's host here: with the stand-in servers of stubs/ running (StubRunner), launches MainActivity in
 * Robolectric as the launcher does, and prints what the screen loaded and each part's status
 * JSON, read through the bridge the page calls. Run: mvn -q test -Dtest=AppStart
 */
package com.norvoza.timetable;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norvoza.stubs.StubRunner;
import com.norvoza.stubs.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(StubRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Stubs.chaoxing();
        System.out.println("stand-ins: academic system " + System.getProperty("norvoza.jw.base")
                + ", Chaoxing tunnel " + System.getProperty("norvoza.chaoxing.tunnel")
                + ", update host " + System.getProperty("norvoza.update.host"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE);
        System.out.println("screen loaded: " + shadowOf(webView).getLastLoadedUrl()
                + " with bridge " + MainActivity.BRIDGE + " (" + bridge.getClass().getName() + ")");
        System.out.println("auto-sync:  " + bridge.autoSyncStatus());
        System.out.println("timetable:  " + (bridge.lessons().isEmpty() ? "(not imported)" : bridge.lessons()));
        System.out.println("archive:    " + (bridge.archive().isEmpty() ? "(not fetched)" : bridge.archive()));
        System.out.println("chaoxing:   " + bridge.chaoxingStatus());
        System.out.println("update:     " + bridge.updateStatus());
        System.out.println("reminders:  " + bridge.reminderStatus());
        System.out.println("widget:     " + bridge.widgetSettings());
    }
}
