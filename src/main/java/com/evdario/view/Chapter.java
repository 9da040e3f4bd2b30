/*
 * Shows one chapter page of a book. onCreate builds a scrollable PageTextView, sets up toolbar
 * buttons whose visibility depends on values in AppState.bookConfig, and queues handler messages;
 * onResume fills the page through refreshContent whenever AppState.pageIndex differs from the page
 * last drawn. Touching the text picks the word at the selection and shows a floating pad of word
 * actions near the touch, which the handler hides after a delay. Shared state lives in static
 * AppState fields (bookId, pageIndex, chapters, styleIndex, textSize, fullScreen), and the scroll
 * position is saved through BookDataStore before leaving, on each menu choice and on destroy.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdario.courses.BookApi;
import com.evdario.module.PageTextView;
import com.evdario.util.ActivityStack;
import com.evdario.util.AdManager;
import com.evdario.util.AppState;
import com.evdario.util.AudioPlayer;
import com.evdario.util.BookDataStore;
import com.evdario.util.DisplayUtil;
import com.evdario.util.JsBridge;
import com.evdario.util.Mp3Downloader;
import com.evdario.util.WordRepository;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import me.misavex.library.newconceptuu.R;

public class Chapter extends Activity {
	private ScrollView scrollView;
	private TextView titleView;
	private PageTextView contentView;
	private TextView pageView;
	private LinearLayout clickPad;
	private Typeface fontTypeface;

	private Button menuButton, nextButton, downButton, wordButton, readButton,
			sceneButton;
	/**
	 * Card fields from WordRepository.loadCardFields; index 2 holds the page text that is
	 * displayed and searched for words, and refreshContent treats blank fields 0 and 2 together as
	 * an empty page.
	 */
	private String[] pageLines;
	private LinearLayout adLayout, chapterLayout, paddingLayout;

	/**
	 * selectedStyle holds the style dialog's choice until it is confirmed; clickPadDelay is the
	 * time in milliseconds before the word pad hides itself.
	 */
	private int selectedStyle = 0, clickPadDelay = 8000;
	/**
	 * Time the word pad was last shown. Handler message 1 compares against it, so a hide message
	 * queued by an earlier tap cannot hide a pad that was shown again since.
	 */
	private long lastTouchTime = 0;

	/**
	 * An empty selectedWord means no word lies under the current selection, and the pad stays
	 * hidden.
	 */
	private String selectedWord = "", mediaKey = null;
	/**
	 * -1 means no page has been drawn yet; onResume redraws only when this differs from
	 * AppState.pageIndex.
	 */
	private int lastPage = -1;
	/**
	 * 0 means no audio, 1 means the mp3 button, 2 means the subtitle button; onCreate chooses it
	 * and refreshContent uses it to pick the playing or idle image.
	 */
	private byte readMode = 0;

	/**
	 * Message codes: 1 hides the word pad, 2 shows the ad and schedules 3 and 6, 3 restores the
	 * scroll position, 6 refreshes the ad and repeats itself.
	 */
	private ChapterHandler handler = new ChapterHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// must come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (AppState.fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN); // show without border
		}
		setContentView(R.layout.chapter);
		// Screen size is refreshed before screenWidth is read below for the down button and the
		// pad clamp.
		AppState.updateScreenSize(this);
		ActivityStack.push(this);
		fontTypeface = Typeface.createFromAsset(getAssets(),
				"segoeui.ttf");
		titleView = (TextView) this.findViewById(R.id.ChapterTitle);
		// Each of the three word-pad buttons hides the pad and then passes selectedWord to its
		// AppState action.
		Button btn = (Button) this.findViewById(R.id.searchWordOneBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickPad.setVisibility(View.GONE);
				AppState.searchWord(Chapter.this, selectedWord);
			}
		});
		btn = (Button) this.findViewById(R.id.pracWordOneBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickPad.setVisibility(View.GONE);
				AppState.practiceWord(Chapter.this, selectedWord);
			}
		});
		btn = (Button) this.findViewById(R.id.oralWordOneBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickPad.setVisibility(View.GONE);
				AppState.oralWord(Chapter.this, selectedWord);
			}
		});
		scrollView = (ScrollView) this.findViewById(R.id.ScrollViewChapter);
		scrollView.setBackgroundColor(Color.WHITE);
		// A ScrollView may host only one direct child, so the layout's child is removed before
		// contentView is added.
		scrollView.removeAllViews();
		contentView = new PageTextView(this);
		contentView.setTextColor(Color.BLACK);
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppState.textSize);
		contentView.setTypeface(fontTypeface);
		// - 由于textview不自己加滚动条，所以必须放入scrollview中
		scrollView.addView(contentView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		contentView.requestFocus();
		// Returning false lets the PageTextView run its own touch handling, which moves the
		// selection that ACTION_MOVE and ACTION_UP then read.
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (clickPad == null) // no book file: no page to tap
					return false;
				// The pad's own layout params are changed in place on ACTION_DOWN and reapplied
				// when a word is found.
				ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) (clickPad
						.getLayoutParams());
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					try {
						// Clamp example: screenWidth 1080 and 144dp equal to 432 px; a touch at
						// x=900 gives 900+432=1332, which is more than 1060, so leftMargin becomes
						// 1060-432=628.
						margin.leftMargin = (int) (event.getX() - scrollView
								.getScrollX());
						// keep the word pad inside the screen width
						if (margin.leftMargin
								+ DisplayUtil.dpToPx(Chapter.this, 144.0F) > AppState.screenWidth - 20) {
							margin.leftMargin = (AppState.screenWidth - 20)
									- DisplayUtil.dpToPx(Chapter.this, 144.0F);
						}
						// Places the pad one text height above the touch, in visible coordinates.
						// Example: y=1000, pad height 200, textSize 40, scrollY 900 gives -140,
						// which is under 40, so the pad moves below the touch to 1000+40-900=140.
						margin.topMargin = (int) (event.getY()
								- clickPad.getHeight()
								- contentView.getTextSize() - scrollView
								.getScrollY());
						if (margin.topMargin < contentView.getTextSize()) {
							margin.topMargin = (int) (event.getY()
									+ contentView.getTextSize() - scrollView
									.getScrollY());
						}
					} catch (Exception e) {
					}
					break;
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					// Looks up the word in pageLines[2], the string refreshContent puts into
					// contentView, at the selection start the view set during this touch.
					selectedWord = AppState.wordAt(pageLines[2],
							contentView.getSelectionStart());
					try {
						if (!selectedWord.equals("")) {
							clickPad.setVisibility(View.VISIBLE);
							clickPad.setLayoutParams(margin);
							clickPad.requestLayout();
							clickPad.invalidate();
							// Each show queues its own hide message. Shown at t=0 and again at
							// t=5000, the first message arrives at 8000 with only 3000 ms since
							// the last show, so the pad stays; the second, at 13000, hides it.
							lastTouchTime = System.currentTimeMillis();
							handler.sendEmptyMessageDelayed(1, clickPadDelay);
						} else {
							clickPad.setVisibility(View.GONE);
						}
					} catch (Exception e) {
					}
					break;
				}
				return false;
			}
		});
		this.pageView = (TextView) findViewById(R.id.ChapterPage);
		// With no chapter list and no list items, only the message is shown; clickPad, adLayout
		// and the other fields stay null, which the touch listener and onResume check.
		if (AppState.chapters == null
				&& WordRepository.loadListItems(this, AppState.bookId) == null) {
			AppState.showMessage(this, R.string.msg_hint, R.string.msg_nobookfile);
		} else { // - 页数
			// pageIndex is zero-based and shown one-based.
			pageView.setText("" + (AppState.pageIndex + 1) + ""
					+ AppState.chapters.size() + "");
			// applyTheme needs contentView, which was created above.
			applyTheme();
			menuButton = (Button) this.findViewById(R.id.chapterMenuBtn);
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openOptionsMenu();
				}
			});
			btn = (Button) this.findViewById(R.id.chapterDirBtn);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The directory and back buttons save the reading position first because they
					// leave this page.
					BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex,
							scrollView.getScrollY());
					AppState.openDirectory(Chapter.this);
				}
			});
			btn = (Button) findViewById(R.id.chapterBack);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex,
							scrollView.getScrollY());
					AppState.backToList(Chapter.this, Chapter.this);
				}
			});
			nextButton = (Button) findViewById(R.id.chapterNext);
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppState.nextChapter(Chapter.this, Chapter.this);
				}
			});
			downButton = (Button) findViewById(R.id.ChapterDown);
			// The down button is shown only when the screen fits more than eight 48dp buttons; at
			// density 2 that means wider than 768 px.
			if (AppState.screenWidth > DisplayUtil.dpToPx(Chapter.this, 48.0F) * 8) {
				downButton.setVisibility(View.VISIBLE);
			}
			downButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scrollDown();
				}
			});
			boolean hasTopic = (BookApi.getJsonInt(AppState.bookConfig, "UUT") > 0);
			btn = (Button) findViewById(R.id.chapterTestBtn);
			if (hasTopic) {
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppState.openTest(Chapter.this);
					}
				});
			} else {
				btn.setVisibility(View.GONE);
			}
			boolean hasWord = (BookApi.getJsonInt(AppState.bookConfig, "UUW") > 0);
			// The word button is also shown when the type code for "UUW" is 100 and this is not
			// the first page.
			if (hasWord || (BookApi.getTypeCode("UUW") == 100 && AppState.pageIndex > 0)) {
				hasWord = true;
			}
			wordButton = (Button) findViewById(R.id.wordBtn);
			if (hasWord) {
				wordButton.setVisibility(View.VISIBLE);
				wordButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppState.openWordList(Chapter.this);
					}
				});
			} else {
				wordButton.setVisibility(View.GONE);
			}
			readButton = (Button) findViewById(R.id.readBtn);
			// Subtitle mode is tested before mp3 mode, so a config value of 2 or type code 2000
			// wins over 1 or 1000; the type-code paths apply only past the first page.
			int audioType = BookApi.getJsonInt(AppState.bookConfig, "UUM");
			boolean hasAudio = false;
			try {
				int typeCode = BookApi.getTypeCode("UUM");
				if (audioType == 2 || (typeCode == 2000 && AppState.pageIndex > 0)) {
					hasAudio = true;
					readMode = 2;
					readButton.setBackgroundResource(R.drawable.btn_subtitle1);
				} else if (audioType == 1 || (typeCode == 1000 && AppState.pageIndex > 0)) {
					hasAudio = true;
					readMode = 1;
					readButton.setBackgroundResource(R.drawable.btn_mp3a);
				} else {
					readMode = 0;
				}
			} catch (Exception e) {
			}
			if (hasAudio) {
				readButton.setVisibility(View.VISIBLE);
				readButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Access is checked on each tap. The download URL is the "UMU" value read
						// from the current chapter's U3 JSON, and readButton is handed to the
						// downloader.
						if (!AppState.hasBookAccess(Chapter.this, AppState.bookId)) {
							AppState.showMessage(Chapter.this, R.string.msg_hint,
									R.string.msg_needvip);
						} else {
							String urlPath = BookApi.getJsonValue(
									AppState.chapters.get(AppState.pageIndex).getU3()
											.trim(), "UMU");
							Mp3Downloader downloader = new Mp3Downloader(
									Chapter.this,
									readButton,
									AppState.bookId,
									AppState.chapters.get(AppState.pageIndex)
											.getId(), urlPath);
							downloader.startDownload();
						}
					}
				});
			} else {
				readButton.setVisibility(View.GONE);
			}
			boolean hasScene = (BookApi.getJsonInt(AppState.bookConfig, "UUD") > 0);
			sceneButton = (Button) findViewById(R.id.sceneBtn);
			if (hasScene) {
				sceneButton.setVisibility(View.VISIBLE);
				sceneButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						JsBridge.loadBookChapters(Chapter.this, AppState.bookId,
								AppState.chapters.get(AppState.pageIndex).getId());
					}
				});
			} else {
				sceneButton.setVisibility(View.GONE);
			}
			adLayout = (LinearLayout) findViewById(R.id.ad);
			chapterLayout = (LinearLayout) findViewById(R.id.chapterRL);
			paddingLayout = (LinearLayout) findViewById(R.id.chapterPadding);
			// clickPad is assigned only in this branch, so its null check in the touch listener
			// marks a page without a book.
			clickPad = (LinearLayout) findViewById(R.id.clickOnePad);
			clickPad.setVisibility(View.GONE);
			// Loaded here and read by refreshContent, which onResume calls after onCreate.
			pageLines = WordRepository.loadCardFields(this);
			// One second after setup, message 2 shows the ad and chains the scroll restore and the
			// ad refresh loop.
			handler.sendEmptyMessageDelayed(2, 1000);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adLayout == null) // no book file: onCreate set up no page
			return;
		// Resuming on the same page keeps the drawn text and its scroll position instead of
		// redrawing.
		if (lastPage == -1 || lastPage != AppState.pageIndex) {
			this.refreshContent();
		}
		if (!AppState.isAdEnabled(this)) {
			adLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// removeCallbacksAndMessages(null) clears every pending message and runnable, so no
			// pad hide, scroll restore or ad refresh runs after destroy.
			handler.removeMessages(6);
			handler.removeCallbacks(refreshAdRunnable);
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}
		AdManager.getInstance().destroyBaiduBanner(this);
		// The position is saved even when onCreate found no book, since scrollView is always set.
		BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex,
				scrollView.getScrollY());
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the back key, so the default finish does not run; backToList
			// handles the navigation.
			result = true;
			BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex,
					scrollView.getScrollY());
			AppState.backToList(this, this);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
		// Screen size is refreshed before the width test decides whether the down button fits.
		AppState.updateScreenSize(this);
		if (AppState.screenWidth > 320) { // - 320宽的屏幕显示不了此键
			downButton.setVisibility(View.VISIBLE);
		} else {
			downButton.setVisibility(View.GONE);
		}
		super.onConfigurationChanged(newConfig);
	}

	private void toggleOrientation() {
		// Requests the opposite of the current orientation; any other orientation value leaves the
		// request unchanged.
		int screenOrientation = getResources().getConfiguration().orientation;
		if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		AppState.updateScreenSize(this);
	}

	/**
	 * Scrolls by the viewport height minus one line, so the last visible line stays on screen.
	 * Example: height 1600 and line height 60 scroll 1540 px; ScrollView clamps at the end of the
	 * content.
	 */
	private void scrollDown() {
		int h = scrollView.getHeight();
		scrollView.scrollBy(0, h - contentView.getLineHeight());
		BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex,
				scrollView.getScrollY());
	}

	/**
	 * Asks the handler to hide the word pad once the delay has passed.
	 */
	private class HidePadTask extends TimerTask {
		/**
		 * Sends message 1 instead of touching clickPad, because a TimerTask runs on the Timer's
		 * own thread while the handler runs on the thread that created the activity; the
		 * lastTouchTime check still applies.
		 */
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	}

	/**
	 * Holds the activity only weakly, so queued delayed messages do not keep it alive; once it is
	 * collected, messages are ignored.
	 */
	private static class ChapterHandler extends android.os.Handler {
		WeakReference<Chapter> chapterRef = null;

		ChapterHandler(Chapter chapter) {
			chapterRef = new WeakReference<Chapter>(chapter);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				final Chapter chapter = chapterRef.get();
				if (chapter == null
						|| Thread.currentThread().isInterrupted()) {
					return;
				}
				try {
					switch (msg.what) {
						case 1: {
							// With the default delay of 8000, the pad hides only when more than
							// 7800 ms have passed since it was last shown.
							if (System.currentTimeMillis() - chapter.lastTouchTime > chapter.clickPadDelay - 200) {
								chapter.clickPad.setVisibility(View.GONE);
							}
							break;
						}
						case 2: {
							AppState.showAd(chapter, chapter.adLayout);
							// Message 2 runs once: the scroll restore follows after 500 ms and the
							// first ad refresh after 120 s.
							chapter.handler.sendEmptyMessageDelayed(6, 1000 * 120);
							chapter.handler.sendEmptyMessageDelayed(3, 500);
							break;
						}
						case 3: {
							// Restores AppState.scrollPosition, which the bookmark menu item sets
							// before opening bookmarks.
							chapter.scrollView.scrollTo(0, AppState.scrollPosition);
							break;
						}
						case 6: {
							// Reschedules itself after (adCounter + 120) seconds, for example 150
							// s when adCounter is 30, until onDestroy clears the queue.
							chapter.handler.post(chapter.refreshAdRunnable);
							chapter.handler.sendEmptyMessageDelayed(6,
									(AdManager.adCounter + 120) * 1000);
							break;
						}
					}
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The toolbar and page label switch together, with paddingLayout always in the opposite state;
	 * onPrepareOptionsMenu reads chapterLayout to label menu item 2.
	 */
	public void toggleChapterLayout() {
		if (chapterLayout.getVisibility() == View.VISIBLE) {
			chapterLayout.setVisibility(View.GONE);
			pageView.setVisibility(View.GONE);
			paddingLayout.setVisibility(View.VISIBLE);
		} else {
			chapterLayout.setVisibility(View.VISIBLE);
			pageView.setVisibility(View.VISIBLE);
			paddingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Leaving full screen clears the flag through the window attributes and also clears
	 * FLAG_LAYOUT_NO_LIMITS. The new state is then flipped in AppState and saved as "1" or "0",
	 * and onCreate applies it.
	 */
	private void toggleFullScreen() {
		if (AppState.fullScreen) {
			WindowManager.LayoutParams attr = this.getWindow().getAttributes();
			attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().setAttributes(attr);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		AppState.fullScreen = !AppState.fullScreen;
		BookDataStore.putKeyValue(this, "PREF_FULLSCREEN",
				AppState.fullScreen ? "1" : "0");
	}

	/**
	 * selectedStyle starts as the current index, so confirming without a tap keeps the style. Only
	 * the update button writes styleIndex, reapplies the theme and saves it.
	 */
	private void showStyleDialog() {
		final String[] items = new String[] { "", "", "", "",
				"", "", "" };
		selectedStyle = AppState.styleIndex;
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon_font)
				.setTitle(R.string.str_style)
				.setSingleChoiceItems(items, AppState.styleIndex,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								selectedStyle = which;
							}
						}).setPositiveButton(R.string.str_update,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AppState.styleIndex = selectedStyle;
								applyTheme();
								BookDataStore.putKeyValue(Chapter.this, "PREF_STYLEINDEX",
										AppState.styleIndex + "");
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.str_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	private void applyTheme() {
		// Maps styleIndex to background and text colors; values outside 0–6 fall back to white
		// with black text.
		switch (AppState.styleIndex) {
		case 0: {
			contentView.setBackgroundColor(Color.LTGRAY);
			contentView.setTextColor(Color.BLACK);
			break;
		}
		case 1: {
			contentView.setBackgroundColor(Color.WHITE);
			contentView.setTextColor(Color.BLACK);
			break;
		}
		case 2: {
			contentView.setBackgroundColor(Color.BLACK);
			contentView.setTextColor(Color.WHITE);
			break;
		}
		case 3: {
			contentView.setBackgroundColor(Color.parseColor(""));
			contentView.setTextColor(Color.BLACK);
			break;
		}
		case 4: {
			contentView.setBackgroundColor(Color.BLACK);
			contentView.setTextColor(Color.LTGRAY);
			break;
		}
		case 5: {
			contentView.setBackgroundColor(Color.parseColor(""));
			contentView.setTextColor(Color.parseColor(""));
			break;
		}
		case 6: {
			contentView.setBackgroundColor(Color.parseColor(""));
			contentView.setTextColor(Color.BLACK);
			break;
		}
		default: {
			contentView.setBackgroundColor(Color.WHITE);
			contentView.setTextColor(Color.BLACK);
		}
		}
	}

	/**
	 * A missing page, or one whose fields 0 and 2 are both blank, moves on to the next chapter. An
	 * exception leaves lastPage unchanged, so the next onResume tries again.
	 */
	private void refreshContent() {
		try {
			if (pageLines == null
					|| ("".equals(pageLines[0].trim()) && "".equals(pageLines[2]
							.trim()))) {
				AppState.nextChapter(this, Chapter.this);
				return;
			}
			// The read button shows the playing image while AudioPlayer plays and the idle image
			// otherwise, in the form chosen by readMode.
			if (AudioPlayer.getInstance().isPlaying()) {
				if (readMode == 2) {
					readButton.setBackgroundResource(R.drawable.btn_subtitle2);
				} else if (readMode == 1) {
					readButton.setBackgroundResource(R.drawable.btn_mp3b);
				} else {
					readButton.setBackgroundResource(R.drawable.btn_read2);
				}
			} else {
				if (readMode == 2) {
					readButton.setBackgroundResource(R.drawable.btn_subtitle1);
				} else if (readMode == 1) {
					readButton.setBackgroundResource(R.drawable.btn_mp3a);
				} else {
					readButton.setBackgroundResource(R.drawable.btn_read1);
				}
			}
			// The title uses U1 unless it is blank after trimming, in which case it uses U2.
			titleView
					.setText(AppState.chapters.get(AppState.pageIndex).getU1().trim().length() == 0 ? AppState.chapters
							.get(AppState.pageIndex).getU2() : AppState.chapters.get(
							AppState.pageIndex).getU1());
			// An unknown book shows a database error and a user without VIP access sees a message;
			// only otherwise is the page text shown.
			if (AppState.findBook(AppState.bookId) == null) {
				contentView.setText(R.string.msg_dberror);
			} else if (!AppState.isVip(this)) {
				contentView
						.setText(AppState.languageMode == 1 ? R.string.msg_needvip
								: R.string.msg_pay_tobuy);
				AppState.showMessage(Chapter.this, R.string.msg_hint,
						R.string.msg_needvip);
			} else {
				contentView.setText(new String(pageLines[2]));
			}
			lastPage = AppState.pageIndex;
			if (contentView.getSelectionStart() < 2) { // - 把第一个字符设置为选中状态
				contentView.setSelection(0, 1);
			}
		} catch (Exception e) {
		}
	}

	// - 翻页
	private void showPageDialog() {
		// The field starts at the one-based current page. Input from 1 to chapters.size() opens
		// that page; with 12 chapters, 13 shows msg_inputnum1, text that is not a number shows
		// msg_inputnum2, and the dialog closes in every case.
		final EditText input = new EditText(this);
		input.setText(AppState.pageIndex + 1 + "");
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon_page)
				.setTitle("" + AppState.chapters.size() + "")
				.setView(input)
				.setPositiveButton(R.string.str_read,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									int page = Integer.parseInt(input.getText()
											.toString().trim());
									if (page > 0 && page <= AppState.chapters.size()) {
										AppState.openChapter(Chapter.this,
												Chapter.this, page);
									} else {
										AppState.showMessage(Chapter.this,
												R.string.msg_hint,
												R.string.msg_inputnum1);
									}
								} catch (Exception e) {
									AppState.showMessage(Chapter.this,
											R.string.msg_hint,
											R.string.msg_inputnum2);
								}
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.str_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).create().show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Dialogs shown through showDialog are created once per id and then reused, so the field
		// is prefilled with the size that was current when the dialog was first built.
		case 3: {
			final EditText input = new EditText(this);
			input.setText(AppState.textSize + "");
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			return new AlertDialog.Builder(this).setIcon(R.drawable.icon_font)
					.setTitle(R.string.str_setupsize).setView(input)
					.setPositiveButton(R.string.str_update, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = input.getText().toString().trim();
							try {
								int size = Integer.parseInt(value);
								// Accepts pixel sizes from 12 to 100 inclusive; an accepted size
								// is applied at once and saved under PREF_TEXTSIZE.
								if (size < 12 || size > 100) {
									AppState.showMessage(Chapter.this,
											R.string.msg_hint,
											R.string.msg_inputnum1);
								} else {
									AppState.textSize = size;
									contentView.setTextSize(
											TypedValue.COMPLEX_UNIT_PX, size);
									BookDataStore.putKeyValue(Chapter.this, "PREF_TEXTSIZE",
											AppState.textSize + "");
								}
							} catch (Exception e) {
								AppState.showMessage(Chapter.this,
										R.string.msg_hint,
										R.string.msg_inputnum2);
							}
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.str_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
		}
		default: {
			return super.onCreateDialog(id);
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens, so the labels of items 2 and 10 follow the
		// current toolbar and full-screen state.
		menu.clear();
		MenuItem menuItem = menu.add(0, 4, 1, R.string.go_bookmark);
		menuItem.setIcon(R.drawable.icon_bookmark);
		menuItem = menu.add(0, 3, 2, R.string.go_textsize);
		menuItem.setIcon(R.drawable.icon_font);
		menuItem = menu.add(0, 5, 3, R.string.go_page);
		menuItem.setIcon(R.drawable.icon_page);
		if (chapterLayout.getVisibility() == View.VISIBLE) {
			menuItem = menu.add(0, 2, 3, R.string.go_hide);
			menuItem.setIcon(R.drawable.refresh);
		} else {
			menuItem = menu.add(0, 2, 3, R.string.go_hide2);
			menuItem.setIcon(R.drawable.refresh);
		}
		menuItem = menu.add(0, 9, 4, R.string.app_screen);
		menuItem.setIcon(R.drawable.icon_s);
		menuItem = menu.add(0, 7, 7, R.string.go_shelf);
		menuItem.setIcon(R.drawable.icon_shelf);
		menuItem = menu.add(0, 11, 8, R.string.str_style);
		menuItem.setIcon(R.drawable.icon_setup);
		menuItem = menu.add(0, 10, 9,
				AppState.fullScreen ? R.string.app_screen1 : R.string.app_screen2);
		menuItem.setIcon(R.drawable.icon_setup);
		menuItem = menu.add(0, 1, 12, R.string.app_quit);
		menuItem.setIcon(R.drawable.icon_close);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The position is saved before any choice; item 4 also copies it into
		// AppState.scrollPosition, and ids not tested here, such as 1, exit the app.
		BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex,
				scrollView.getScrollY());
		if (item.getItemId() == 3) {
			showDialog(3);
		} else if (item.getItemId() == 4) {
			AppState.scrollPosition = scrollView.getScrollY();
			AppState.openBookmarks(this);
		} else if (item.getItemId() == 2) {
			toggleChapterLayout();
		} else if (item.getItemId() == 9) {
			toggleOrientation();
		} else if (item.getItemId() == 7) {
			AppState.backToList(this, this);
		} else if (item.getItemId() == 5) {
			showPageDialog();
		} else if (item.getItemId() == 10) {
			toggleFullScreen();
		} else if (item.getItemId() == 11) {
			showStyleDialog();
		} else {
			AppState.exitApp(this);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Posted by handler message 6 and removed in onDestroy.
	 */
	private Runnable refreshAdRunnable = new Runnable() {
		@Override
		public void run() {
			AppState.refreshAd(Chapter.this);
		}
	};
}
