/*
 * Shows one chapter of a book as a scrollable page of text in one of two languages, with toolbar
 * buttons whose visibility and icons come from integer flags in AppState.bookConfig. onCreate
 * builds the text view, wires the buttons and loads the card fields into texts, and onResume
 * renders them through refreshPage whenever the shared AppState.pageIndex differs from the page
 * last drawn. Tapping a word places a floating pad of word actions near the touch point, and
 * PageHandler hides it once clickPadDelay passes without a newer tap. PageHandler also shows the
 * ad, restores the saved scroll offset and repeats the ad refresh until onDestroy clears its
 * queue. The reading position is saved to BookDataStore before leaving, opening the directory or
 * menu actions, scrolling down and destroying.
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
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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

public class ChapterBi extends Activity {

	private Typeface typeface;

	private TextView titleView;
	private Button menuButton, nextButton, downButton, wordButton, readButton, biButton, sceneButton;
	private PageTextView textView;
	private ScrollView scrollView;
	private TextView pageView;

	/**
	 * Card fields from WordRepository.loadCardFields; index 2 holds the page text for languageMode
	 * 1 and index 3 the text for every other mode, while refreshPage treats blank fields 0 and 2
	 * as an empty chapter.
	 */
	private String[] texts;

	/**
	 * Pending choice of the style dialog, copied into AppState.styleIndex only when the update
	 * button is pressed.
	 */
	private int selectedStyle = 0;
	/**
	 * Milliseconds the word pad stays visible after the last tap; PageHandler hides it once more
	 * than this minus 200 ms has passed.
	 */
	private int clickPadDelay = 8000;
	private long lastTouchTime = 0;
	/**
	 * Word under the latest tap; an empty string means no word was hit and the pad is hidden.
	 */
	private String selectedWord = "";
	/**
	 * Starts at -1 so the first onResume always renders, then holds the page index refreshPage
	 * last drew.
	 */
	private int lastPage = -1;
	/**
	 * Chosen once in onCreate from the "UUM" config value and used by refreshPage to pick the read
	 * button's icon set.
	 */
	private byte audioMode = 0; // 0=朗读, 1=MP3, 2=字幕

	private LinearLayout adLayout, chapterLayout, paddingLayout, clickLayout;

	/**
	 * Holds the activity only weakly, so delayed messages queued here do not keep a finished
	 * activity reachable.
	 */
	private PageHandler handler = new PageHandler(this);
	/**
	 * Posted by message 6 each time the ad refresh interval elapses; onDestroy removes it with all
	 * other queued work.
	 */
	private Runnable refreshAdRunnable = new Runnable() {
		@Override
		public void run() {
			AppState.refreshAd(ChapterBi.this);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (AppState.fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.chapterbi);

		// Refreshes AppState.screenWidth, which the touch clamp and the down button check below
		// read.
		AppState.updateScreenSize(this);
		ActivityStack.push(this);

		typeface = Typeface
				.createFromAsset(getAssets(), "segoeui.ttf");

		titleView = (TextView) findViewById(R.id.ChapterTitleBi);
		Button searchBtn = (Button) findViewById(R.id.searchWordBiBtn);
		searchBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clickLayout.setVisibility(View.GONE);
				AppState.searchWord(ChapterBi.this, selectedWord);
			}
		});
		Button practiceBtn = (Button) findViewById(R.id.pracWordBiBtn);
		practiceBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clickLayout.setVisibility(View.GONE);
				AppState.practiceWord(ChapterBi.this, selectedWord);
			}
		});
		Button oralBtn = (Button) findViewById(R.id.oralWordBiBtn);
		oralBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clickLayout.setVisibility(View.GONE);
				AppState.oralWord(ChapterBi.this, selectedWord);
			}
		});

		scrollView = (ScrollView) findViewById(R.id.ScrollViewChapterBi);
		scrollView.setBackgroundColor(Color.WHITE);
		// A ScrollView accepts only one child, so the layout's child is removed before the
		// PageTextView is added.
		scrollView.removeAllViews();
		textView = new PageTextView(this);
		textView.setTextColor(Color.BLACK);
		// Size is in raw pixels, the same unit the text size dialog stores back into
		// AppState.textSize.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppState.textSize);
		textView.setTypeface(typeface);
		scrollView.addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		textView.requestFocus();
		
		// Returns false on every event so the text view still handles the touch and moves its
		// selection, whose start is read on move and up.
		textView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (clickLayout == null) // no book file: no page to tap
					return false;
				MarginLayoutParams params = (MarginLayoutParams) clickLayout
						.getLayoutParams();
				switch (event.getAction()) {
				// Only the pad position is computed here; params is the pad's own layout params
				// object and is applied on move or up if a word was hit.
				case MotionEvent.ACTION_DOWN:
					params.leftMargin = (int) (event.getX()
							- scrollView.getScrollX());
					// Keeps the 144 dp wide pad 20 px inside the right edge; e.g. screenWidth 720
					// at density 2 (288 px), a touch at x 600 gives 888 > 700, so leftMargin
					// becomes 720 - 20 - 288 = 412.
					if (params.leftMargin + DisplayUtil.dpToPx(ChapterBi.this, 144.0F) > (AppState.screenWidth - 20))
						params.leftMargin = AppState.screenWidth - 20
								- DisplayUtil.dpToPx(ChapterBi.this, 144.0F);
					// Places the pad above the touch by its own height plus one text line; if that
					// would land within one text size of the top it goes one line below instead,
					// e.g. y 50, pad 100, text 40 gives -90, which is under 40, so topMargin
					// becomes 90.
					params.topMargin = (int) (event.getY()
							- clickLayout.getHeight()
							- textView.getTextSize()
							- scrollView.getScrollY());
					if (params.topMargin < textView.getTextSize())
						params.topMargin = (int) (event.getY()
								+ textView.getTextSize() - scrollView.getScrollY());
					break;
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					// Reads the same string refreshPage put in the view, so the selection offset
					// indexes the visible text.
					String str = AppState.languageMode == 1 ? texts[2] : texts[3];
					selectedWord = AppState.wordAt(str, textView
							.getSelectionStart());
					try {
						if (!selectedWord.equals("")) {
							clickLayout.setVisibility(View.VISIBLE);
							clickLayout.setLayoutParams(params);
							clickLayout.requestLayout();
							clickLayout.invalidate();
							lastTouchTime = System.currentTimeMillis();
							// Every tap queues another message 1; older ones find a recent
							// lastTouchTime and do nothing, so only the last tap's timer hides the
							// pad.
							handler.sendEmptyMessageDelayed(1, clickPadDelay);
						} else {
							clickLayout.setVisibility(View.GONE);
						}
					} catch (Exception e) {
					}
					break;
				}
				return false;
			}

		});

		pageView = (TextView) findViewById(R.id.ChapterPageBi);
		// On this early return adLayout and clickLayout stay null, which is why the touch listener
		// and onResume test them before use.
		if (AppState.chapters == null
				&& WordRepository.loadListItems(this, AppState.bookId) == null) {
			AppState.showMessage(this, R.string.msg_hint, R.string.msg_nobookfile);
			return;
		}

		String s = AppState.languageMode == 5 ? "" + (AppState.pageIndex + 1) + ""
				+ AppState.chapters.size() + "" : "" + (AppState.pageIndex + 1) + ""
				+ AppState.chapters.size() + "";
		pageView.setText(s);

		// textView must already exist because applyTheme colors it; the text itself is filled
		// later by refreshPage.
		applyTheme();

		menuButton = (Button) findViewById(R.id.chapterMenuBtnBi);
		if (!AppState.singleMode) {
			menuButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openOptionsMenu();
				}
			});
		} else {
			menuButton.setVisibility(View.GONE);
		}

		Button btn = (Button) findViewById(R.id.chapterDirBtnBi);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Saving the offset first lets the reader come back to the same place after
				// choosing from the directory.
				BookDataStore.saveReadingPosition(AppState.bookId,
						AppState.pageIndex, scrollView.getScrollY());
				AppState.openDirectory(ChapterBi.this);
			}
		});

		btn = (Button) findViewById(R.id.chapterBackBi);
		// languageMode 5 selects the alternate icon, the same test used for the bilingual button
		// here and in toggleBi.
		if (AppState.languageMode == 5)
			btn.setBackgroundResource(R.drawable.btn_undo2);
		else
			btn.setBackgroundResource(R.drawable.btn_undo);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				BookDataStore.saveReadingPosition(AppState.bookId,
						AppState.pageIndex, scrollView.getScrollY());
				if (AppState.singleMode)
					AppState.exitReader(ChapterBi.this, ChapterBi.this); 
				else
					AppState.backToList(ChapterBi.this, ChapterBi.this); 
			}
		});

		nextButton = (Button) findViewById(R.id.chapterNextBi);
		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AppState.nextChapter(ChapterBi.this, ChapterBi.this);
			}
		});

		downButton = (Button) findViewById(R.id.chapterDownBi);
		// The button is shown in single mode or on screens wider than 370 px;
		// onConfigurationChanged later decides with a 320 px width only.
		if (AppState.singleMode || AppState.screenWidth > 370) {
			downButton.setVisibility(View.VISIBLE);
		}
		downButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				scrollDown();
			}
		});

		// A positive "UUT" config value shows the test button; zero or less hides it.
		boolean enabled = BookApi.getJsonInt(AppState.bookConfig, "UUT") > 0;
		final Button testBtn = (Button) findViewById(R.id.chapterTestBtnBi);
		if (enabled) {
			testBtn.setVisibility(View.VISIBLE);
			testBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					AppState.openTest(ChapterBi.this);
				}
			});
		} else {
			testBtn.setVisibility(View.GONE);
		}

		// The word list button shows when "UUW" is positive in the config, or when its type code
		// is 100 and the page is not the first.
		byte flag = 0;
		enabled = BookApi.getJsonInt(AppState.bookConfig, "UUW") > 0;
		if (enabled) {
			flag = 1;
		} else {
			if (BookApi.getTypeCode("UUW") == 100
					&& AppState.pageIndex > 0) {
				flag = 1;
			}
		}
		wordButton = (Button) findViewById(R.id.chapterWordBtnBi);
		if (flag > 0) {
			wordButton.setVisibility(View.VISIBLE);
			wordButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					AppState.openWordList(ChapterBi.this);
				}
			});
		} else {
			wordButton.setVisibility(View.GONE);
		}

		// Subtitle mode is tested before MP3 mode; e.g. feature 0 with module 1000 on page index 3
		// gives audioMode 1, and if neither matches the read button is hidden and audioMode stays
		// 0.
		audioMode = 0;
		flag = 0;
		readButton = (Button) findViewById(R.id.chapterReadBtnBi);
		int feature = BookApi.getJsonInt(AppState.bookConfig, "UUM");
		try {
			int module = BookApi.getTypeCode("UUM");
			if (feature == 2 || (module == 2000 && AppState.pageIndex > 0)) {
				audioMode = 2;
				flag = 1;
				readButton.setBackgroundResource(R.drawable.btn_subtitle1);
			} else if (feature == 1 || (module == 1000 && AppState.pageIndex > 0)) {
				audioMode = 1;
				flag = 1;
				readButton.setBackgroundResource(R.drawable.btn_mp3a);
			}
		} catch (Exception e) {
		}
		if (flag > 0) {
			readButton.setVisibility(View.VISIBLE);
			readButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Without access to the book only a message is shown and no download starts.
					if (!AppState.hasBookAccess(
							ChapterBi.this, AppState.bookId)) { 
						AppState.showMessage(ChapterBi.this,
								R.string.msg_hint, R.string.msg_needvip);
						return;
					}

					// The MP3 location is the "UMU" value of the current chapter's U3 JSON; the
					// downloader also gets readButton and the chapter id.
					String urlPath = BookApi.getJsonValue(
							AppState.chapters.get(AppState.pageIndex).getU3().trim(), "UMU");
					Mp3Downloader mp3Downloader = new Mp3Downloader(
							ChapterBi.this, readButton, AppState.bookId,
							AppState.chapters.get(AppState.pageIndex).getId(), urlPath);
					mp3Downloader.startDownload();
				}
			});
		} else {
			readButton.setVisibility(View.GONE);
		}

		feature = BookApi.getJsonInt(AppState.bookConfig, "UUC");
		// The bilingual toggle appears only for "UUC" values 4, 5 or 7.
		enabled = feature == 4 
				|| feature == 5 
				|| feature == 7; 
		biButton = (Button) findViewById(R.id.biBtn);
		if (enabled) {
			biButton.setVisibility(View.VISIBLE);
			if (AppState.languageMode == 5)
				biButton.setBackgroundResource(R.drawable.btn_textc);
			else
				biButton.setBackgroundResource(R.drawable.btn_texte);
			biButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					toggleBi();
				}
			});
		} else {
			biButton.setVisibility(View.GONE);
		}

		enabled = BookApi.getJsonInt(AppState.bookConfig, "UUD") > 0;
		sceneButton = (Button) findViewById(R.id.sceneBiBtn);
		if (enabled) {
			sceneButton.setVisibility(View.VISIBLE);
			sceneButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Passes the current chapter's id so the scene view opens at this chapter.
					JsBridge.loadBookChapters(ChapterBi.this, AppState.bookId, AppState.chapters.get(AppState.pageIndex).getId());
				}
			});
		} else {
			sceneButton.setVisibility(View.GONE);
		}

		adLayout = (LinearLayout) findViewById(R.id.adBi);

		chapterLayout = (LinearLayout) findViewById(R.id.chapterRLBi);
		paddingLayout = (LinearLayout) findViewById(R.id.chapterBiPadding);
		clickLayout = (LinearLayout) findViewById(R.id.clickBiPad);
		// The pad starts hidden and only a tap on a word shows it.
		clickLayout.setVisibility(View.GONE);

		// Loaded last in onCreate; onResume, which runs after onCreate, renders them through
		// refreshPage.
		texts = WordRepository.loadCardFields(this);

		// Message 2 after one second shows the ad and starts the scroll restore and ad refresh
		// chain.
		handler.sendEmptyMessageDelayed(2, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adLayout == null) // no book file: onCreate set up no page
			return;
		// Re-renders only when the page changed elsewhere, so returning to the same page keeps its
		// text and scroll offset.
		if (lastPage == -1 || lastPage != AppState.pageIndex)
			refreshPage();
		if (!AppState.isAdEnabled(this))
			adLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		try {
			// removeCallbacksAndMessages(null) drops every queued message and runnable, which ends
			// the self-rescheduling message 6 chain before the views go away.
			handler.removeMessages(6);
			handler.removeCallbacks(refreshAdRunnable);
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}
		AdManager.getInstance().destroyBaiduBanner(this);
		// Saves the scroll offset of the page on screen as the activity is destroyed.
		BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex, scrollView.getScrollY());
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The back key is consumed by returning true, after saving the position and leaving
		// through exitReader or backToList.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex, scrollView.getScrollY());
			if (AppState.singleMode)
				AppState.exitReader(this, this); 
			else
				AppState.backToList(this, this); 
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
		// Screen width is measured again because rotation changes it, and the down button is shown
		// only above 320 px.
		AppState.updateScreenSize(this);
		if (AppState.screenWidth > 320)
			downButton.setVisibility(View.VISIBLE);
		else
			downButton.setVisibility(View.GONE);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Requests the opposite of the current orientation; any other configuration value leaves the
	 * request unchanged.
	 */
	private void toggleOrientation() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		AppState.updateScreenSize(this);
	}

	private void scrollDown() {
		// Scrolls by the view height minus one line so the last visible line stays on screen; e.g.
		// height 1000 and line height 50 move 950 px.
		scrollView.scrollBy(0, scrollView.getHeight()
				- textView.getLineHeight());
		BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex, scrollView.getScrollY());
	}

	private void toggleBi() {
		// toggleLanguage changes AppState.languageMode; refreshPage then redraws the title and
		// text in the new language.
		AppState.toggleLanguage();
		if (AppState.languageMode == 5)
			biButton.setBackgroundResource(R.drawable.btn_textc);
		else
			biButton.setBackgroundResource(R.drawable.btn_texte);
		refreshPage();
	}

    /**
     * Hides the toolbar and page label and shows the padding layout in their place, or the
     * reverse; the menu label for item 2 follows chapterLayout's visibility.
     */
    public void toggleBottomPanel() {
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

	private void toggleFullscreen() {
		// Leaving fullscreen clears FLAG_FULLSCREEN from the window attributes and also clears
		// FLAG_LAYOUT_NO_LIMITS.
		if (AppState.fullScreen) {
			final WindowManager.LayoutParams attrs = getWindow()
					.getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		AppState.fullScreen = !AppState.fullScreen;
		// Stored as "1" or "0" under PREF_FULLSCREEN.
		BookDataStore.putKeyValue(this, "PREF_FULLSCREEN", AppState.fullScreen ? "1" : "0");
	}

	private void showStyleDialog() {
		String[] items = new String[] { "", "",
				"", "", "", "",
				"" };
		// Resetting to the current index means pressing update without a new pick keeps the style
		// unchanged.
		selectedStyle = AppState.styleIndex;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_font).setTitle(R.string.str_style)
            .setSingleChoiceItems(items, AppState.styleIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    selectedStyle = which;
                }
            })
            .setPositiveButton(R.string.str_update, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppState.styleIndex = selectedStyle;
                    applyTheme();
                    BookDataStore.putKeyValue(ChapterBi.this, "PREF_STYLEINDEX",
                            "" + AppState.styleIndex);
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
		builder.create().show();
	}

	/**
	 * Maps styleIndex 0 to 6 to background and text colors; any other value falls back to black on
	 * white.
	 */
	private void applyTheme() {
		switch (AppState.styleIndex) {
		case 0:
			textView.setBackgroundColor(Color.LTGRAY);
			textView.setTextColor(Color.BLACK);
			break;
		case 1:
			textView.setBackgroundColor(Color.WHITE);
			textView.setTextColor(Color.BLACK);
			break;
		case 2:
			textView.setBackgroundColor(Color.BLACK);
			textView.setTextColor(Color.WHITE);
			break;
		case 3:
			textView.setBackgroundColor(Color.parseColor(""));
			textView.setTextColor(Color.BLACK);
			break;
		case 4:
			textView.setBackgroundColor(Color.BLACK);
			textView.setTextColor(Color.LTGRAY);
			break;
		case 5:
			textView.setBackgroundColor(Color.parseColor(""));
			textView.setTextColor(Color.parseColor(""));
			break;
		case 6:
			textView.setBackgroundColor(Color.parseColor(""));
			textView.setTextColor(Color.BLACK);
			break;
		default:
			textView.setBackgroundColor(Color.WHITE);
			textView.setTextColor(Color.BLACK);
		}
	}

	private void refreshPage() {
		try {
			// A missing field set, or blank fields 0 and 2, moves on to the next chapter instead
			// of drawing this one.
			if (texts == null || ("".equals(texts[0].trim()) && "".equals(texts[2].trim()))) {
				AppState.nextChapter(this, this); 
				return;
			}

			// While audio plays, the second icon of the current mode's pair is used; otherwise the
			// first.
			if (AudioPlayer.getInstance().isPlaying()) {
				if (audioMode == 2)
					readButton.setBackgroundResource(R.drawable.btn_subtitle2);
				else if (audioMode == 1)
					readButton.setBackgroundResource(R.drawable.btn_mp3b);
				else
					readButton.setBackgroundResource(R.drawable.btn_read2);
			} else {
				if (audioMode == 2)
					readButton.setBackgroundResource(R.drawable.btn_subtitle1);
				else if (audioMode == 1)
					readButton.setBackgroundResource(R.drawable.btn_mp3a);
				else
					readButton.setBackgroundResource(R.drawable.btn_read1);
			}

			// Title is U1 in languageMode 1 and U2 in every other mode.
			titleView.setText(AppState.languageMode == 1 ? AppState.chapters
					.get(AppState.pageIndex).getU1() : AppState.chapters.get(AppState.pageIndex)
					.getU2());
			// Checks in order: a missing book shows a database error, a locked chapter shows a
			// purchase message, only then the text is drawn.
			if (AppState.findBook(AppState.bookId) == null) { 
				textView.setText(R.string.msg_dberror);
			} else if (!(AppState.isChapterUnlocked(this))) { 
				textView.setText(AppState.languageMode == 1 ? R.string.msg_needvip
						: R.string.msg_pay_tobuy);
				AppState.showMessage(this, R.string.msg_hint,
						R.string.msg_needvip);
			} else {
				String str = new String(AppState.languageMode == 1 ? texts[2] : texts[3]);
				textView.setText(str);
			}

			// Records the drawn page so onResume can skip redundant redraws.
			lastPage = AppState.pageIndex;
			// When the selection start is below 2, the first character is selected.
			if (textView.getSelectionStart() < 2)
				textView.setSelection(0, 1);
		} catch (Exception e) {
		}
	}

	/**
	 * Takes a 1-based page number; with 20 chapters, 0 or 21 shows msg_inputnum1, text that is not
	 * a number shows msg_inputnum2, and 1 to 20 open that chapter.
	 */
	private void showPageJumpDialog() {
		final EditText inputText = new EditText(this);
		inputText.setText("" + (AppState.pageIndex + 1));
		inputText.setInputType(InputType.TYPE_CLASS_NUMBER);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(R.drawable.icon_page).setTitle("" + AppState.chapters.size() + "")
				.setView(inputText).setPositiveButton(R.string.str_read,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									int page = Integer
											.parseInt(inputText.getText()
													.toString().trim());
									if (page > 0 && page <= AppState.chapters.size())
										AppState.openChapter(ChapterBi.this,
												ChapterBi.this, page);
									else
										AppState.showMessage(ChapterBi.this,
												R.string.msg_hint,
												R.string.msg_inputnum1);
								} catch (Exception e) {
									AppState.showMessage(ChapterBi.this,
											R.string.msg_hint,
											R.string.msg_inputnum2);
								}
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.str_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
		dialog.create().show();
	}

	/**
	 * Reached through showDialog(3); Android builds a managed dialog once per id and reuses it, so
	 * the input starts with the size from first creation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 3:
			final EditText inputText = new EditText(this);
			inputText.setText("" + AppState.textSize);
			inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon_font)
                .setTitle(R.string.str_setupsize).setView(inputText)
                .setPositiveButton(R.string.str_update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            int size = Integer.parseInt(inputText.getText().toString().trim());
                            // Only 12 to 100 px is applied and stored under PREF_TEXTSIZE; other
                            // numbers show msg_inputnum1.
                            if (size >= 12 && size <= 100) {
                                AppState.textSize = size;
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                                BookDataStore.putKeyValue(ChapterBi.this, "PREF_TEXTSIZE", "" + AppState.textSize);
                            } else {
                                AppState.showMessage(ChapterBi.this, R.string.msg_hint, R.string.msg_inputnum1);
                            }
                        } catch (Exception e) {
                            AppState.showMessage(ChapterBi.this, R.string.msg_hint, R.string.msg_inputnum2);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs each time the menu opens, so it is cleared and rebuilt to pick up the current
		// panel and fullscreen labels.
		menu.clear();
		// Single mode offers only bookmarks and text size.
		if (AppState.singleMode) {
            menu.add(Menu.NONE, 4, 1, R.string.go_bookmark2)
                    .setIcon(R.drawable.icon_bookmark);
            menu.add(Menu.NONE, 3,
                    2, R.string.go_textsize2).setIcon(R.drawable.icon_font);
        } else {
            menu.add(Menu.NONE, 4, 1, R.string.go_bookmark)
                    .setIcon(R.drawable.icon_bookmark);
            menu.add(Menu.NONE, 3, 2, R.string.go_textsize)
                    .setIcon(R.drawable.icon_font);
            menu.add(Menu.NONE, 5, 3, R.string.go_page)
                    .setIcon(R.drawable.icon_page);
            if (chapterLayout.getVisibility() == View.VISIBLE) {
                menu.add(Menu.NONE, 2, 3, R.string.go_hide)
                        .setIcon(R.drawable.refresh);
            } else {
                menu.add(Menu.NONE, 2, 3, R.string.go_hide2)
                        .setIcon(R.drawable.refresh);
            }
            menu.add(Menu.NONE, 9, 4, R.string.app_screen)
                    .setIcon(R.drawable.icon_s);
            menu.add(Menu.NONE, 7, 7, R.string.go_shelf)
                    .setIcon(R.drawable.icon_shelf);
            menu.add(Menu.NONE, 11, 8, R.string.str_style)
                    .setIcon(R.drawable.icon_setup);
            menu.add(Menu.NONE, 10, 9, AppState.fullScreen ? R.string.app_screen1 : R.string.app_screen2)
                    .setIcon(R.drawable.icon_setup);
            menu.add(Menu.NONE, 1, 12, R.string.app_quit)
                    .setIcon(R.drawable.icon_close);
        }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The position is saved before any menu action, including those that leave the reader.
		BookDataStore.saveReadingPosition(AppState.bookId, AppState.pageIndex, scrollView.getScrollY());
		if (item.getItemId() == 3) {
			showDialog(3);
		} else if (item.getItemId() == 4) {
			// Stored so that message 3 can scroll back to this offset.
			AppState.scrollPosition = scrollView.getScrollY();
			AppState.openBookmarks(this);
		} else if (item.getItemId() == 2) {
			toggleBottomPanel();
		} else if (item.getItemId() == 9) {
			toggleOrientation();
		} else if (item.getItemId() == 7) {
			AppState.backToList(this, this);
		} else if (item.getItemId() == 5) {
			showPageJumpDialog();
		} else if (item.getItemId() == 10) {
			toggleFullscreen();
		} else if (item.getItemId() == 11) {
			showStyleDialog();
		} else {
			// Any item id not matched above, including 1, exits the app.
			AppState.exitApp(this);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends message 1 through the handler, so the hide check runs on the handler's thread rather
	 * than the timer's.
	 */
	private class PageTimerTask extends TimerTask {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	}

	/**
	 * Static with a WeakReference so delayed messages, up to 120 s and more here, do not hold the
	 * activity.
	 */
	private static class PageHandler extends Handler {
		WeakReference<ChapterBi> activityRef = null;

		PageHandler(ChapterBi activityContext) {
			activityRef = new WeakReference<ChapterBi>(activityContext);
		}

		@Override
		public void handleMessage(Message message) {
			try {
				ChapterBi activity = activityRef.get();
				if (activity == null) {
					// Activity has already been garbage collected
					return;
				}
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				try {
					switch (message.what) {
					case 1:
						// E.g. with the 8000 ms delay, a message arriving 8000 ms after the last
						// tap hides the pad (8000 > 7800), while one arriving 5000 ms after a
						// newer tap leaves it.
						long dur = System.currentTimeMillis()
								- activity.lastTouchTime;
						if (dur > activity.clickPadDelay - 200)
							activity.clickLayout.setVisibility(View.GONE);
						break;
					case 2:
						// Shows the ad, schedules the first refresh in 120 s and the scroll
						// restore in 0.5 s.
						AppState.showAd(activity, activity.adLayout);
						activity.handler.sendEmptyMessageDelayed(6, 120000L);
						activity.handler.sendEmptyMessageDelayed(3, 500);
						break;
					case 3:
						// Restores the offset stored in AppState.scrollPosition once layout has
						// had time to run.
						activity.scrollView.scrollTo(0, AppState.scrollPosition);
						break;
					case 6:
						activity.handler.post(activity.refreshAdRunnable);
						// Reschedules itself every adCounter + 120 seconds, e.g. adCounter 30
						// gives 150000 ms, until onDestroy clears the queue.
						activity.handler.sendEmptyMessageDelayed(6, (AdManager.adCounter + 120) * 1000);
						break;
					}
				} catch (Exception e) {
				}
			} catch (Exception e) {

			}
		}
	}
}
