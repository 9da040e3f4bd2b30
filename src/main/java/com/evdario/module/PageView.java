package com.evdario.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * Shows a page bitmap and turns it by sliding. A forward turn drags the current page off to the
 * left over the next one; a backward turn (touch starting on the left half) slides the other
 * page in from the left. When the finger lifts, the turn runs to its end.
 */
public class PageView extends View {
	private int width;
	private Bitmap current;
	private Bitmap next;
	private float startX;
	private float offset;
	private boolean backward;
	private boolean turning;
	private Scroller scroller;

	public PageView(Context context, int width, int height) {
		super(context);
		this.width = width;
		scroller = new Scroller(context);
	}

	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
	}

	public void setBitmaps(Bitmap current, Bitmap next) {
		this.current = current;
		this.next = next;
		invalidate();
	}

	public void reset() {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		turning = false;
		offset = 0;
	}

	public void setTouch(float x, float y) {
		startX = x;
		backward = x < width / 2;
	}

	public boolean isBackward() {
		return backward;
	}

	public boolean handleTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			turning = true;
			offset = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			offset = backward ? Math.max(0, event.getX() - startX)
					: Math.min(0, event.getX() - startX);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int end = backward ? width : -width;
			scroller.startScroll((int) offset, 0, end - (int) offset, 0, 400);
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			offset = scroller.getCurrX();
			if (scroller.isFinished()) {
				turning = false;
				current = next;
			}
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (current == null) {
			return;
		}
		if (!turning || next == null) {
			canvas.drawBitmap(current, 0, 0, null);
		} else if (backward) {
			canvas.drawBitmap(current, 0, 0, null);
			canvas.drawBitmap(next, offset - width, 0, null);
		} else {
			canvas.drawBitmap(next, 0, 0, null);
			canvas.drawBitmap(current, offset, 0, null);
		}
	}
}
