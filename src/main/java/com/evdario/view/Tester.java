/*
 * Runs a paper of test sections in a WebView in several modes: a start menu, a mode that counts
 * time up, a timed mode that counts down, an end-of-test mode and review of past attempts. A
 * delayed handler message loads the sections about a second after creation. showQuestion renders
 * the entry at questionIndex, and the state field, written only through setMode, decides which
 * buttons show and which timers run. Two self-rescheduling handler messages tick the whole-paper
 * timer and the per-section clock once a second, and -100 in either counter means no timer. Page
 * links and JavaScript dialogs are handled in-app, and the jstool bridge is attached only for
 * asset and download-host pages.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdario.bean.JsAgent;
import com.evdario.bean.Bookmark;
import com.evdario.courses.AppConfig;
import com.evdario.util.ActivityStack;
import com.evdario.util.AppState;
import com.evdario.util.AudioPlayer;
import com.evdario.util.BookDataStore;
import com.evdario.util.DataCallback;
import com.evdario.util.MusicDownloader;
import com.evdario.util.NetworkUtils;
import com.evdario.util.ReviewRenderer;
import com.evdario.util.WordRepository;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import me.misavex.library.newconceptuu.R;

public class Tester extends Activity

{
	private TextView titleView;

	private TextView timeView;

	private TextView clockView;

	/**
	 * Parent of the WebView; it is emptied in onDestroy before the WebView is destroyed.
	 */
	private RelativeLayout container;

	private WebView webView;

	private Button backButton;

	private Button penButton;

	private Button testButton;

	private Button reviewButton;

	private Button readButton;

	private Button sheetButton;

	private Button answerButton;

	private Button prevButton;

	private Button nextButton;

	// ---------------------------------------------------------------------------------------------

	private long bookId;

	private long chapterId;

	/**
	 * Stays null until handler message 3 runs, about one second after onCreate. showQuestion
	 * treats entries with getU7() of 0 as the paper's title page and all others as sections.
	 */
	private ArrayList<Bookmark> questions; // 当前章节的试题列表

	private HashMap<String, String> answers; // 答题记录，“0”为测试开始时间，“test”为试卷标题

	private long startTime; // 试题开始测试时间

	private int questionIndex; // 当前的试题

	/**
	 * 0 is the menu, 1 counts time up, 2 counts down, 3 follows the end of a counting-down run,
	 * and 4 shows review buttons. Both timers and showQuestion branch on this value.
	 */
	private int state; // 界面模式，见setMode()

	/**
	 * Time key of the attempt being shown or reviewed, as yyyyMMddHHmm digits. It starts as
	 * startTime and is replaced by the value carried in a doReview link.
	 */
	private long testTime;

	/**
	 * showQuestion sets this from the title entry's getU5(), and the pen button resets it to 0 so
	 * it counts up. Handler message 1 reads and updates it.
	 */
	private int timerSeconds = -100; // 总时间，-100表示没有用计时器

	/**
	 * Set per section from getU5(). In counting-up mode it restarts at 1, and handler message 2
	 * ticks it.
	 */
	private int clockSeconds = -100; // 单题时间，-100表示没有用计时器

	private long beginMillis = 0; // 开始测试的时间

	/**
	 * Passed to SheetDialog. nextQuestion resets it in state 2, so it holds the time the current
	 * section began.
	 */
	private long questionStartMillis = 0; // 当前题目开始的毫秒数

	// ---------------------------------------------------------------------------------------------

	private DataCallback completionCallback = new DataCallback()
	{
		@Override
		public void onResult(HashMap results)
		{
			// When the answer sheet reports a result, the test moves on. On the last section this
			// ends the test.
			nextQuestion();
		}
	};

	/**
	 * Serves both timers and the initial load. onDestroy removes all of its messages.
	 */
	private TimerHandler timerHandler = new TimerHandler(this);

	/**
	 * Static with a weak reference, so queued delayed messages do not keep the activity alive.
	 * Message 1 ticks timerSeconds, message 2 ticks clockSeconds, and message 3 loads the papers.
	 */
	private static class TimerHandler extends Handler
	{
		WeakReference<Tester> activityRef = null;

		TimerHandler(Tester activity)
		{
			activityRef = new WeakReference<Tester>(activity);
		}

		@Override
		public void handleMessage(Message message)
		{
			try
			{
				Tester tester = activityRef.get();

				if (tester != null)
				{
					switch (message.what)
					{
						case 1:
							// In countdown, a value of exactly 0 fires time-up once, while -100 or
							// any other negative value ends the loop without rescheduling.
							// Example: at 1 the tick decrements to 0 and reschedules, and the next
							// tick sees 0 and calls onTimeUp.
							if (tester.state == 2) // 状态2为倒计时
							{
								if (tester.timerSeconds < 1)
								{
									if (tester.timerSeconds > -1)
									{
										// Moving to the last index makes nextQuestion take its
										// last-section branch, so running out of total time ends
										// the whole test rather than advancing one section.
										tester.questionIndex = tester.questions.size() - 1; // 总时间到，从最后一个部分结束测试

										tester.onTimeUp();
									}
									break; // 递归结束
								}
								else
								{
									tester.timerSeconds--;
								}
							}
							else if (tester.state == 1) // 状态1为正计时
							{
								tester.timerSeconds++;

								// Example: 125 seconds shows 用时：2分5秒. At 120 the seconds part is
								// dropped, giving 用时：2分.
								tester.timeView.setText("用时：" + tester.timerSeconds / 60 + "分" + (tester.timerSeconds % 60 > 0 ? tester.timerSeconds % 60 + "秒" : ""));
							}

							// Each tick schedules the next, so the timer keeps running until
							// removeMessages(1) or the countdown's end branch. In modes other than
							// 1 and 2 it reschedules without changing anything.
							tester.timerHandler.sendEmptyMessageDelayed(1, 1000);
							break;
						case 2:
							if (tester.state == 2) // 状态2为倒计时
							{
								// Uses the same end rule as the total timer, but time-up here only
								// closes the current section through onTimeUp.
								if (tester.clockSeconds < 1)
								{
									if (tester.clockSeconds > -1)
									{
										tester.onTimeUp();
									}
									break; // 递归结束
								}
								else
								{
									tester.clockSeconds--;

									tester.clockView.setText("限时：" + tester.clockSeconds / 60 + "分" + (tester.clockSeconds % 60 > 0 ? tester.clockSeconds % 60 + "秒" : ""));
								}
							}
							else if (tester.state == 1) // 状态1为正计时
							{
								tester.clockSeconds++;

								tester.clockView.setText("用时：" + tester.clockSeconds / 60 + "分" + (tester.clockSeconds % 60 > 0 ? tester.clockSeconds % 60 + "秒" : ""));
							}

							// nextQuestion and prevQuestion remove the pending message 2 before a
							// new section queues its own, so the old clock stops first.
							tester.timerHandler.sendEmptyMessageDelayed(2, 1000);
							break;
						case 3:
							// Loads the sections for the book and chapter. A null result makes
							// showQuestion display its no-content message.
							tester.questions = WordRepository.loadTestPapers(tester, tester.bookId, tester.chapterId);
							tester.answers = new HashMap<String, String>();
							// startTime is the current minute as a yyyyMMddHHmm number, with 0L
							// passed to parseLongOr as the fallback.
							tester.startTime = AppState.parseLongOr(AppState.formatDate("yyyyMMddHHmm", new Date()), 0L);
							tester.answers.put("0", String.valueOf(tester.startTime));
							tester.testTime = tester.startTime;
							tester.showQuestion();
							break;
					}
				}
			}
			catch (Exception e)
			{
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Both the title feature and the fullscreen flag are set before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (AppState.fullScreen)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.tester);

		ActivityStack.push(this);

		Bundle bundle = this.getIntent().getExtras();

		// Without extras, both ids stay 0.
		if (bundle != null)
		{
			bookId = bundle.getLong("key_bookid");

			chapterId = bundle.getLong("key_chapterid");
		}

		// ---------------------------------------------------------------------------------------------

		titleView = (TextView) findViewById(R.id.testTitle);

		timeView = (TextView) findViewById(R.id.testTime);

		clockView = (TextView) findViewById(R.id.testClock);

		container = (RelativeLayout) findViewById(R.id.testRelativeLayout);

		webView = (WebView) findViewById(R.id.testWebView);

		// Runs after webView is looked up, because it configures that view.
		initWebView();

		// ---------------------------------------------------------------------------------------------

		backButton = (Button) findViewById(R.id.testBackBtn);

		backButton.setVisibility(View.VISIBLE);

		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleBack();
			}
		});

		// ---------------------------------------------------------------------------------------------

		penButton = (Button) findViewById(R.id.testPenBtn);

		penButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// setMode(1) must come before showQuestion, which starts the section clock only in
				// modes 1 and 2 and restarts it at 1 in mode 1.
				setMode(1);

				if (questions.get(questionIndex).getU7() == 0)
				{
					questionIndex++; // 跳过试卷说明部分
				}

				showQuestion();

				// The total counts up from 0, so the first tick shows 用时：0分1秒.
				timerSeconds = 0;

				timerHandler.sendEmptyMessageDelayed(1, 1000);

				AppState.playSound(Tester.this, AppState.clickSound);
			}
		});

		// ---------------------------------------------------------------------------------------------

		testButton = (Button) findViewById(R.id.testTestBtn);

		testButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only a test started from the first entry gets fresh start times. The new
				// startTime becomes both answers "0" and testTime.
				if (questionIndex == 0)
				{
					beginMillis = System.currentTimeMillis();

					questionStartMillis = beginMillis;

					startTime = AppState.parseLongOr(AppState.formatDate("yyyyMMddHHmm", new Date()), 0L);

					answers.put("0", String.valueOf(startTime));

					testTime = startTime;
				}

				setMode(2);

				if (questions.get(questionIndex).getU7() == 0)
				{
					questionIndex++; // 跳过试卷说明部分
				}

				showQuestion();

				// showQuestion loaded timerSeconds from the title entry's getU5(), and 0 means no
				// limit, so no countdown starts. Example: a getU5() of 600 gives a ten-minute
				// countdown.
				if (timerSeconds > 0)
				{
					timerHandler.sendEmptyMessageDelayed(1, 1000);
				}

				AppState.playSound(Tester.this, AppState.clickSound);
			}
		});

		// ---------------------------------------------------------------------------------------------

		reviewButton = (Button) findViewById(R.id.testReviewBtn);

		reviewButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// State 0 lists past attempts. State 3 turns the just-finished test into review
				// mode. State 4 shows results.
				if (state == 0)
				{
					ReviewRenderer.showReviewList(Tester.this, webView, questions, bookId, chapterId);
				}
				else if (state == 3)
				{
					// Both timers stop before review, so no ticks continue while reviewing.
					timerSeconds = -100; // 总时间，-100表示没有用计时器

					timerHandler.removeMessages(1);

					clockSeconds = -100; // 单题时间，-100表示没有用计时器

					timerHandler.removeMessages(2);

					// Review starts on the attempt that was just taken.
					testTime = startTime;

					setMode(4);
				}
				else if (state == 4)
				{
					// On the title entry the whole-paper result is shown; on a section, only that
					// section's review.
					if (questions.get(questionIndex).getU7() == 0)
					{
						showQuestion();

						ReviewRenderer.showTestResult(Tester.this, questions, chapterId, testTime);
					}
					else
					{
						ReviewRenderer.showSectionReview(Tester.this, bookId, questions.get(questionIndex), chapterId, testTime);
					}
				}

				AppState.playSound(Tester.this, AppState.clickSound);
			}
		});

		// ---------------------------------------------------------------------------------------------

		readButton = (Button) findViewById(R.id.testReadBtn);

		readButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				try
				{
					// Audio is offered only in modes 1 and 4 and only for entries with getU7()
					// above 0. An empty local path hides the button.
					if (state == 1 || state == 4)
					{
						Bookmark question = questions.get(questionIndex);

						if (question.getU7() > 0)
						{
							String localFile = AppState.getLocalFile(question.getU8()).trim();

							if (localFile.length() > 0)
							{
								readButton.setVisibility(View.VISIBLE);

								(new MusicDownloader(Tester.this, readButton, bookId, chapterId, question.getId(), localFile, question.getU3())).play();
							}
							else
							{
								readButton.setVisibility(View.GONE);
							}
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		});

		// ---------------------------------------------------------------------------------------------

		sheetButton = (Button) findViewById(R.id.testSheetBtn);

		sheetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Built for the current section, with the answers map, the section's start time
				// and the current mode.
				SheetDialog answerSheet = new SheetDialog(Tester.this, bookId, chapterId, questions.get(questionIndex).getId(), answers, questionStartMillis, state);

				answerSheet.setTitle("答题卡");

				WindowManager.LayoutParams attrs = new WindowManager.LayoutParams();

				attrs.copyFrom(answerSheet.getWindow().getAttributes());

				// The sheet takes the activity window's width and height, which are set on its
				// window after show().
				attrs.width = Tester.this.getWindow().getAttributes().width;

				attrs.height = Tester.this.getWindow().getAttributes().height;

				// completionCallback advances to the next section when the sheet reports back.
				answerSheet.setListener(completionCallback);

				answerSheet.show();

				answerSheet.getWindow().setAttributes(attrs);
			}
		});

		// ---------------------------------------------------------------------------------------------

		answerButton = (Button) findViewById(R.id.testAnswerBtn);

		answerButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Passes startTime, the attempt begun in this activity, rather than testTime.
				ReviewRenderer.showSectionAnswers(Tester.this, bookId, questions.get(questionIndex), chapterId, startTime);

				AppState.playSound(Tester.this, AppState.clickSound);
			}
		});

		// ---------------------------------------------------------------------------------------------

		prevButton = (Button) findViewById(R.id.testPrevBtn);

		prevButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				prevQuestion();

				AppState.playSound(Tester.this, AppState.clickSound);
			}
		});

		// ---------------------------------------------------------------------------------------------

		nextButton = (Button) findViewById(R.id.testNextBtn);

		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				nextQuestion();

				AppState.playSound(Tester.this, AppState.clickSound);
			}
		});

		// ---------------------------------------------------------------------------------------------

		timerHandler.sendEmptyMessageDelayed(3, 1000); // 延迟1秒加载试题；
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed and sent to handleBack, so it leaves a mode before it leaves the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			handleBack();

			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			;
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// The first two teardown steps are guarded separately, so a failure in one does not
			// skip the other.
			jsAgent.destroy();

			jsAgent = null;
		}
		catch (Exception e)
		{
		}

		try
		{
			// Drops pending ticks and the delayed load, so none of them run against a destroyed
			// activity.
			timerHandler.removeCallbacksAndMessages(null);
		}
		catch (Exception e)
		{
		}

		super.onDestroy();

		// The WebView is detached from its parent before destroy().
		container.removeAllViews();

		webView.destroy();
	}

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	private void toggleFullscreen()
	{
		// Sets one flag and clears its opposite, so the window switches fully in either direction.
		// It then flips the setting and stores it as "1" or "0".
		if (AppState.fullScreen)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}

		AppState.fullScreen = !AppState.fullScreen;

		BookDataStore.putKeyValue(this, "PREF_FULLSCREEN", AppState.fullScreen ? "1" : "0");
	}

	/**
	 * Exposed to pages as jstool. It is kept so updateJsBridge can re-add it and onDestroy can
	 * destroy it.
	 */
	private JsAgent jsAgent;

	private void initWebView()
	{
		try
		{
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

			webView.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff)); // 背景

			final WebSettings webSettings = webView.getSettings();

			webSettings.setJavaScriptEnabled(true); // 支持Javascript

			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

			webSettings.setLoadsImagesAutomatically(true);

			jsAgent = new JsAgent(this, webView);

			// Registered at setup. updateJsBridge later adds or removes it for each URL.
			webView.addJavascriptInterface(jsAgent, "jstool"); // webview注册javascript类

			webView.setWebChromeClient(new WebChromeClient()
			{
				// Returning true means the app shows its own dialog, so result must be answered
				// once. Because the dialog cannot be cancelled, OK and Cancel are the only ways
				// out.
				@Override
				public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
				{
					AlertDialog.Builder ad = new AlertDialog.Builder(Tester.this).setIcon(R.drawable.question);

					ad.setTitle(R.string.msg_hint);

					ad.setMessage(message);

					ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							result.confirm();
						}
					});

					ad.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							result.cancel();
						} // End of anonymous function
					}); // End of setNeutralButton

					ad.setCancelable(false); // 点击Back键不能取消

					ad.create();

					ad.show();

					return true; // I handled the dialog, don't do anything
				}

				@Override
				public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result)
				{
					// The input is prefilled with defaultValue. OK returns the typed text, and
					// every other exit cancels.
					AlertDialog.Builder b = new AlertDialog.Builder(Tester.this);

					final EditText input = new EditText(Tester.this);

					input.setText(defaultValue);

					b.setTitle(R.string.msg_hint).setMessage(message).setIcon(R.drawable.info).setView(input).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							result.confirm(input.getText().toString());
						}
					}).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							result.cancel();
						}
					});

					// Covers dismissal paths that do not go through the buttons.
					b.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							result.cancel();
						}
					});

					b.setOnKeyListener(new DialogInterface.OnKeyListener()
					{
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
						{
							// Consume every key while the dialog is shown.
							return true;
						}
					});

					b.setCancelable(false); // 点击Back键不能取消

					b.create().show();

					return true;
				}

				@Override
				public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
				{
					// An alert only needs confirm(), which its single OK button gives.
					AlertDialog.Builder ad = new AlertDialog.Builder(Tester.this).setIcon(R.drawable.info).setTitle(R.string.msg_hint).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							result.confirm();
						} // End of anonymous function
					}); // End of setPositiveButton

					ad.setCancelable(false); // 点击Back键不能取消

					ad.create();

					ad.show();

					return true; // I handled the dialog, don't do anything
				}
			});

			webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onLoadResource(WebView view, String url)
				{
					super.onLoadResource(view, url);
				}

				// Every link is handled here and true is always returned, so no URL leaves this
				// WebView.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// A doReview link carries the attempt time after its first "=", so a link
					// ending "=123" sets testTime to 123. If the value does not parse, an error
					// shows, with timers already stopped and mode 4 already set.
					if (url.startsWith("file:///android_asset/doReview"))
					{
						try
						{
							timerSeconds = -100; // 总时间，-100表示没有用计时器

							timerHandler.removeMessages(1);

							clockSeconds = -100; // 单题时间，-100表示没有用计时器

							timerHandler.removeMessages(2);

							setMode(4);

							testTime = Long.parseLong(url.substring(url.indexOf("=") + 1));

							questionIndex = 0;

							showQuestion();
						}
						catch (Exception e)
						{
							AppState.showMessage(Tester.this, R.string.msg_hint, R.string.msg_reviewerror);
						}
					}
					else if (url.startsWith("file:///android_asset/removeReview"))
					{
						try
						{
							// The id after "=" names the record to reset. The list is then
							// redrawn, and testTime returns to the current attempt.
							long questionId = Long.parseLong(url.substring(url.indexOf("=") + 1));

							ReviewRenderer.resetTestRecords(Tester.this, questions, bookId, chapterId, questionId);

							testTime = startTime;

							ReviewRenderer.showReviewList(Tester.this, webView, questions, bookId, chapterId);
						}
						catch (Exception e)
						{
							AppState.showMessage(Tester.this, R.string.msg_hint, R.string.msg_reviewerror);
						}
					}
					else
					{
						// Any other URL first gets the bridge and JavaScript rule for its address,
						// then loads in place.
						updateJsBridge(url);

						view.loadUrl(url);
					}

					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					Uri uri = Uri.parse(url);

					// Any page whose host is evdario is stopped as soon as it starts.
					if ("evdario".equals(uri.getHost()))
					{
						view.stopLoading();
					}
				}

				@Override
				public void onPageFinished(WebView view, String url)
				{
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
				}
			});
		}
		catch (Exception e)
		{
		}
	}

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	private void handleBack()
	{
		// In any mode other than the menu, back returns to the menu on the first entry and stops
		// both timers and audio. Only from the menu does it close the activity.
		if (state > 0)
		{
			timerSeconds = -100; // 总时间，-100表示没有用计时器

			timerHandler.removeMessages(1);

			clockSeconds = -100; // 单题时间，-100表示没有用计时器

			timerHandler.removeMessages(2);

			setMode(0);

			questionIndex = 0;

			showQuestion();

			AudioPlayer.getInstance().stop();
		}
		else
		{
			finish();
		}
	}

	/**
	 * 仅对本应用的页面提供jstool接口；API 11以下不能移除接口，外部页面不运行脚本
	 */
	private void updateJsBridge(String url)
	{
		// A URL counts as the app's own when it is a bundled asset or on the download host. Own
		// pages get jstool and JavaScript. Other pages lose jstool on API 11 and later, where
		// removal exists; on older versions they keep the interface but have JavaScript turned
		// off.
		boolean own = url.startsWith("file:///android_asset/") || url.startsWith("http://" + AppConfig.downloadHost + "/");

		if (own)
		{
			webView.addJavascriptInterface(jsAgent, "jstool");
		}
		else if (android.os.Build.VERSION.SDK_INT >= 11)
		{
			webView.removeJavascriptInterface("jstool");
		}

		webView.getSettings().setJavaScriptEnabled(own || android.os.Build.VERSION.SDK_INT >= 11);
	}

	private void showQuestion()
	{
		// Applies the bridge rule for the base URL that all section content is loaded against.
		updateJsBridge(NetworkUtils.getBaseUrl(bookId)); // 试题页面来自本应用的下载服务器

		if (questions == null)
		{
			webView.loadDataWithBaseURL(NetworkUtils.getBaseUrl(bookId), "没有试题内容！", "text/html", "UTF-8", null);
		}
		else
		{
			try
			{
				Bookmark question = questions.get(questionIndex);

				// An entry with getU7() of 0 shows the paper title, its text and the attempt time,
				// and sets the total limit. Any other entry is a section with its own clock.
				if (question.getU7() == 0)
				{
					titleView.setText(question.getU3());

					webView.loadDataWithBaseURL

						(

							NetworkUtils.getBaseUrl(bookId),

							"<pre style='width:100%;word-break:break-all;word-wrap:break-word;'>" +

							question.getU9() +

							"<br><br>测试时间：" + testTime +

							"<br><br>填空题和问答题请自行判分。</pre>",

							"text/html", "UTF-8", null

						);

					// Stores the title in the answers map under "test".
					answers.put("test", question.getU3());

					timerSeconds = question.getU5();

					if (timerSeconds == 0)
					{
						timeView.setText("不限时");

						clockView.setText("不限时");
					}
					else
					{
						// Example: a getU5() of 90 shows 限时：1分30秒.
						timeView.setText("限时：" + timerSeconds / 60 + "分" + (timerSeconds % 60 > 0 ? timerSeconds % 60 + "秒" : ""));

						clockView.setText("限时");
					}

					// Reaching this entry in mode 1 or 2, for example through prevQuestion from
					// index 1, drops back to the menu. In modes 3 and 4 the mode is kept.
					if (state < 3)
					{
						setMode(0);
					}
				}
				else
				{
					// The label shows the limit first. In mode 1 the counter restarts at 1, so the
					// clock shows time used instead.
					clockSeconds = question.getU5();

					if (clockSeconds == 0)
					{
						clockView.setText("不限时");
					}
					else
					{
						clockView.setText("限时：" + clockSeconds / 60 + "分" + (clockSeconds % 60 > 0 ? clockSeconds % 60 + "秒" : ""));

						if (state == 1)
						{
							clockSeconds = 1;
						}

						// Only the two timed modes start the clock, and a limit of 0 schedules no
						// tick here.
						if (state == 1 || state == 2)
						{
							timerHandler.sendEmptyMessageDelayed(2, 1000);
						}
					}

					// A getU7() of 2 loads getU9() as a path under the book's base URL. A value of
					// 3 wraps getU9() as preformatted HTML. Values 1 and 4 leave the WebView as it
					// was.
					if (question.getU7() == 1)
					{
					}
					else if (question.getU7() == 2) // 网页
					{
						webView.loadUrl(NetworkUtils.getBaseUrl(bookId) + question.getU9());
					}
					else if (question.getU7() == 3) // 富文本
					{
						webView.loadDataWithBaseURL(NetworkUtils.getBaseUrl(bookId), "<pre style='width:100%;word-break:break-all;word-wrap:break-word;'>" + question.getU9() + "</pre>", "text/html", "UTF-8", null);
					}
					else if (question.getU7() == 4)
					{
						;
					}

					// Section audio starts in modes 1, 2 and 4. Without a local file the button
					// hides and any playing audio stops.
					if (state == 1 || state == 2 || state == 4)
					{
						String localFile = AppState.getLocalFile(question.getU8()).trim();

						if (localFile.length() > 0)
						{
							readButton.setVisibility(View.VISIBLE);

							(new MusicDownloader(this, readButton, bookId, chapterId, question.getId(), localFile, question.getU3())).play();
						}
						else
						{
							readButton.setVisibility(View.GONE);

							AudioPlayer.getInstance().stop();
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	private void nextQuestion()
	{
		// Only the countdown records when the next section starts, for the answer sheet to use.
		if (state == 2)
		{
			questionStartMillis = System.currentTimeMillis();
		}

		// On the last index the section clock stops. In countdown the test ends in mode 3 on the
		// first entry, which keeps mode 3 because showQuestion resets only modes below 3. In other
		// modes a hint says there is no further section.
		if ((questionIndex + 1) == questions.size()) // 最后一个试题
		{
			timerSeconds = -100; // 总时间，-100表示没有用计时器

			clockSeconds = -100; // 单题时间，-100表示没有用计时器

			timerHandler.removeMessages(2);

			if (state == 2)
			{
				setMode(3);

				questionIndex = 0;

				showQuestion();
			}
			else
			{
				AppState.showMessage(this, "提示信息", "已经是试卷最后一个部分。");
			}
		}
		else
		{
			clockSeconds = -100; // 单题时间，-100表示没有用计时器

			questionIndex++;

			// removeMessages(2) must come before showQuestion, which may queue a new message 2.
			// Removing it afterwards would cancel the new section's clock.
			timerHandler.removeMessages(2);

			showQuestion();
		}
	}

	private void prevQuestion()
	{
		// At the first entry both counters reset to -100 and nothing is redrawn. The hint appears
		// only in mode 1.
		if (questionIndex == 0) // 第一个试题
		{
			timerSeconds = -100; // 总时间，-100表示没有用计时器

			clockSeconds = -100; // 单题时间，-100表示没有用计时器

			timerHandler.removeMessages(2);

			if (state == 1)
			{
				AppState.showMessage(this, "提示信息", "已经是试卷第一个部分。");
			}
		}
		else
		{
			clockSeconds = -100; // 单题时间，-100表示没有用计时器

			questionIndex--;

			timerHandler.removeMessages(2);

			showQuestion();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	private void setMode(int mode)
	{
		state = mode;

		// Mode 0 shows pen, test and review. Mode 1 shows answer, prev and next. Mode 2 shows only
		// the sheet. Mode 3 shows only review. Mode 4 shows review, prev and next. Any other value
		// hides all eight. readButton is hidden in every mode, and showQuestion or its own handler
		// shows it when audio exists.
		switch (mode)
		{
			case 0: // 显示练习、测试和复习；
				penButton.setVisibility(View.VISIBLE);

				testButton.setVisibility(View.VISIBLE);

				reviewButton.setVisibility(View.VISIBLE);

				readButton.setVisibility(View.GONE);

				sheetButton.setVisibility(View.GONE);

				answerButton.setVisibility(View.GONE);

				prevButton.setVisibility(View.GONE);

				nextButton.setVisibility(View.GONE);
				break;
			case 1: // 显示答案、上一题、下一题：
				penButton.setVisibility(View.GONE);

				testButton.setVisibility(View.GONE);

				reviewButton.setVisibility(View.GONE);

				readButton.setVisibility(View.GONE);

				sheetButton.setVisibility(View.GONE);

				answerButton.setVisibility(View.VISIBLE);

				prevButton.setVisibility(View.VISIBLE);

				nextButton.setVisibility(View.VISIBLE);
				break;
			case 2: // 只显示答题卡：
				penButton.setVisibility(View.GONE);

				testButton.setVisibility(View.GONE);

				reviewButton.setVisibility(View.GONE);

				readButton.setVisibility(View.GONE);

				sheetButton.setVisibility(View.VISIBLE);

				answerButton.setVisibility(View.GONE);

				prevButton.setVisibility(View.GONE);

				nextButton.setVisibility(View.GONE);
				break;
			case 3: // 显示“复习”/“退出”：
				penButton.setVisibility(View.GONE);

				testButton.setVisibility(View.GONE);

				reviewButton.setVisibility(View.VISIBLE);

				readButton.setVisibility(View.GONE);

				sheetButton.setVisibility(View.GONE);

				answerButton.setVisibility(View.GONE);

				prevButton.setVisibility(View.GONE);

				nextButton.setVisibility(View.GONE);
				break;
			case 4: // 显示复习、上一题、下一题：
				penButton.setVisibility(View.GONE);

				testButton.setVisibility(View.GONE);

				reviewButton.setVisibility(View.VISIBLE);

				readButton.setVisibility(View.GONE);

				sheetButton.setVisibility(View.GONE);

				answerButton.setVisibility(View.GONE);

				prevButton.setVisibility(View.VISIBLE);

				nextButton.setVisibility(View.VISIBLE);
				break;
			default:
				penButton.setVisibility(View.GONE);

				testButton.setVisibility(View.GONE);

				reviewButton.setVisibility(View.GONE);

				readButton.setVisibility(View.GONE);

				sheetButton.setVisibility(View.GONE);

				answerButton.setVisibility(View.GONE);

				prevButton.setVisibility(View.GONE);

				nextButton.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Acts only in countdown. It clears the section clock and advances, so time-up on the last
	 * section, or on the total timer after it moves to the last index, ends the test.
	 */
	private void onTimeUp()
	{
		// state==2（倒计时）

		if (state == 2)
		{
			clockSeconds = -100; // 单题时间，-100表示没有用计时器

			nextQuestion();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id)
	{
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Items in order: a fullscreen toggle labelled by the current setting, about, and quit.
		menu.add(Menu.NONE, Menu.FIRST + 2, 0, AppState.fullScreen ? R.string.app_screen1 : R.string.app_screen2).setIcon(R.drawable.icon_setup);

		menu.add(Menu.NONE, Menu.FIRST + 1, 1, R.string.app_aboutus).setIcon(R.drawable.icon_us);

		menu.add(Menu.NONE, Menu.FIRST, 2, R.string.app_quit).setIcon(R.drawable.icon_close);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any id other than the toggle and quit, which here means FIRST + 1, opens about.
		if (item.getItemId() == Menu.FIRST + 2)
		{
			toggleFullscreen();
		}
		else if (item.getItemId() == Menu.FIRST)
		{
			AppState.exitApp(this);
		}
		else
		{
			AppState.showAbout(this);
		}

		return super.onOptionsItemSelected(item);
	}
}
