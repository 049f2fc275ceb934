/*
 * Draws a thin progress bar whose length animates toward a target, with a gradient head, a rounded
 * tip and a fading icon that slides within the head. setProgress scales its argument by 100 and
 * posts to a main-looper handler. Message 1000 advances animOffset 80 units every 25 ms up to
 * progress, and message 1001 then crawls it toward 9000. onDraw maps animOffset onto the view
 * width and invalidates itself, so it keeps redrawing while the browser's progress container is
 * visible.
 */
package widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.ui2.BrowserFragment;

import app.util.PrefsUtil;
import vault.timerlock.ColorIds;
import vault.timerlock.DrawableIds;

public class ShimmerProgressView extends View
{
	private Paint strokePaint;
	private int   height = DisplayUtil.dpToPx(4);
	private int   segmentWidth;
	private int   tailOffset;
	private int   startColor;
	private int   endColor;
	private Paint fillPaint;
	private int   step = 0;

	private Path  path;
	private RectF rect;

	private long startTime = -1;

	private Drawable icon;
	private int      progress      = 0;
	public static int maxProgress = 10000;
	/**
	 * Parabola 1 - 4(t - 0.5)^2 is 0 at t = 0 and t = 1 and 1 at t = 0.5, so the icon fades in and
	 * back out over each cycle.
	 */
	private Interpolator alphaInterpolator    = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			t -= 0.5f;
			return 1f - t * t * 4f;
		}
	};
	private Interpolator    decelerateInterpolator = new DecelerateInterpolator(1f);
	/**
	 * Drawn position in the same 0..maxProgress units as progress. A 1000 tick can carry it past
	 * progress by up to 79.
	 */
	private int             animOffset            = 0;
	private Handler         animHandler           = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1000: {
					if (animOffset < progress)
					{
						animOffset += 80;
						// Each fast tick pushes the pending crawl back to 100 ms out, so crawling
						// resumes only after the fast advance ends.
						removeMessages(1001);
						sendEmptyMessageDelayed(1001, 100);
						sendEmptyMessageDelayed(1000, 25);
						invalidate();
					}
					break;
				}
				case 1001: {
					if (animOffset < 9000)
					{
						// The step shrinks as the bar fills: 8 × step up to 3000, 4 × up to 6000,
						// 2 × up to 7000 and 1 × above 7000. The compound assignment narrows the
						// double back to int.
						double currentStep = step * 8;
						if (animOffset > 7000) currentStep = step;
						else if (animOffset > 6000) currentStep = step * 2;
						else if (animOffset > 3000) currentStep = step * 4;
						sendEmptyMessageDelayed(1001, 60);
						animOffset += currentStep;
						invalidate();
					}
					break;
				}
			}

		}
	};
	public  Canvas          canvas;

	public ShimmerProgressView(Context context) {
		super(context);
		initPaints();
	}

	private void drawIcon(Canvas canvas, float offset) {
		long now = getDrawingTime();
		if (startTime == -1) {
			startTime = now;
		}

		float duration = 750;
		float dt       = now - startTime;
		// After the 750 ms cycle, the last frame is drawn and startTime moves 200 ms ahead, so the
		// next draws see a negative dt and skip the icon for that pause.
		if (dt > duration) {
			dt = duration;
			startTime = now + 200;
		}
		else if (dt < 0) {
			return;
		}
		// The icon decelerates across three quarters of the head minus four fifths of its own
		// width. With segmentWidth 270 and a 50 px icon, it travels 162 px, starting 67 px into
		// the head.
		int drawWith = segmentWidth * 3 / 4;
		float dx     = decelerateInterpolator.getInterpolation(dt / duration) * (drawWith - icon.getIntrinsicWidth() * 4 / 5);
		icon.setAlpha((int) (alphaInterpolator.getInterpolation(dt / duration) * 255));

		canvas.save();
		canvas.translate(dx + offset + drawWith / 3, (getHeight() - icon.getIntrinsicHeight()) / 2);
		icon.draw(canvas);
		canvas.restore();
	}

	private void drawProgress(Canvas canvas, int total, int height) {
		// Once the bar reaches PrefsUtil.screenWidth, the container is hidden and the stop button is
		// swapped for the reload button.
		if (total >= PrefsUtil.screenWidth) {
			BrowserFragment.current.progressContainer.setVisibility(GONE);
			BrowserFragment.current.reloadButton.setVisibility(View.VISIBLE);
			BrowserFragment.current.stopButton.setVisibility(View.GONE);
		}
		// A lastProgress of exactly 100 satisfies both this test and the one below, so both blocks
		// draw.
		if (BrowserFragment.current.lastProgress < 101) {
			int maxWidth = PrefsUtil.screenWidth;
			canvas.drawColor(Color.TRANSPARENT);
			Path path = buildPath(this.path, total, height);

			// Left edge of the head segment. When it is positive, a solid startColor bar fills
			// from x 0 up to it, and the gradient spans only the head.
			int offset = total - segmentWidth;
			if (total >= maxWidth) {
				setGradient(offset, 0, total, 0);
				canvas.drawPath(path, fillPaint);
				if (offset > 0) {
					strokePaint.setColor(startColor);
					canvas.drawRect(0, 1.6f, offset, height - 1.6f, strokePaint);
				}
			}
			else {
				setGradient(offset, 0, total, 0);
				canvas.drawPath(path, fillPaint);
				if (offset > 0) {
					strokePaint.setColor(startColor);
					canvas.drawRect(0, 1.6f, offset, height - 1.6f, strokePaint);
				}
			}
			Paint.Style lastStyle = strokePaint.getStyle();
			strokePaint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, strokePaint);
			strokePaint.setStyle(lastStyle);

			drawIcon(canvas, offset);
		}
		if (BrowserFragment.current.lastProgress >= 100) {
			canvas.drawColor(Color.TRANSPARENT);
			Path path = buildPath(this.path, total, height);

			int offset = total - segmentWidth;
			setGradient(offset, 0, total, 0);
			canvas.drawPath(path, fillPaint);
			if (offset > 0) {
				strokePaint.setColor(startColor);
				canvas.drawRect(0, 1.6f, offset, height - 1.6f, strokePaint);
			}
			Paint.Style lastStyle = strokePaint.getStyle();
			strokePaint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, strokePaint);
			strokePaint.setStyle(lastStyle);

			drawIcon(canvas, offset);
		}
	}

	private void initPaints() {
		startColor = getResources().getColor(ColorIds.shimmerStart);
		endColor = getResources().getColor(ColorIds.shimmerEnd);

		strokePaint = new Paint();
		strokePaint.setColor(startColor);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(1f);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);

		path = new Path();
		rect = new RectF();
		icon = getResources().getDrawable(DrawableIds.ic_progress_bar_drawable);
		icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		DisplayUtil.setSoftwareLayer(this);

		handler = new Handler();
	}

	private void setGradient(float startX, float startY, float endX, float endY) {
		fillPaint.setShader(new LinearGradient(startX, startY, endX, endY,
				new int[]{
						startColor,  // start color
						endColor   // end color
				},
				null,
				Shader.TileMode.CLAMP));
	}

	private Path buildPath(Path path, int total, float height) {
		RectF rect          = this.rect;
		int   width         = segmentWidth;
		int   tail          = tailOffset;
		int   leftEdge      = total;
		int   innerWidth    = total - width;
		// While total is below segmentWidth, the outline starts left of the view at total -
		// segmentWidth, so the head keeps its full shape cut off at the edge. For example, total
		// 100 with segmentWidth 270 starts it at -170.
		int   bezWeight     = innerWidth > 0 ? 0 : innerWidth;
		float auxHeight     = height / 2;
		float bezInsetWidth = height;
		float bezLeft       = leftEdge - auxHeight;
		rect.set(total - bezInsetWidth, 0.5f, leftEdge, height - 0.5f);
		path.reset();
		path.moveTo(bezWeight, 1f);
		path.lineTo(total - tail, 1f);
		path.lineTo(bezLeft, 0.5f);
		path.addArc(rect, -90f, 180f);
		path.lineTo(total - tail, height - 1);
		path.lineTo(bezWeight, height - 1);
		path.lineTo(bezWeight, 1f);
		return path;
	}

	Handler handler;

	public int getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (BrowserFragment.current.progressContainer.getVisibility() == View.VISIBLE) {
			this.canvas = canvas;
			int       Getwidth      = getWidth();
			// Converts animOffset to pixels: a 1080 px view at animOffset 4500 draws 486 px.
			drawProgress(canvas, (Getwidth * animOffset / (maxProgress)), getHeight());
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// step is about a third of the progress units per dp of width. 1080 px at density 3 gives
		// 359 dp and step 9, with 12 used when the width is 0 dp.
		step = DisplayUtil.pxToDp(w) == 0 ? 12 : maxProgress / DisplayUtil.pxToDp(w) / 3;

		// The head is a quarter of the width, and its tail inset is a third of that.
		segmentWidth = w / 4;
		tailOffset = segmentWidth / 3;
	}

	public void setProgress(int progress) {
		progress = progress * 100;
		if (this.progress != progress) {
			// A lower value moves animOffset straight back, because the handler only moves it
			// forward.
			if (progress < this.progress) {
				this.animOffset = progress;
			}
			this.progress = progress;
		}

		if (!animHandler.hasMessages(1000))
			animHandler.sendEmptyMessage(1000);
		if (!animHandler.hasMessages(1001))
			animHandler.sendEmptyMessageDelayed(1001, 100);
	}
}
