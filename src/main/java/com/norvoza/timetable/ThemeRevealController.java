/*
 * Runs a circular theme-change reveal over a WebView, driven from page script through start, play
 * and cancel, each carrying a token. start freezes the current page into oldBitmap and shows it in
 * an untouchable PopupWindow over root, then tells the page it may switch theme. play then
 * captures the WebView repeatedly until an image differs from the old one, and animates a circular
 * reveal of that new image over the old. If no differing capture comes, a mask view instead cuts a
 * growing hole in the old image over the live WebView. activeToken, active and capturing gate
 * every posted or asynchronous callback, and each outcome is reported back through host.callJs.
 */
package com.norvoza.timetable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

final class ThemeRevealController {
  private final MainActivity host;
  private final FrameLayout root;
  private final WebView webView;
  private final Handler ui = new Handler(Looper.getMainLooper());

  /**
   * destroyed is permanent once set. capturing is true only while the old frame is being captured.
   * active is true from the moment the overlay is shown until cleanup.
   */
  private boolean destroyed;
  private boolean active;
  private boolean capturing;
  /**
   * Token of the current reveal; callbacks compare against it so that results from a superseded
   * reveal are recycled and dropped.
   */
  private int activeToken;

  /**
   * Reveal centre as fractions of root's width and height, converted to pixels only when the
   * animation starts, so later size changes are picked up.
   */
  private float normX;
  private float normY;
  private float normRadius;

  /**
   * oldBitmap is shared by oldFrame, revealOld and the mask view, and newBitmap by newFrame. Only
   * cleanup recycles them, after the views that draw them are detached.
   */
  private Bitmap oldBitmap;
  private Bitmap newBitmap;
  private PopupWindow overlay;
  private FrameLayout overlayRoot;
  private ImageView oldFrame;
  private ImageView revealOld;
  private ImageView newFrame;
  private ThemeRevealMaskView mask;
  private Animator animator;

  ThemeRevealController(MainActivity host, FrameLayout root, WebView webView) {
    this.host = host;
    this.root = root;
    this.webView = webView;
  }

  /**
   * Any earlier reveal is torn down silently before this one begins. The radius floor of 0.010
   * keeps the requested radius positive.
   */
  void start(int token, float xNorm, float yNorm, float radiusNorm) {
    host.runOnUiThread(() -> {
      if (destroyed) {
        fail(token, "api");
        return;
      }
      cancelInternal(false);
      activeToken = token;
      normX = clamp01(xNorm);
      normY = clamp01(yNorm);
      normRadius = Math.max(0.010f, radiusNorm);
      capturing = true;
      // A true return only means the PixelCopy request was queued; its callback continues the
      // flow. Without PixelCopy, or when it can't be requested, the WebView is drawn to a canvas
      // synchronously.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && captureOldWithPixelCopy(token)) {
        return;
      }
      Bitmap fallback = captureLegacy();
      if (fallback == null) {
        fail(token, "capture-old");
      } else {
        onOldCaptured(token, fallback);
      }
    });
  }

  void play(int token) {
    host.runOnUiThread(() -> {
      // play is valid only after onOldCaptured has set active for this same token; otherwise it is
      // reported as a "state" failure.
      if (!active || token != activeToken) {
        fail(token, "state");
        return;
      }
      // The WebView is made visible and invalidated, then given 80 ms to redraw in the new theme
      // before the first capture attempt.
      webView.setAlpha(1f);
      webView.invalidate();
      ui.postDelayed(() -> attemptNew(token, 0), 80L);
    });
  }

  void cancel(int token) {
    host.runOnUiThread(() -> {
      if (token == activeToken) cancelInternal(true);
    });
  }

  void destroy() {
    host.runOnUiThread(() -> {
      destroyed = true;
      cancelInternal(false);
    });
  }

  /**
   * Copies the WebView's on-screen pixels from the window. A fresh bitmap is allocated for each
   * request and is recycled on every path that doesn't hand it to onOldCaptured.
   */
  private boolean captureOldWithPixelCopy(int token) {
    int width = webView.getWidth();
    int height = webView.getHeight();
    if (width <= 0 || height <= 0 || host.getWindow() == null) return false;
    Bitmap bitmap;
    try {
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    } catch (Throwable t) {
      return false;
    }
    try {
      Rect source = sourceRect(width, height);
      PixelCopy.request(host.getWindow(), source, bitmap, result -> {
        // The copy completes later on ui, so the reveal may have been cancelled or replaced in the
        // meantime.
        if (!capturing || token != activeToken || destroyed) {
          bitmap.recycle();
          return;
        }
        if (result != PixelCopy.SUCCESS || !hasPixels(bitmap)) {
          bitmap.recycle();
          Log.e("RXThemeReveal", "old PixelCopy failed: " + result);
          Bitmap fallback = captureLegacy();
          if (fallback == null) fail(token, "capture-old");
          else onOldCaptured(token, fallback);
          return;
        }
        onOldCaptured(token, bitmap);
      }, ui);
      return true;
    } catch (Throwable t) {
      bitmap.recycle();
      Log.e("RXThemeReveal", "old PixelCopy threw: " + t);
      return false;
    }
  }

  /**
   * Entry point for both capture paths. It moves the reveal from capturing to active and puts the
   * frozen frame on screen above everything in root.
   */
  private void onOldCaptured(int token, Bitmap bitmap) {
    if (!capturing || token != activeToken || destroyed) {
      bitmap.recycle();
      return;
    }
    capturing = false;
    oldBitmap = bitmap;
    oldFrame = frame(oldBitmap);
    int width = root.getWidth();
    int height = root.getHeight();
    if (width <= 0 || height <= 0) {
      fail(token, "size");
      return;
    }
    overlayRoot = new FrameLayout(host);
    overlayRoot.setBackgroundColor(Color.TRANSPARENT);
    overlayRoot.addView(oldFrame, match());
    try {
      // The PopupWindow sits in its own window at root's screen position, so it covers the WebView
      // without changing root's children; it takes no touches or focus.
      overlay = new PopupWindow(overlayRoot, width, height, false);
      overlay.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      overlay.setTouchable(false);
      overlay.setFocusable(false);
      overlay.setOutsideTouchable(false);
      overlay.setClippingEnabled(false);
      overlay.setAnimationStyle(0);
      int[] location = new int[2];
      root.getLocationOnScreen(location);
      overlay.showAtLocation(root, Gravity.NO_GRAVITY, location[0], location[1]);
    } catch (Throwable t) {
      Log.e("RXThemeReveal", "popup show failed: " + t);
      fail(token, "overlay");
      return;
    }
    active = true;
    // The ready notification is posted twice on the overlay's view, deferring it by two
    // main-thread queue passes after the overlay is shown, before the page changes its theme
    // beneath it.
    oldFrame.post(() -> {
      if (!active || token != activeToken) return;
      oldFrame.post(() -> {
        if (!active || token != activeToken) return;
        host.callJs("window.RX&&RX.onNativeThemeCaptureReady&&RX.onNativeThemeCaptureReady(" + token + ")");
      });
    });
  }

  /**
   * Retry schedule, traced: on API 24+, attempts 0 to 3 try a canvas capture and then PixelCopy,
   * and each PixelCopy miss comes back through retryNew as attempt+1 after 80 ms. Attempts 4 and 5
   * retry the canvas capture after 70 ms. At attempt 6 the mask fallback starts. Below API 24,
   * attempts 0 to 5 are canvas-only.
   */
  private void attemptNew(int token, int attempt) {
    if (!active || token != activeToken || destroyed) return;
    Bitmap bitmap = captureLegacy();
    // differs is false when either bitmap is null or tiny, so a capture identical to the old frame
    // at every sampled point counts as not yet redrawn.
    if (bitmap != null && differs(oldBitmap, bitmap)) {
      onNewCaptured(token, bitmap);
      return;
    }
    if (bitmap != null) bitmap.recycle();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && attempt < 4) {
      captureNewWithPixelCopy(token, attempt);
      return;
    }
    if (attempt < 6) {
      ui.postDelayed(() -> attemptNew(token, attempt + 1), 70L);
    } else {
      startMaskFallback(token);
    }
  }

  /**
   * Mirrors captureOldWithPixelCopy, but a copy is accepted only if it also differs from
   * oldBitmap; every other outcome goes to retryNew.
   */
  private void captureNewWithPixelCopy(int token, int attempt) {
    int width = webView.getWidth();
    int height = webView.getHeight();
    if (width <= 0 || height <= 0 || host.getWindow() == null) {
      retryNew(token, attempt);
      return;
    }
    Bitmap bitmap;
    try {
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    } catch (Throwable t) {
      retryNew(token, attempt);
      return;
    }
    try {
    Rect source = sourceRect(width, height);
    PixelCopy.request(host.getWindow(), source, bitmap, result -> {
      if (!active || token != activeToken || destroyed) {
        bitmap.recycle();
        return;
      }
      if (result != PixelCopy.SUCCESS || !hasPixels(bitmap) || !differs(oldBitmap, bitmap)) {
        bitmap.recycle();
        Log.e("RXThemeReveal", "new PixelCopy failed: " + result);
        retryNew(token, attempt);
        return;
      }
      onNewCaptured(token, bitmap);
    }, ui);
    } catch (Throwable t) {
      bitmap.recycle();
      Log.e("RXThemeReveal", "new PixelCopy threw: " + t);
      retryNew(token, attempt);
    }
  }

  private void retryNew(int token, int attempt) {
    if (!active || token != activeToken) return;
    if (attempt >= 5) startMaskFallback(token);
    else ui.postDelayed(() -> attemptNew(token, attempt + 1), 80L);
  }

  /**
   * Builds a stack in root: the WebView, hidden at alpha 0, then revealOld showing the old frame,
   * then newFrame, which starts transparent. The old image stays visible when the overlay is
   * removed.
   */
  private void onNewCaptured(int token, Bitmap bitmap) {
    if (!active || token != activeToken || destroyed) {
      bitmap.recycle();
      return;
    }
    newBitmap = bitmap;
    revealOld = frame(oldBitmap);
    newFrame = frame(newBitmap);
    newFrame.setAlpha(0f);
    root.addView(revealOld, match());
    root.addView(newFrame, match());
    webView.setAlpha(0f);
    // The overlay is dismissed only on a later pass, after revealOld has had a chance to draw, and
    // the reveal starts one pass after that.
    revealOld.post(() -> {
      if (!active || token != activeToken) return;
      dismissOverlay();
      newFrame.post(() -> {
        if (!active || token != activeToken) return;
        startReveal(token);
      });
    });
  }

  /**
   * Releases only the overlay's own views; oldBitmap stays alive because revealOld or the mask
   * view still draws it.
   */
  private void dismissOverlay() {
    PopupWindow current = overlay;
    if (current == null) return;
    try { current.dismiss(); } catch (Throwable ignored) {}
    overlay = null;
    if (oldFrame != null) {
      oldFrame.setImageDrawable(null);
      oldFrame = null;
    }
    if (overlayRoot != null) {
      overlayRoot.removeAllViews();
      overlayRoot = null;
    }
  }

  /**
   * Used when no distinct new image was captured. The live WebView is shown again, and the mask,
   * drawing oldBitmap, covers it until a hole is cut.
   */
  private void startMaskFallback(int token) {
    if (!active || token != activeToken || oldBitmap == null || oldBitmap.isRecycled()) {
      fail(token, "capture-new");
      return;
    }
    try {
      mask = new ThemeRevealMaskView(host, oldBitmap);
      root.addView(mask, match());
      webView.setAlpha(1f);
      mask.post(() -> {
        if (!active || token != activeToken) return;
        dismissOverlay();
        mask.post(() -> {
          if (!active || token != activeToken) return;
          startMaskReveal(token);
        });
      });
    } catch (Throwable t) {
      Log.e("RXThemeReveal", "mask fallback failed: " + t);
      fail(token, "capture-new");
    }
  }

  /**
   * Drives the hole radius from 0 to the end radius over 400 ms. The ended flag ensures finish
   * runs at most once per animator.
   */
  private void startMaskReveal(int token) {
    if (mask == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
      fail(token, "size");
      return;
    }
    float cx = normX * root.getWidth();
    float cy = normY * root.getHeight();
    float max = radiusEnd(cx, cy, root.getWidth(), root.getHeight());
    try {
      animator = ValueAnimator.ofFloat(0f, max);
      animator.setDuration(400L);
      animator.setInterpolator(new PathInterpolator(0.16f, 1f, 0.30f, 1f));
      ((ValueAnimator) animator).addUpdateListener(anim -> {
        ThemeRevealMaskView current = mask;
        if (current == null) return;
        current.setReveal(cx, cy, (Float) anim.getAnimatedValue());
      });
      animator.addListener(new AnimatorListenerAdapter() {
        private boolean ended;
        @Override public void onAnimationEnd(Animator animation) {
          if (ended) return;
          ended = true;
          finish(token, true);
        }
        @Override public void onAnimationCancel(Animator animation) {
          if (ended) return;
          ended = true;
          finish(token, false);
        }
      });
      animator.start();
    } catch (Throwable t) {
      fail(token, "reveal");
    }
  }

  /**
   * Same timing and curve as the mask reveal, but the circle clips newFrame itself, exposing the
   * new image over revealOld.
   */
  private void startReveal(int token) {
    if (newFrame == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
      fail(token, "size");
      return;
    }
    float cx = normX * root.getWidth();
    float cy = normY * root.getHeight();
    float max = radiusEnd(cx, cy, root.getWidth(), root.getHeight());
    try {
      animator = ViewAnimationUtils.createCircularReveal(newFrame, (int) cx, (int) cy, 0f, max);
      animator.setDuration(400L);
      animator.setInterpolator(new PathInterpolator(0.16f, 1f, 0.30f, 1f));
      animator.addListener(new AnimatorListenerAdapter() {
        private boolean ended;
        @Override public void onAnimationEnd(Animator animation) {
          if (ended) return;
          ended = true;
          finish(token, true);
        }
        @Override public void onAnimationCancel(Animator animation) {
          if (ended) return;
          ended = true;
          finish(token, false);
        }
      });
      animator.start();
      // newFrame turns opaque as the reveal starts, in the same UI turn, so its first drawn frame
      // is already clipped to the circle.
      newFrame.setAlpha(1f);
    } catch (Throwable t) {
      fail(token, "reveal");
    }
  }

  /**
   * done is false only when the animator reports a cancel, which is then sent to the page as a
   * "cancel" failure.
   */
  private void finish(int token, boolean done) {
    if (!active || token != activeToken) return;
    cleanup();
    if (done) host.callJs("window.RX&&RX.onNativeThemeDone&&RX.onNativeThemeDone(" + token + ")");
    else host.callJs("window.RX&&RX.onNativeThemeFail&&RX.onNativeThemeFail(" + token + ",\"cancel\")");
  }

  private void fail(int token, String code) {
    // While a reveal is capturing or active, failures for other tokens are ignored. Otherwise any
    // token's failure runs cleanup and is reported.
    if ((active || capturing) && token != activeToken) return;
    Log.e("RXThemeReveal", "fail " + code + " token=" + token);
    cleanup();
    host.callJs("window.RX&&RX.onNativeThemeFail&&RX.onNativeThemeFail(" + token + "," + quote(code) + ")");
  }

  /**
   * The token and the active flag are read before cleanup resets them. A reveal that was still
   * capturing is dropped without any notification.
   */
  private void cancelInternal(boolean notify) {
    int previous = activeToken;
    boolean wasActive = active;
    cleanup();
    if (notify && wasActive) host.callJs("window.RX&&RX.onNativeThemeFail&&RX.onNativeThemeFail(" + previous + ",\"cancel\")");
  }

  /**
   * Listeners are removed before cancel, so cancelling here never re-enters finish. Views are
   * detached and their drawables cleared before the bitmaps are recycled.
   */
  private void cleanup() {
    active = false;
    capturing = false;
    if (animator != null) {
      animator.removeAllListeners();
      animator.cancel();
      animator = null;
    }
    if (overlay != null) {
      try { overlay.dismiss(); } catch (Throwable ignored) {}
      overlay = null;
    }
    if (oldFrame != null) { oldFrame.setImageDrawable(null); oldFrame = null; }
    if (mask != null) { root.removeView(mask); mask = null; }
    if (revealOld != null) { root.removeView(revealOld); revealOld.setImageDrawable(null); revealOld = null; }
    if (newFrame != null) { root.removeView(newFrame); newFrame.setImageDrawable(null); newFrame = null; }
    if (overlayRoot != null) { overlayRoot.removeAllViews(); overlayRoot = null; }
    if (newBitmap != null) { newBitmap.recycle(); newBitmap = null; }
    if (oldBitmap != null) { oldBitmap.recycle(); oldBitmap = null; }
    if (webView != null) webView.setAlpha(1f);
  }

  /**
   * PixelCopy reads window coordinates, so the WebView's size is offset by its position in the
   * window; for example, a 1080x2000 view at (0, 96) gives Rect(0, 96, 1080, 2096).
   */
  private Rect sourceRect(int width, int height) {
    int[] location = new int[2];
    webView.getLocationInWindow(location);
    return new Rect(location[0], location[1], location[0] + width, location[1] + height);
  }

  /**
   * Software-draws the WebView into a new bitmap. It returns null for a zero size, for a result
   * that hasHasPixels rejects as blank, or for any throwable such as an allocation failure.
   */
  private Bitmap captureLegacy() {
    try {
      int width = webView.getWidth();
      int height = webView.getHeight();
      if (width <= 0 || height <= 0) return null;
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      webView.draw(canvas);
      if (!hasPixels(bitmap)) {
        bitmap.recycle();
        return null;
      }
      return bitmap;
    } catch (Throwable t) {
      return null;
    }
  }

  // Samples 64 scattered points; the bitmap counts as drawn when at least 8 are not fully transparent.
  private static boolean hasPixels(Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    if (width < 8 || height < 8) return false;
    int visible = 0;
    for (int i = 0; i < 64; i++) {
      // x steps evenly across the width, and y cycles through row indices 1 to 63 in steps of 7.
      // For a 1080x2000 bitmap, i=1 samples (33, 250).
      int x = (int) ((i + 1) * width / 65f);
      int y = (int) ((((i * 7) % 63) + 1) * height / 64f);
      if (Color.alpha(bitmap.getPixel(x, y)) != 0) visible++;
    }
    return visible >= 8;
  }

  /**
   * Compares full ARGB values at the same 64 points as hasPixels, over the overlapping area; a
   * change confined to unsampled pixels counts as equal.
   */
  private static boolean differs(Bitmap a, Bitmap b) {
    if (a == null || b == null) return false;
    int width = Math.min(a.getWidth(), b.getWidth());
    int height = Math.min(a.getHeight(), b.getHeight());
    if (width < 8 || height < 8) return false;
    for (int i = 0; i < 64; i++) {
      int x = (int) ((i + 1) * width / 65f);
      int y = (int) ((((i * 7) % 63) + 1) * height / 64f);
      if (a.getPixel(x, y) != b.getPixel(x, y)) return true;
    }
    return false;
  }

  /**
   * FIT_XY stretches the bitmap to the view's bounds, so a capture the size of the WebView fills
   * the whole root. The view takes no input and is hidden from accessibility.
   */
  private ImageView frame(Bitmap bitmap) {
    ImageView image = new ImageView(host);
    image.setScaleType(ImageView.ScaleType.FIT_XY);
    image.setAdjustViewBounds(false);
    image.setImageBitmap(bitmap);
    image.setClickable(false);
    image.setEnabled(false);
    image.setFocusable(false);
    image.setFocusableInTouchMode(false);
    image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return image;
  }

  private static FrameLayout.LayoutParams match() {
    return new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    );
  }

  // End radius: the larger of the requested radius and the distance to the farthest corner.
  private float radiusEnd(float x, float y, int width, int height) {
    float end = normRadius * Math.max(width, height);
    float farX = Math.max(x, width - x);
    float farY = Math.max(y, height - y);
    end = Math.max(end, (float) Math.hypot(farX, farY));
    return end + 2f;
  }

  private static float clamp01(float value) {
    return Math.max(0f, Math.min(1f, value));
  }

  /**
   * Produces a JavaScript string literal for callJs. Backslashes are escaped before quotes so the
   * added escapes aren't doubled; null becomes an empty literal.
   */
  private static String quote(String value) {
    if (value == null) return "\"\"";
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
