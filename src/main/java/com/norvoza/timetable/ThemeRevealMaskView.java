/*
 * Draws the captured old screen stretched to its own size, with a circular hole at (cx, cy,
 * radius) through which the views beneath it show. The controller grows the radius each frame
 * through setReveal, which triggers a redraw. A radius of zero or less draws the full image. The
 * bitmap belongs to the controller, which may recycle it, so onDraw skips a recycled bitmap. On
 * API 26+ the circle is clipped out directly; earlier builds clip to the view rectangle minus the
 * circle.
 */
package com.norvoza.timetable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;

final class ThemeRevealMaskView extends View {
  private final Bitmap bitmap;
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
  private final Path hole = new Path();
  private final Path outside = new Path();
  private final RectF dst = new RectF();
  private float cx;
  private float cy;
  private float radius;

  ThemeRevealMaskView(Context context, Bitmap oldBitmap) {
    super(context);
    bitmap = oldBitmap;
    setClickable(false);
    setFocusable(false);
    setFocusableInTouchMode(false);
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  void setReveal(float x, float y, float r) {
    cx = x;
    cy = y;
    radius = r;
    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    dst.set(0f, 0f, w, h);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (bitmap == null || bitmap.isRecycled()) return;
    if (radius <= 0f) {
      canvas.drawBitmap(bitmap, null, dst, paint);
      return;
    }
    canvas.save();
    hole.reset();
    hole.addCircle(cx, cy, radius, Path.Direction.CW);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      canvas.clipOutPath(hole);
    } else {
      outside.reset();
      outside.addRect(0f, 0f, getWidth(), getHeight(), Path.Direction.CW);
      outside.op(hole, Path.Op.DIFFERENCE);
      canvas.clipPath(outside);
    }
    canvas.drawBitmap(bitmap, null, dst, paint);
    canvas.restore();
  }
}
