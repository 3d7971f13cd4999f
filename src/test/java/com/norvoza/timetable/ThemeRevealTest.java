package com.norvoza.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.animation.RenderNodeAnimator;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norvoza.stubs.StubRunner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The theme reveal through the bridge in a started MainActivity, drawn by Robolectric's native graphics. */
@RunWith(StubRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeRevealTest {
    /** Lets the main looper's clock run until the page is sent the given call. */
    private static void until(Page page, String call) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String js = page.web().getLastEvaluatedJavascript();
            if (js != null && js.endsWith(call)) return;
        }
        throw new AssertionError("no " + call + "; last: " + page.web().getLastEvaluatedJavascript());
    }

    /**
     * Robolectric's WebView provider takes no frame (WebView.setFrame goes to it), so the WebView
     * is given the root's size directly, as Chromium's provider would lay it out on a device.
     */
    private static Page open() {
        Page page = Page.open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View root = (View) page.webView.getParent();
        page.webView.setRight(root.getWidth());
        page.webView.setBottom(root.getHeight());
        return page;
    }

    @Test
    public void aRepaintedPageIsRevealedInACircleThenDone() {
        Page page = open();
        ViewGroup root = (ViewGroup) page.webView.getParent();
        page.bridge.themeStart(4, 0.5f, 0.25f, 0.02f);
        until(page, "RX.onNativeThemeCaptureReady(4)");
        // The page's repaint in the other theme, as this WebView draws it.
        page.webView.setBackground(new ColorDrawable(page.activity.getColor(R.color.ink)));
        page.bridge.themePlay(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The old and new frames stand over the WebView, the new one opaque under its circle; no mask.
        assertEquals(3, root.getChildCount());
        assertTrue(root.getChildAt(2) instanceof ImageView);
        assertEquals(1f, root.getChildAt(2).getAlpha(), 0f);
        // Robolectric has no render thread to play a RenderNodeAnimator; the test reports its end
        // the way the render thread does.
        Object reveal = ReflectionHelpers.getField(ReflectionHelpers.getField(page.activity, "themeReveal"), "animator");
        ReflectionHelpers.callStaticMethod(RenderNodeAnimator.class, "callOnFinished",
                ClassParameter.from(RenderNodeAnimator.class, reveal));
        until(page, "RX.onNativeThemeDone(4)");
        assertEquals(1f, page.webView.getAlpha(), 0f);
        assertEquals(1, root.getChildCount());
    }

    /** With no differing new frame, the old one is drawn over the live page with a growing hole. */
    @Test
    public void startCaptureReadyPlayAndDone() {
        Page page = open();
        page.bridge.themeStart(1, 0.5f, 0.25f, 0.02f);
        until(page, "RX.onNativeThemeCaptureReady(1)");
        page.bridge.themePlay(1);
        until(page, "RX.onNativeThemeDone(1)");
        assertEquals(1f, page.webView.getAlpha(), 0f);
        // The snapshot views are gone: the root holds the WebView alone again.
        assertEquals(1, ((ViewGroup) page.webView.getParent()).getChildCount());
    }

    @Test
    public void cancelOfTheActiveTokenFailsWithCancelAndStartAfterDestroyWithApi() {
        Page page = open();
        page.bridge.themeStart(2, 0.1f, 0.9f, 0.02f);
        until(page, "RX.onNativeThemeCaptureReady(2)");
        page.bridge.themeCancel(2);
        until(page, "RX.onNativeThemeFail(2,\"cancel\")");

        page.controller.pause().stop().destroy();
        page.bridge.themeStart(3, 0.5f, 0.5f, 0.02f);
        until(page, "RX.onNativeThemeFail(3,\"api\")");
    }
}
