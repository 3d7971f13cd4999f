/*
 * Checks MainActivity as the launcher entry point, back navigation from the Chaoxing sign-in page,
 * and the match between the page's script and the bridge. The last test scans index.html for every
 * NorvozaBridge call. It requires each called name to be a @JavascriptInterface method of
 * MainActivity.Bridge.
 */
package com.norvoza.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.norvoza.stubs.StubRunner;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(StubRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsTheMainScreenWithThePageAndBridge() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The launcher intent is resolved only within this package, and it must resolve to
        // MainActivity.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        assertEquals(MainActivity.class.getName(), launcher.activityInfo.name);

        Page page = Page.open();
        assertEquals("file:///android_asset/index.html", page.web().getLastLoadedUrl());
        assertNotNull(page.bridge);
        assertTrue(MainActivity.isForeground());
        // After pause, isForeground turns false.
        page.controller.pause();
        assertTrue(!MainActivity.isForeground());
    }

    @Test
    public void backFromChaoxingsSignInPageReturnsToTheAppPageAndBackThereLeaves() {
        Page page = Page.open();
        page.bridge.chaoxingLogin();
        shadowOf(Looper.getMainLooper()).idle();
        // The first back press, from the sign-in page, reloads APP_URL and keeps the activity; the
        // second one finishes it.
        page.activity.onBackPressed();
        assertEquals(MainActivity.APP_URL, page.web().getLastLoadedUrl());
        assertFalse(page.activity.isFinishing());
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void everyBridgeMethodThePageCallsIsAJavascriptInterface() throws Exception {
        String html = new String(Files.readAllBytes(Paths.get("src/main/assets/index.html")), "UTF-8");
        // Every occurrence is counted, so a method called in several places is checked once for
        // each call.
        Matcher m = Pattern.compile("NorvozaBridge\\.(\\w+)\\(").matcher(html);
        int calls = 0;
        while (m.find()) {
            calls++;
            Method found = null;
            // Methods are matched by name only; with overloads, the last one found is checked.
            for (Method method : MainActivity.Bridge.class.getMethods()) {
                if (method.getName().equals(m.group(1))) found = method;
            }
            assertNotNull("bridge lacks " + m.group(1), found);
            assertTrue(m.group(1), found.isAnnotationPresent(JavascriptInterface.class));
        }
        // Requiring more than 20 calls keeps the test from passing when the pattern matches
        // nothing.
        assertTrue(calls > 20);
    }
}
