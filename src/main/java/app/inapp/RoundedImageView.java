/*
 * Image view that draws its bitmap clipped to a rounded rectangle with separate radii for each
 * corner, with an optional outline. onDraw places the bitmap with computeDrawRect according to the
 * scale type, clips it to the view bounds rounded by cornerRadii, then strokes the same path.
 * onMeasure derives the height from the width and aspectRatio. onDraw never calls the superclass,
 * so only a bitmap given to setBitmap is drawn.
 */
package app.inapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import android.widget.ImageView;

public class RoundedImageView extends ImageView {
  private float aspectRatio = 1.0f;
  /**
   * Eight values, an x and a y radius for each corner in the order Path.addRoundRect expects; all
   * zeros give square corners.
   */
  private float[] cornerRadii = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
  private int strokeColor = 0;
  private int strokeWidth = 0;
  private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Bitmap bitmap = null;

  public RoundedImageView(Context context) {
    super(context);
  }

  /**
   * For a 200x100 view and a 100x100 bitmap, FIT_CENTER scales by min(2, 1) = 1 and places it at
   * left 50, top 0. CENTER_CROP scales by 2 to 200x200 at top -50, and onDraw's clip cuts off the
   * overflow. Any other scale type keeps the full view rectangle and stretches the bitmap like
   * FIT_XY.
   */
  private RectF computeDrawRect(float viewW, float viewH, float bmpW, float bmpH) {
    RectF dst = new RectF(0, 0, viewW, viewH);
    switch (getScaleType()) {
      case FIT_CENTER:
        {
          float scale = Math.min(viewW / bmpW, viewH / bmpH);
          float w = bmpW * scale;
          float h = bmpH * scale;
          float left = (viewW - w) / 2f;
          float top = (viewH - h) / 2f;
          dst.set(left, top, left + w, top + h);
          break;
        }
      case CENTER_CROP:
        {
          float scale = Math.max(viewW / bmpW, viewH / bmpH);
          float w = bmpW * scale;
          float h = bmpH * scale;
          float left = (viewW - w) / 2f;
          float top = (viewH - h) / 2f;
          dst.set(left, top, left + w, top + h);
          break;
        }
      case FIT_XY:
        {
          dst.set(0, 0, viewW, viewH);
          break;
        }
      default:
        {
          break;
        }
    }
    return dst;
  }

  public void setStroke(int strokeColor, int strokeWidth) {
    this.strokeColor = strokeColor;
    this.strokeWidth = strokeWidth;
    this.strokePaint.setStyle(Paint.Style.STROKE);
    this.strokePaint.setStrokeWidth(this.strokeWidth);
    this.strokePaint.setColor(this.strokeColor);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (bitmap == null) {
      return;
    }
    float vw = getWidth();
    float vh = getHeight();
    RectF drawRect = computeDrawRect(vw, vh, bitmap.getWidth(), bitmap.getHeight());
    // Restoring the canvas before the stroke removes the rounded clip, so the outline is drawn
    // along the path without being cut by it.
    int saveCount = canvas.save();
    RectF content = new RectF(0, 0, vw, vh);
    Path path = new Path();
    path.addRoundRect(content, cornerRadii, Path.Direction.CW);
    canvas.clipPath(path);
    canvas.drawBitmap(bitmap, null, drawRect, null);
    canvas.restoreToCount(saveCount);
    if (strokeWidth > 0) {
      strokePaint.setStrokeWidth(strokeWidth);
      strokePaint.setColor(strokeColor);
      canvas.drawPath(path, strokePaint);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    if (width > 0 && aspectRatio > 0) {
      // For example, a width of 300 with aspectRatio 1.5 gives a height of 200; a zero width or a
      // non-positive ratio falls back to ImageView's own measuring.
      setMeasuredDimension(width, (int) (width / aspectRatio));
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  public void setAspectRatio(float aspectRatio) {
    // Takes effect on the next measure pass, since no layout is requested here.
    this.aspectRatio = aspectRatio;
  }

  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
    invalidate();
  }

  public void setCornerRadius(float[] cornerRadii) {
    // The array is kept by reference, and no redraw is requested, so new radii show at the next
    // draw.
    this.cornerRadii = cornerRadii;
  }
}
