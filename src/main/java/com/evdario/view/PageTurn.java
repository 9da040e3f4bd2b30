package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.evdario.module.PageView;
import com.evdario.module.TextPager;
import com.evdario.util.ActivityStack;
import com.evdario.util.AppState;
import com.evdario.util.BookDataStore;
import com.evdario.util.WordRepository;

import java.io.IOException;

import me.misavex.library.newconceptuu.R;

/**
 * Page-flip reader that draws text into two screen-sized bitmaps. pageBitmap holds the page being
 * left and nextPageBitmap the page being turned to. Paging past either end wraps through
 * AppState.chapters.
 */
public class PageTurn extends Activity {
	private PageView pageView;

	Bitmap pageBitmap, nextPageBitmap;
	Canvas pageCanvas, nextPageCanvas;
	TextPager bookPager;

	private String[] cardFields;
	private int skippedBooks; // books passed over in a row for having no text

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ActivityStack.push(this);

		int screenWidth = this.getWindowManager().getDefaultDisplay()
				.getWidth();
		int screenHeight = this.getWindowManager().getDefaultDisplay()
				.getHeight();
		pageView = new PageView(this, screenWidth, screenHeight);
		setContentView(pageView);

		// Bitmap's size is as same as the screen
		pageBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
				Bitmap.Config.ARGB_8888);
		// ARGB_8888 takes 4 bytes per pixel. On a 1080x1920 screen each bitmap is 1080*1920*4 =
		// 8,294,400 bytes, so about 16.6 MB for the pair.
		nextPageBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
				Bitmap.Config.ARGB_8888);

		// A canvas has been set up for a bitmap,so we can using canvas to draw
		// the text.
		pageCanvas = new Canvas(pageBitmap);
		nextPageCanvas = new Canvas(nextPageBitmap);

		bookPager = new TextPager(screenWidth, screenHeight);
		Bitmap bg = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg);
		bookPager.setBackground(bg);
		loadCurrentPage();
		bookPager.draw(pageCanvas);

		// Both sides show the same page until a touch sets up a turn.
		pageView.setBitmaps(pageBitmap, pageBitmap);

		pageView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (v == pageView) {
					// The current page is drawn before the pager moves, so pageBitmap keeps the
					// page being left. The destination page is then drawn into nextPageCanvas.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						pageView.reset();
						pageView.setTouch(event.getX(), event.getY());

						bookPager.draw(pageCanvas);
						if (pageView.isBackward()) {
							try {
								bookPager.prevPage();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// Reaching the start of the text switches to the previous book in the
							// list, wrapping to the last one.
							if (bookPager.isAtStart())
								previousBook();
							bookPager.draw(nextPageCanvas);
						} else {
							try {
								bookPager.nextPage();
							} catch (IOException e) {
								e.printStackTrace();
							}
							if (bookPager.isAtEnd())
								nextBook();
							bookPager.draw(nextPageCanvas);
						}

						pageView.setBitmaps(pageBitmap, nextPageBitmap);
					}
					refresh();
					return pageView.handleTouch(event);
				}
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		pageView = null;
		nextPageBitmap = null;
		nextPageCanvas = null;

		bookPager = null;
		cardFields = null;
		super.onDestroy();
	}

	/**
	 * Back goes through AppState.navigate with 2, the same target as the content menu item.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppState.navigate(this, this, 2);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void refresh() {
		loadCurrentPage();
		bookPager.setTextSize(AppState.textSize);
		// The page being turned to is redrawn; pageBitmap keeps the page being left.
		bookPager.draw(nextPageCanvas);
		pageView.setBitmaps(pageBitmap, nextPageBitmap);
	}

	/**
	 * Uses field 2 of the card when it is non-empty, otherwise field 3. A null or short result
	 * (fewer than 4 fields) moves on to the next book, until every book has been tried. A read
	 * failure, or no book with text, shows a short toast.
	 */
	private void loadCurrentPage() {
		try {
			cardFields = WordRepository.loadCardFields(this);
			if (cardFields == null || cardFields.length < 4) {
				// After a full round, back at the first book tried, it stops.
				if (++skippedBooks <= AppState.chapters.size()) {
					nextBook();
				} else {
					skippedBooks = 0;
					Toast.makeText(this, "电子书不存在,请将文件放在SD卡相应目录下", Toast.LENGTH_SHORT).show();
				}
			} else {
				skippedBooks = 0;
				bookPager.setText(cardFields[2].length() > 0 ? new String(
						cardFields[2]) : new String(cardFields[3]));
				cardFields = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "电子书不存在,请将文件放在SD卡相应目录下", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Wraps below zero to the last index; with 5 books, index 0 becomes 4. readPosition is reset so
	 * the new book starts at its beginning.
	 */
	private void previousBook() {
		AppState.pageIndex--;
		if (AppState.pageIndex < 0)
			AppState.pageIndex = AppState.chapters.size() - 1;
		AppState.readPosition = 0;
		loadCurrentPage();
	}

	/**
	 * Wraps past the end to zero; with 5 books, index 4 becomes 0.
	 */
	private void nextBook() {
		AppState.pageIndex++;
		if (AppState.pageIndex >= AppState.chapters.size())
			AppState.pageIndex = 0;
		AppState.readPosition = 0;
		loadCurrentPage();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 3:
			final EditText input = new EditText(this);
			// The field is prefilled with the current size.
			input.setText("" + AppState.textSize);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon_font)
					.setTitle(R.string.str_setupsize)
					.setView(input)
					.setPositiveButton(R.string.str_update,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										int size = Integer.parseInt(input
												.getText().toString().trim());
										// Accepts 12 to 100 inclusive. Out-of-range input keeps
										// the old size and shows msg_inputnum1. Non-numeric input
										// lands in the catch and shows msg_inputnum2. The dialog
										// closes in every case.
										if (size < 12 || size > 100)
											AppState.showMessage(
													PageTurn.this,
													R.string.msg_hint,
													R.string.msg_inputnum1);
										else {
											// The new size takes effect on the next refresh(),
											// which applies AppState.textSize before drawing.
											AppState.textSize = size;
											BookDataStore
													.putKeyValue(
															PageTurn.this,
															"PREF_TEXTSIZE",
															"" + AppState.textSize);
										}
									} catch (Exception e) {
										AppState.showMessage(PageTurn.this,
												R.string.msg_hint,
												R.string.msg_inputnum2);
									}
									dialog.dismiss();
								}

							})
					.setNegativeButton(R.string.str_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 6, 0, R.string.go_library).setIcon(R.drawable.icon_home);
		menu.add(0, 2, 1, R.string.go_bookmark).setIcon(
				R.drawable.icon_bookmark);
		menu.add(0, 3, 2, R.string.go_textsize).setIcon(R.drawable.icon_font);
		menu.add(0, 8, 3, R.string.go_content).setIcon(R.drawable.icon_content);
		menu.add(0, 7, 4, R.string.go_shelf).setIcon(R.drawable.icon_shelf);
		menu.add(0, 1, 5, R.string.app_quit).setIcon(R.drawable.icon_close);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 2)
			AppState.openBookmarks(this);
		else if (item.getItemId() == 3)
			showDialog(3);
		else if (item.getItemId() == 8)
			AppState.navigate(this, this, 2);
		else if (item.getItemId() == 6)
			AppState.openLibrary(this, this);
		else if (item.getItemId() == 7)
			AppState.navigate(this, this, 1);
		else if (item.getItemId() == 4)
			AppState.showAbout(this);
		else if (item.getItemId() == 1)
			AppState.exitApp(this);
		return super.onOptionsItemSelected(item);
	}
}
