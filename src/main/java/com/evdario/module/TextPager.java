/*
 * Splits a text held as bytes into screen pages and draws them on a Canvas. All positions are byte
 * offsets into textBytes, and the current page covers pageStart up to pageEnd. setText starts at
 * AppState.readPosition; nextPage and layoutLines move forward line by line, wrapping each raw
 * line with Paint.breakText, while prevPage first walks backward with layoutBackward to find the
 * earlier page start and then lays out forward again. draw lays out lazily, paints the page,
 * progress and chapter title, and saves pageStart as the reading position.
 */
package com.evdario.module;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.evdario.util.AppState;
import com.evdario.util.BookDataStore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Vector;

public class TextPager {
	private byte[] textBytes = null;
	private int textLength = 0;
	private int pageStart = 0;
	private int pageEnd = 0;
	private String charset = "UTF-8";
	private Bitmap background = null;
	private Vector<String> lines = new Vector<String>();
	private int textSize = 18;
	private int textColor = 0xFF000000;
	private int backgroundColor = 0xFFFF9E85;
	private int paddingX = 15;
	private int paddingY = 20;
	private int viewWidth;
	private Paint paint;
	private int viewHeight;
	private float lineWidth;
	private boolean atStart;
	/**
	 * Row count per page, derived in the constructor as text area height divided by textSize; for
	 * a height of 800 with paddingY 20, (800 - 40) / 18 gives 42 rows.
	 */
	private int linesPerPage;
	private float textAreaHeight;
	private boolean atEnd;

	/**
	 * The size is taken from AppState.textSize before paint, lineWidth and linesPerPage are
	 * derived, so a later setTextSize call changes only the row step in draw, not these values.
	 */
	public TextPager(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.LEFT);
		setTextSize(AppState.textSize);
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		lineWidth = viewWidth - 2 * paddingX;
		textAreaHeight = viewHeight - 2 * paddingY;
		linesPerPage = (int) (textAreaHeight / textSize);
	}

	/**
	 * Both page bounds begin at the saved readPosition; layoutLines then advances pageEnd over the
	 * lines that fit.
	 */
	public void setText(String text) throws IOException {
		textBytes = text.getBytes();
		textLength = textBytes.length; // 文件长度
		pageStart = AppState.readPosition; // 将开始记录下来
		pageEnd = AppState.readPosition;
		atStart = AppState.readPosition == 0; // 开始处就是start
		atEnd = false;
		lines.clear(); // 清除
		pageStart = pageEnd; // 今后按不回退的顺序移动
		lines = layoutLines();
	}

	/**
	 * Returns the raw line ending at position, including its newline: a newline just before
	 * position is skipped and the scan stops at the previous one. For "ab\ncd\n" and position 6,
	 * byte 5 is skipped, byte 2 is found, and bytes 3 to 5 ("cd\n") come back. The UTF-16 branches
	 * match the two-byte newline unit in the matching byte order.
	 */
	protected byte[] readLineBefore(int position) {
		int cPosition = 0;
		if (charset.equals("UTF-16LE")) {// 如果是转换成byte解释的，则判断方法稍有变化
			// 小尾数16位
			cPosition = position - 2;
			while (cPosition > 0) {
				byte c1 = textBytes[cPosition];
				byte c2 = textBytes[cPosition + 1];
				if (c1 == '\n' && c2 == 0x00) {
					if (cPosition != (position - 2)) {
						cPosition = cPosition + 2;
						break;
					}
				}
				cPosition--;
			}
		} else if (charset.equals("UTF-16BE")) {// 如果是转换成byte解释的，则判断方法稍有变化
			// 大尾数16位
			cPosition = position - 2;
			while (cPosition > 0) {
				byte c1 = textBytes[cPosition];
				byte c2 = textBytes[cPosition + 1];
				if (c1 == 0x00 && c2 == '\n') {
					if (cPosition != (position - 2)) {
						cPosition = cPosition + 2;
						break;
					}
				}
				cPosition--;
			}
		} else {
			cPosition = position - 1;
			while (cPosition > 0) {
				byte c = textBytes[cPosition];
				if (c == '\n') {
					if (cPosition != (position - 1)) {
						cPosition = cPosition + 1;
						break;
					}
				}
				cPosition--;
			}

		}
		if (cPosition < 0) {
			cPosition = 0;
		}
		byte[] bytes = new byte[position - cPosition];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = textBytes[cPosition + i];
		}
		return bytes;
	}

	/**
	 * Returns bytes from position through the next newline inclusive, or to the end of the text;
	 * for "ab\ncd" from 0 it returns the 3 bytes "ab\n".
	 */
	protected byte[] readLineAfter(int position) {
		int cPosition = 0;
		if (charset.equals("UTF-16LE")) {
			cPosition = position;
			while (cPosition < textLength - 1) {// 由于内容x2的关系，要判断2字节
				byte c1 = textBytes[cPosition++];
				byte c2 = textBytes[cPosition++];
				if (c1 == '\n' && c2 == 0x00) {
					break;
				}
			}
		} else if (charset.equals("UTF-16BE")) {
			cPosition = position;
			while (cPosition < textLength - 1) {
				byte c1 = textBytes[cPosition++];
				byte c2 = textBytes[cPosition++];
				if (c1 == 0x00 && c2 == '\n') {
					break;
				}
			}
		} else {
			cPosition = position;
			while (cPosition < textLength) {
				byte c = textBytes[cPosition++];
				if (c == '\n') {
					break;
				}
			}
		}
		byte[] bytes = new byte[cPosition - position];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = textBytes[position + i];
		}
		return bytes;
	}

	/**
	 * Each raw line loses its terminator and is wrapped into rows; an empty line still takes one
	 * row so blank lines keep their height.
	 */
	protected Vector<String> layoutLines() {
		String line = "";
		Vector<String> pageLines = new Vector<String>();
		String terminator = "";
		while (pageLines.size() < linesPerPage && pageEnd < textLength) {
			byte[] lineBytes = readLineAfter(pageEnd);
			pageEnd += lineBytes.length;// 从头到尾不会超出的
			try {
				line = new String(lineBytes, charset);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (line.indexOf("\r\n") != -1) {
				line = line.replaceAll("\r\n", ""); // 先换通用
				terminator = "\r\n"; // 记录下来，以便恢复原长度
			} else if (line.indexOf("\n") != -1) {
				line = line.replaceAll("\n", ""); // 先换通用
				terminator = "\n";
			} else {
				terminator = "";
			}
			if (line.length() == 0) {
				pageLines.add(line);
			}
			while (line.length() > 0) {
				int count = paint.breakText(line, true, lineWidth, null);
				pageLines.add(line.substring(0, count));
				line = line.substring(count);
				if (pageLines.size() >= linesPerPage) {
					break;
				}
			}
			// When the page filled in mid line, the rows not shown plus the stripped terminator
			// are re-encoded and taken off pageEnd, so the next page starts on that remaining text
			// instead of skipping it.
			if (line.length() != 0) {// 回退
				try {
					pageEnd -= (line + terminator).getBytes(charset).length;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return pageLines;
	}

	/**
	 * Prepends whole raw lines from before pageStart, each wrapped into rows, until at least
	 * linesPerPage rows exist or the text start is reached. Extra rows at the top are then
	 * dropped, moving pageStart forward by each dropped row's byte length, so the kept rows end
	 * where the current page began. pageEnd is reset to pageStart so the following layoutLines
	 * lays the page out forward.
	 */
	protected void layoutBackward() {
		String line = "";
		if (pageStart < 0) {
			pageStart = 0;
		}
		Vector<String> pageLines = new Vector<String>();
		while (pageLines.size() < linesPerPage && pageStart > 0) {
			Vector<String> lineList = new Vector<String>();
			byte[] lineBytes = readLineBefore(pageStart);
			pageStart -= lineBytes.length;
			try {
				line = new String(lineBytes, charset);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			line = line.replaceAll("\r\n", ""); // 先换通用
			line = line.replaceAll("\n", ""); // 先换通用
			if (line.length() == 0) {
				lineList.add(line);
			}
			while (line.length() > 0) {
				int cNum = paint.breakText(line, true, lineWidth, null);
				lineList.add(line.substring(0, cNum));
				line = line.substring(cNum);
			}
			pageLines.addAll(0, lineList);
		}
		while (pageLines.size() > linesPerPage) {
			try {
				pageStart += pageLines.get(0).getBytes(charset).length; // 加回去
				pageLines.remove(0); // 去掉多出的首行，以确定上个页面的起始点
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// 不好判定上个页面的起始点，因此使用记录上页byte[]长度的方法
		pageEnd = pageStart;
	}

	/**
	 * At the start only atStart is set and the page stays as it is; otherwise the page start is
	 * found backward and the lines are rebuilt forward from it.
	 */
	public void prevPage() throws IOException {
		if (pageStart <= 0) {
			pageStart = 0;
			atStart = true;
		} else {
			atStart = false;
			lines.clear();
			layoutBackward();
			lines = layoutLines();
		}
	}

	/**
	 * At the end only atEnd is set and the current lines stay drawn; otherwise the next page
	 * starts where this one ended.
	 */
	public void nextPage() throws IOException {
		if (pageEnd >= textLength) {
			atEnd = true;
		} else {
			atEnd = false;
			lines.clear();
			pageStart = pageEnd;
			lines = layoutLines();
		}
	}

	public void draw(Canvas c) {
		if (lines.size() == 0)
			lines = layoutLines();
		if (lines.size() > 0) {
			if (background == null) {
				c.drawColor(backgroundColor);
			} else {
				// The whole bitmap is stretched to the full view size, whatever its own
				// proportions.
				Rect src = new Rect();// 图片src需要显示的部分。null为全部
				Rect dst = new Rect();// 图片需要显示在的位置。屏幕的位置
				src.left = 0;// 原图片区域
				src.top = 0;
				src.right = background.getWidth();
				src.bottom = background.getHeight();
				dst.left = 0;// 目标区域
				dst.top = 0;
				dst.right = viewWidth;
				dst.bottom = viewHeight;
				c.drawBitmap(background, src, dst, null);// 图全，或自动适应。
			}

			// Each row's baseline is one textSize below the previous, the first at paddingY +
			// textSize.
			int y = paddingY;
			for (String line : lines) {
				y += textSize;
				c.drawText(line, paddingX, y, paint);
			}
		}
		Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // 画笔
		infoPaint.setTextAlign(Paint.Align.LEFT);
		infoPaint.setTextSize(12);
		infoPaint.setColor(0xFF0000FF);
		// Progress is pageStart over textLength, shown with one decimal; for pageStart 1500 of
		// 6000 bytes it prints 25.0%.
		float percent = (float) (pageStart * 1.0 / textLength);
		DecimalFormat df = new DecimalFormat("#0.0");
		String percentString = df.format(percent * 100) + "%";
		// The width of "999.9%" sets a fixed slot at the right edge, so shorter values start at
		// the same x.
		float width = infoPaint.measureText("999.9%");
		c.drawText(percentString, viewWidth - (int) width - 1, viewHeight - 8,
				infoPaint);
		String title = "";
		// The title uses getU1 when it is not blank, otherwise getU2, taken from the chapter at
		// Math.abs(pageIndex).
		if (AppState.chapters.get(Math.abs(AppState.pageIndex)).getU1().trim().length() > 0) {
			title = AppState.chapters.get(Math.abs(AppState.pageIndex)).getU1().trim();
		} else {
			title = AppState.chapters.get(Math.abs(AppState.pageIndex)).getU2().trim();
		}
		// Titles over 18 characters are cut to 18 and followed by "...".
		if (title.length() > 18) {
			title = title.substring(0, 18) + "...";
		}
		c.drawText(title, paddingX, viewHeight - 8, infoPaint);
		// Every draw records pageStart as the reading position and stores it with the book id and
		// page index.
		AppState.readPosition = pageStart;
		BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex, AppState.readPosition);
	}

	public void setBackground(Bitmap background) {
		this.background = background;
	}

	public boolean isAtStart() {
		return atStart;
	}

	public boolean isAtEnd() {
		return atEnd;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}
}
