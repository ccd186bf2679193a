/*
 * Tests RoundedImageView's drawing and measuring under Robolectric. A Canvas subclass records the
 * destination rectangle of the last drawBitmap and the paint of the last drawPath, so a test can
 * read where the bitmap lands for each scale type and whether a stroke was drawn. A second test
 * checks that the measured height follows from an exact width and the aspect ratio.
 */
package app.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoundedImageViewTest
{
	// Keeps where the view draws its bitmap and the paint of its stroke.
	private static class RecordingCanvas extends Canvas
	{
		/**
		 * Both fields stay null when the view never makes that draw call, which the null
		 * assertions depend on.
		 */
		RectF bitmapRect;
		Paint strokePaint;

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint)
		{
			bitmapRect = new RectF(dst);
		}

		@Override
		public void drawPath(Path path, Paint paint)
		{
			strokePaint = paint;
		}
	}

	private static RecordingCanvas draw(RoundedImageView view, ImageView.ScaleType scaleType)
	{
		view.setScaleType(scaleType);
		RecordingCanvas canvas = new RecordingCanvas();
		view.draw(canvas);
		return canvas;
	}

	@Test
	public void drawsItsBitmapForEachScaleTypeWithItsStroke()
	{
		RoundedImageView view = new RoundedImageView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 200, 100);
		view.setCornerRadius(new float[] {8, 8, 8, 8, 8, 8, 8, 8});
		// No bitmap has been set yet, so nothing is drawn.
		assertNull(draw(view, ImageView.ScaleType.FIT_CENTER).bitmapRect);

		view.setBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		// FIT_CENTER scales the 100x100 bitmap by min(200/100, 100/100) = 1 and centres it: x
		// 50..150, y 0..100.
		assertEquals(new RectF(50, 0, 150, 100), draw(view, ImageView.ScaleType.FIT_CENTER).bitmapRect);
		// CENTER_CROP scales by max(2, 1) = 2 to 200x200 and centres it vertically, so y runs
		// -50..150.
		assertEquals(new RectF(0, -50, 200, 150), draw(view, ImageView.ScaleType.CENTER_CROP).bitmapRect);
		assertEquals(new RectF(0, 0, 200, 100), draw(view, ImageView.ScaleType.FIT_XY).bitmapRect);
		// CENTER is expected to fill the whole 200x100 view, the same as FIT_XY.
		assertEquals(new RectF(0, 0, 200, 100), draw(view, ImageView.ScaleType.CENTER).bitmapRect);
		// Without setStroke no path is drawn, so no stroke paint is recorded.
		assertNull(draw(view, ImageView.ScaleType.FIT_XY).strokePaint);

		view.setStroke(Color.RED, 3);
		Paint stroke = draw(view, ImageView.ScaleType.FIT_XY).strokePaint;
		assertEquals(Paint.Style.STROKE, stroke.getStyle());
		assertEquals(3f, stroke.getStrokeWidth(), 0f);
		assertEquals(Color.RED, stroke.getColor());
	}

	@Test
	public void heightComesFromWidth()
	{
		RoundedImageView view = new RoundedImageView(RuntimeEnvironment.getApplication());
		view.setAspectRatio(1.5f);
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(300, view.getMeasuredWidth());
		// An exact width of 300 divided by the ratio 1.5 gives a height of 200.
		assertEquals(200, view.getMeasuredHeight());
	}
}
