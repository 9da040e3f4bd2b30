package com.evdario.module;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Read-only text of one page. A touch moves the selection to the touched character, so that
 * getSelectionStart() tells which character was tapped. It does not scroll itself; the readers
 * put it inside a ScrollView.
 */
public class PageTextView extends TextView {

	public PageTextView(Context context) {
		this(context, null);
	}

	public PageTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// later setText calls keep this buffer type, so the text can carry a selection
		setText(getText(), BufferType.SPANNABLE);
	}

	public void setSelection(int start, int stop) {
		CharSequence text = getText();
		if (text instanceof Spannable) {
			Selection.setSelection((Spannable) text, Math.min(start, text.length()),
					Math.min(stop, text.length()));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		Layout layout = getLayout();
		if (layout != null && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
			int line = layout.getLineForVertical((int) event.getY() - getTotalPaddingTop() + getScrollY());
			int offset = layout.getOffsetForHorizontal(line, event.getX() - getTotalPaddingLeft() + getScrollX());
			setSelection(offset, offset);
		}
		super.onTouchEvent(event);
		return true;
	}
}
