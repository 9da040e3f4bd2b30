/*
 * Connects JavaScript running in a WebView to native features. It answers named queries by loading
 * a `callback` call into the page, copies text to the clipboard, and loads book catalogs and
 * chapters. It also saves word notes, starts or stops audio, downloads and opens books, queries
 * cards and book terms from the server, and loads zipped local pages into a Spinner activity.
 * Every method is static, and they share state through static fields of AppState and StringUtils,
 * such as bookId, pageIndex, chapters, currentBook, bookPart and currentBookType. Most methods
 * swallow every exception, so a failing request changes nothing; the book-loading methods show a
 * retry toast instead.
 */
package com.evdario.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.evdario.archive.ZipReader;
import com.evdario.bean.U5;
import com.evdario.bean.D1;
import com.evdario.bean.Word;
import com.evdario.courses.BookApi;
import com.evdario.view.CardExchangeDialog;
import com.evdario.view.CardList;
import com.evdario.view.ChapterTwo;
import com.evdario.view.Shelf;
import com.evdario.view.Spinner;
import com.evdario.view.UpdateFailedDialog;
import com.evdario.view.WordDetailDialog;
import com.evdario.view.Weber;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;

import me.misavex.library.newconceptuu.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no state of its own; the shared state they read and write lives in
 * AppState and StringUtils.
 */
public class JsBridge {

	// Escapes a value for use inside a double-quoted JavaScript string literal.
	private static String escapeJs(String value) {
		// String.valueOf turns a null into the text "null" instead of throwing. Backslashes are
		// replaced first so the backslashes added for quotes and line breaks are not doubled
		// again. For example, a"b\ followed by a newline becomes a\"b\\\n. Only these four
		// characters are rewritten.
		return String.valueOf(value).replace("\\", "\\\\")
				.replace("\"", "\\\"").replace("\n", "\\n")
				.replace("\r", "\\r");
	}

	// Checks that the canonical form of path lies within baseDir.
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			// getCanonicalPath resolves "." and ".." segments, duplicate separators and symbolic
			// links, so both paths are compared in resolved form rather than as typed.
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// A trailing separator is added so that a sibling sharing the prefix does not count as
			// inside. For example, base /r/books does not contain /r/books2/a.zip.
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be canonicalized is treated as outside, so callers abort.
			return false;
		}
	}

	/**
	 * Replies to one query name by calling the page's global callback function with a single
	 * string argument. Names match case-insensitively, and boolean answers are sent as "1" or "0".
	 * The page receives the answer only through callback, so it must define that function before
	 * asking.
	 */
	public static void handleJsRequest(final Activity sr1, final WebView wv,
			final String str) {
		try {
			// unknown requests are echoed back unchanged
			String jsvalue = str;
			// A null str throws here; the empty catch swallows it, so no callback is made at all.
			if (str.equalsIgnoreCase("deviceid")) {
				jsvalue = AppState.readDeviceId(sr1);
			} else if (str.equalsIgnoreCase("isConnected")) {
				jsvalue = "" + (NetworkUtils.isNetworkAvailable(sr1) ? 1 : 0);
			} else if (str.equalsIgnoreCase("connectEvdario")) {
				jsvalue = "" + (StringUtils.canConnectEvdario(sr1) ? 1 : 0);
			} else if (str.equalsIgnoreCase("isVip")) {
				jsvalue = "" + (AppState.isVip(sr1) ? 1 : 0);
			} else if (str.equalsIgnoreCase("needShowAD")) {
				jsvalue = "" + (AppState.isAdEnabled(sr1) ? 1 : 0);
			} else if (str.equalsIgnoreCase("canReadChapter")) {
				jsvalue = "" + (AppState.isChapterUnlocked(sr1) ? 1 : 0);
			} else if (str.equalsIgnoreCase("SysVersion")) {
				jsvalue = "" + StringUtils.getSysVersion();
			} else if (str.equalsIgnoreCase("Clipboard")) {
				jsvalue = "" + StringUtils.getClipboardText(sr1);
			} else if (str.equalsIgnoreCase("PackageName")) {
				jsvalue = "" + StringUtils.getAppPackageName(sr1);
			} else if (str.equalsIgnoreCase("version")) {
				jsvalue = AppState.getVersionName(sr1);
			} else if (str.equalsIgnoreCase("VersionCode")) {
				jsvalue = "" + StringUtils.getVersionCode(sr1);
			} else if (str.equalsIgnoreCase("TodayInt")) {
				jsvalue = "" + AppState.today();
			} else if (str.equalsIgnoreCase("screenWidth")) {
				jsvalue = "" + AppState.screenWidth;
			} else if (str.equalsIgnoreCase("screenHeight")) {
				jsvalue = "" + AppState.screenHeight;
			}

			// The answer is escaped before it is placed in the double-quoted literal. For example,
			// the value ab"c loads javascript:callback("ab\"c").
			String url = "javascript:callback(\"" + escapeJs(jsvalue) + "\")";
			wv.loadUrl(url);

		} catch (Exception e) {
		}
	}

	/**
	 * Stores plain text through the older android.text.ClipboardManager, then shows a long toast
	 * that echoes the whole copied string. Both steps share one try, so if setText fails no toast
	 * appears. redeemCard relies on this toast in addition to its own message.
	 */
	public static void copyToClipboard(final Activity activity,
			final String clipboardString) {
		try {
			ClipboardManager clipboard = (ClipboardManager) activity
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(clipboardString);

			Toast.makeText(activity,
					"字符串“" + clipboardString + "”已经拷贝到粘贴板，请继续使用。",
					Toast.LENGTH_LONG).show();

		} catch (Exception e) {
		}
	}

	/**
	 * Delegates to WebPageLoader.loadStaticShelf; any failure is ignored.
	 */
	public static void prepareWebView(final WebView webView) {
		try {
			WebPageLoader.loadStaticShelf(webView);
		} catch (Exception e) {
		}
	}

	/**
	 * Matches with getClass().equals, so only those exact classes respond; a subclass or any other
	 * activity is silently ignored. The same exact-class dispatch is used by pausePage,
	 * startPaymentAt, setViewTitle and both openLocalPage methods.
	 */
	public static void refreshPage(final Activity activity) {
		try {
			if (activity.getClass().equals(Weber.class)) {
				((Weber) activity).toggleOrientation();
			} else if (activity.getClass().equals(ChapterTwo.class)) {
				((ChapterTwo) activity).toggleOrientation();
			} else if (activity.getClass().equals(Spinner.class)) {
				((Spinner) activity).toggleOrientation();
			}
		} catch (Exception e) {
		}
	}

	public static void pausePage(final Activity activity) {
		try {
			// Each activity names its hide method differently (hideContent or hideContentPanel),
			// hence a separate cast per class.
			if (activity.getClass().equals(Weber.class)) {
				((Weber) activity).hideContent();
			} else if (activity.getClass().equals(ChapterTwo.class)) {
				((ChapterTwo) activity).hideContentPanel();
			} else if (activity.getClass().equals(Spinner.class)) {
				((Spinner) activity).hideContent();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Downloads a JSON array from jsonUrl on the calling thread and shows its url and title pairs.
	 * A null jsonUrl does nothing. A failed fetch shows a retry toast, while malformed JSON throws
	 * and is swallowed without any message.
	 */
	public static void importUrlList(final Activity activity, final String jsonUrl) {

		if (jsonUrl != null) {
			try {

				String jsonData = NetworkUtils.fetchText(jsonUrl);

				if (jsonData == null) {
					Toast.makeText(activity, "无法获取文件，请重试。", Toast.LENGTH_LONG)
							.show();
				} else {
					JSONArray ja = new JSONArray(jsonData);
					// Both arrays take the full array length, so an element that is not an object
					// leaves null at its index in both arrays and later entries stay aligned by
					// index. For example, [{"url":"u","title":"t"},5] gives cleanText("u") at
					// index 0 and null at index 1. optString returns "" for a missing key.
					String[] urlList = new String[ja.length()], descList = new String[ja
							.length()];
					JSONObject jb;
					for (int i = 0; i < ja.length(); i++) {
						jb = ja.optJSONObject(i);
						if (jb != null) {
							urlList[i] = StringUtils.cleanText(jb.optString("url"));
							descList[i] = StringUtils.cleanText(jb.optString("title"));
						}
					}

					StringUtils.showUrlList(activity, urlList, descList);
				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * parseCatalog fills the list passed in and returns an id. -1 and -2 each get their own toast,
	 * and any other value of 0 or below gets a generic one, so only a positive id reaches
	 * showChapters. Unlike most methods here, exceptions show the generic retry toast rather than
	 * being silent.
	 */
	public static void importBookFile(final Activity activity, final String url) {

		if (url != null) {
			try {

				// Passed in empty and filled by parseCatalog as an output parameter.
				ArrayList<D1> chapters = new ArrayList<D1>();
				long currentBookId = BookLoader.parseCatalog(activity, url, chapters);
				if (currentBookId == -1) {
					Toast.makeText(activity, "无法获取文件，请重试。", Toast.LENGTH_LONG)
							.show();
				} else if (currentBookId == -2) {
					Toast.makeText(activity, "无法找到具体数据，请重试。",
							Toast.LENGTH_LONG).show();
				} else if (currentBookId <= 0) {
					Toast.makeText(activity, "处理出现错误，请重试。", Toast.LENGTH_LONG)
							.show();
				} else {
					StringUtils.showChapters(activity, currentBookId, chapters);
				}

			} catch (Exception e) {
				Toast.makeText(activity, "处理出现错误，请重试。", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Unit ids below 1 are ignored without feedback. A null list and an empty list are told apart:
	 * null means the file could not be fetched, while an empty list means no data was found.
	 */
	public static void loadBookChapters(final Activity activity, long bookId,
			long unitId) {

		if (unitId >= 1) {
			try {

				ArrayList<D1> chapters = BookLoader.loadChapters(activity, bookId,
						unitId);
				if (chapters == null) {
					Toast.makeText(activity, "无法获取文件，请重试。", Toast.LENGTH_LONG)
							.show();
				} else if (chapters.size() < 1) {
					Toast.makeText(activity, "无法找到具体数据，请重试。",
							Toast.LENGTH_LONG).show();
				} else {
					StringUtils.showChapters(activity, bookId, chapters);
				}

			} catch (Exception e) {
				Toast.makeText(activity, "处理出现错误，请重试。", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Follows the same flow as importBookFile, except that the chapter list opens at position
	 * through showChaptersAt.
	 */
	public static void importBookFileAt(final Activity activity, final String url,
			int position) {

		if (url != null) {
			try {

				ArrayList<D1> chapters = new ArrayList<D1>();
				long currentBookId = BookLoader.parseCatalog(activity, url, chapters);
				if (currentBookId == -1) {
					Toast.makeText(activity, "无法获取文件，请重试。", Toast.LENGTH_LONG)
							.show();
				} else if (currentBookId == -2) {
					Toast.makeText(activity, "无法找到具体数据，请重试。",
							Toast.LENGTH_LONG).show();
				} else if (currentBookId <= 0) {
					Toast.makeText(activity, "处理出现错误，请重试。", Toast.LENGTH_LONG)
							.show();
				} else {
					StringUtils.showChaptersAt(activity, currentBookId, chapters, position);
				}

			} catch (Exception e) {
				Toast.makeText(activity, "处理出现错误，请重试。", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Follows the same flow as loadBookChapters, except that the list opens at position through
	 * showChaptersAt.
	 */
	public static void loadBookChaptersAt(final Activity activity, long bookId,
			long unitId, int position) {

		if (unitId >= 1) {
			try {

				ArrayList<D1> chapters = BookLoader.loadChapters(activity, bookId,
						unitId);
				if (chapters == null) {
					Toast.makeText(activity, "无法获取文件，请重试。", Toast.LENGTH_LONG)
							.show();
				} else if (chapters.size() < 1) {
					Toast.makeText(activity, "无法找到具体数据，请重试。",
							Toast.LENGTH_LONG).show();
				} else {
					StringUtils.showChaptersAt(activity, bookId, chapters, position);
				}

			} catch (Exception e) {
				Toast.makeText(activity, "处理出现错误，请重试。", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * On success, the message shows the sentence wrapped in quotation marks followed by the
	 * msg_worddone text. A false result from saveWordRecord shows msg_dberror instead.
	 */
	public static void saveWordNote(final Activity activity, final String sentence) {
		try {

			if (WordRepository.saveWordRecord(activity, sentence)) {
				AppState.showMessage(activity,
						activity.getResources().getString(R.string.msg_hint), "“"
								+ sentence
								+ "”"
								+ activity.getResources().getString(
										R.string.msg_worddone));
			} else {
				AppState.showMessage(activity, R.string.msg_hint, R.string.msg_dberror);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * A null word or des returns at once with no message, but a null sentence is passed on as is.
	 * The word becomes the Word id, the sentence goes to U1 and des to U2.
	 */
	public static void saveNote(final Activity activity, final String word,
			final String des, final String sentence) {

		if (word == null || des == null) {
			return;
		}

		try {

			Word w = new Word();
			w.setId(word);
			w.setU1(sentence);
			w.setU2(des);

			if (WordRepository.saveWord(activity, w)) {
				AppState.showMessage(activity,
						activity.getResources().getString(R.string.msg_hint), "“"
								+ word
								+ "”"
								+ activity.getResources().getString(
										R.string.msg_worddone));
			} else {
				AppState.showMessage(activity, R.string.msg_hint, R.string.msg_dberror);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Works as a toggle. If audio is playing, the call only stops it. Otherwise, without access to
	 * the current book it shows msg_needvip. With access, it starts an Mp3Downloader for the
	 * current chapter, using the value BookApi.getJsonValue returns for key UMU from that
	 * chapter's trimmed U3. AppState.chapters and pageIndex must point at the open chapter; an
	 * out-of-range index throws and is swallowed.
	 */
	public static void startPurchase(final Activity wctx) {

		try {

			if (AudioPlayer.getInstance().isPlaying()) {
				AudioPlayer.getInstance().reset();
				return;
			}

			if (!AppState.hasBookAccess(wctx, AppState.bookId)) {

				AppState.showMessage(wctx, R.string.msg_hint, R.string.msg_needvip);

			} else {

				String url = AppState.chapters.get(AppState.pageIndex)
						.getU3().trim();
				String downUrl = BookApi.getJsonValue(url, "UMU");

				new Mp3Downloader(wctx, null, AppState.bookId,
						AppState.chapters.get(AppState.pageIndex).getId(),
						downUrl).startDownload();

			}

		} catch (Exception e) {
		}
	}

	/**
	 * Also a toggle: playing audio is stopped, otherwise the page at goUrl is opened. There is no
	 * try here, so exceptions reach the caller.
	 */
	public static void handleVipAction(final Activity activity, String goUrl) {

		if (AudioPlayer.getInstance().isPlaying()) {
			AudioPlayer.getInstance().reset();
		} else {
			StringUtils.goToUrl(activity, goUrl);
		}
	}

	/**
	 * The first call while audio plays only stops it; otherwise playIfAvailable plays source for
	 * the current AppState.bookId.
	 */
	public static void startPayment(final Activity activity, final String source) {

		try {

			if (AudioPlayer.getInstance().isPlaying()) {
				AudioPlayer.getInstance().reset();
				return;
			}

			AudioPlayer.getInstance().playIfAvailable(activity, source, AppState.bookId);

		} catch (Exception e) {
		}
	}

	/**
	 * Stopping also tells the activity to end its range display, whose method name differs per
	 * class. When nothing is playing, the start and end range goes to playInActivity with the
	 * current bookId.
	 */
	public static void startPaymentAt(final Activity activity, final String source,
			int start, int end) {
		try {

			if (AudioPlayer.getInstance().isPlaying()) {
				AudioPlayer.getInstance().reset();

				if (activity.getClass().equals(Weber.class)) {
					((Weber) activity).stopPlayRange();
				} else if (activity.getClass().equals(ChapterTwo.class)) {
					((ChapterTwo) activity).stopRangePlay();
				} else if (activity.getClass().equals(Spinner.class)) {
					((Spinner) activity).stopProgress();
				}
				return;
			}

			AudioPlayer.getInstance().playInActivity(activity, source, start, end, AppState.bookId);

		} catch (Exception e) {
		}

	}

	/**
	 * Calls the page's doIt function with the escaped U1 of the U5 found for AppState.bookId plus
	 * a fixed second argument. Nothing is loaded when no U5 is found.
	 */
	public static void sendUserGreeting(final WebView webView) {

		try {

			U5 book = AppState.findBook(AppState.bookId);

			if (book != null) {
				String url = "javascript:doIt(\"" + escapeJs(book.getU1())
						+ "\", \"同学\")";
				webView.loadUrl(url);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * An unknown id falls through to startDownload with no WebView. In that case, a book already
	 * stored locally opens only when the activity is a Shelf.
	 */
	public static void openBookById(final Activity activity,
			final long queryBookId) {
		try {
			U5 book = AppState
					.findBook(queryBookId);
			if (book == null) {
				startDownload(activity, null, queryBookId);
			} else {
				AppState.openBook(activity, book);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Looks up by string key and, when a WebView is given, pushes a one-element JSON array to the
	 * page's show function inside single quotes. The download then starts whether or not the page
	 * update happened.
	 */
	@Deprecated
	public static void showDownloadStatus(final Activity activity,
			final WebView webView, final String queryBookId) {

		U5 book = StringUtils
				.findBookByKey(queryBookId);

		if (book != null) {

			if (webView != null) {
				try {
					String result = "[{\"bookname\":\"" + book.getU1()
							+ "\", \"version\":\"新版本\", \"status\":\"正在下载\"}]";
					String jsUrl = "javascript:show('" + result + "')";
					webView.loadUrl(jsUrl);
				} catch (Exception e) {
				}
			}

			startDownload(activity, webView, book.getId());
		}

	}

	/**
	 * The reachability check and the server query run on the calling thread, while toasts and the
	 * download start are posted with runOnUiThread. The opening path calls AppState.openBook
	 * directly on the calling thread.
	 */
	public static void startDownload(final Activity activity, final WebView webView,
			final long bookId) {

		if (!StringUtils.canConnectEvdario(activity)) {

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppState.showMessage(activity, R.string.msg_hint,
							R.string.msg_cannotwoolib);
				}
			});

		} else {

			try {

				U5 book = BookApi.parseBookInfo(ServerClient.queryBook(activity, bookId));

				if (book == null) {

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, "获取服务器读物数据出错，请重试。",
									Toast.LENGTH_LONG).show();
						}
					});

				} else {

					StoragePaths.getBookTypeCode(book.getU3());
					// A true result from saveBook is read as needing a download, but a copy
					// already present on storage (isBookAvailable) cancels it. A book that is on
					// disk is therefore opened rather than fetched again.
					boolean shouldDownload = BookDataStore.saveBook(activity, book);

					if (shouldDownload) {
						if (StoragePaths.isBookAvailable(book.getId())) {
							shouldDownload = false;
						}
					}

					if (shouldDownload) {
						// The final copy is needed because the anonymous Runnable can only capture
						// final locals.
						final U5 toDownload = book;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, "开始下载，请在完成后继续使用。",
										Toast.LENGTH_SHORT).show();
								StringUtils.downloadBook(activity, toDownload);
							}
						});

					} else {

						// The U5 becomes AppState.currentBook whenever no download starts, even
						// when it is not opened below.
						AppState.currentBook = book;

						if (webView != null) {
							AppState.openBook(activity, book);
						} else {

							// Without a WebView, only a Shelf activity opens the book; elsewhere
							// it is just recorded as current.
							if (activity.getClass().equals(Shelf.class)) {
								AppState.openBook(activity, book);
							}
						}

					}

				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Does nothing unless both strings are non-empty and parseBook returns a U5. Then: saved with
	 * no cached file means download; saved with a cached file (id, -1, typeCode) means open; a
	 * failed save also means open. Only the first case downloads.
	 */
	public static void openOrDownloadBook(final Activity activity, long bookId,
			String bookName, String bookData) {

		boolean startDownload = true;

		if (bookName != null && bookData != null && bookName.length() >= 1
				&& bookData.length() >= 1) {

			final U5 book = BookDataStore.parseBook(bookId, bookName, bookData);

			if (book != null) {
				try {

					// Set before the save, so currentBookType changes even if a later step throws.
					StringUtils.currentBookType = book.getU3();
					int typeCode = StoragePaths.getBookTypeCode(book.getU3());
					boolean saved = BookDataStore.saveBook(activity, book);

					if (saved) {
						if (StoragePaths.findCachedFile(book.getId(), -1L, typeCode) != null) {
							startDownload = false;
						}
					} else {
						startDownload = false;
					}

					if (startDownload) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, "开始下载，请在完成后继续使用。",
										Toast.LENGTH_SHORT).show();
								StringUtils.downloadBook(activity, book);
							}
						});
					} else {
						AppState.currentBook = book;
						AppState.openBook(activity, book);
					}

				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * An unknown id gets a new U5 with fixed field values, and the download follows whenever
	 * saving it succeeds. A known U5 starts at false and downloads only when no cached file (id,
	 * -1, 0) exists. For example, a known book with a cached file takes the else branch and
	 * restores bookId, pageIndex from U8 and bookPart from U9.
	 */
	public static void createAndDownloadBook(final Activity activity,
			final WebView webView, final long bookId, final String bookName) {

		try {

			boolean startDownload = false;
			// One more than the current maximum, so a new record sorts after existing ones. It is
			// computed even when the U5 already exists and the value is never used.
			int sortKey = BookDataStore.getMaxSortKey() + 1;

			U5 book = AppState.findBook(bookId);
			if(book == null) {
				book = new U5();
				book.setId(bookId);
				book.setU1(bookName);
				book.setU3(31010091);
				book.setU6(sortKey);
				book.setU7(0);
				book.setU12(AppState.deviceKey);
				book.setU15(3);
				startDownload = BookDataStore.saveBook(activity, book);
			}

			if (!startDownload) {
				// Also runs for a new record whose save failed, so a missing cached file still
				// leads to a download.
				if (StoragePaths.findCachedFile(book.getId(), -1, 0) == null) {
					startDownload = true;
				}
			}

			if (startDownload) {

				final U5 toDownload = book;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "开始下载，请在完成后继续使用。",
								Toast.LENGTH_SHORT).show();
						StringUtils.downloadBook(activity, toDownload);
					}
				});

			} else {

				AppState.bookId = book.getId();
				AppState.pageIndex = book.getU8();
				StringUtils.bookPart = book.getU9();

				// When WordRepository.findById returns null for the id, the book file is read if
				// it exists, otherwise msg_nobookfile is shown. A found entry opens the book with
				// a null activity.
				if (WordRepository.findById(AppState.bookId) == null) {
					if (StringUtils.hasBookFile(activity, book)) {
						StringUtils.readBook(activity, book);
					} else {
						AppState.showMessage(
								activity,
								R.string.msg_hint,
								R.string.msg_nobookfile);
					}
				} else {
					AppState.openBook(activity,
							(Activity) null);
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * NetworkUtils.downloadFile runs on the calling thread, and only its boolean result is
	 * reported as a short success or failure toast; exceptions produce no toast.
	 */
	public static void showDownloadResult(final Activity activity,
			final String filePath, final String message) {

		try {

			boolean result = NetworkUtils.downloadFile(filePath, message);

			if (result) {
				Toast.makeText(activity, "文件已下载成功。", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "文件已下载失败。", Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
		}

	}

	/**
	 * The live attributes first get FILL_PARENT width. The copy lp then takes the activity
	 * window's width and height and is applied only after show(), so the dialog ends up with the
	 * activity's window dimensions, not FILL_PARENT.
	 */
	public static void showDialog(final Activity activity, final String message) {

		try {

			WordDetailDialog inputDialog = new WordDetailDialog(activity,
					message);
			Window dialogWindow = inputDialog.getWindow();

			dialogWindow.getAttributes().width = WindowManager.LayoutParams.FILL_PARENT;

			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialogWindow.getAttributes());

			lp.width = activity.getWindow().getAttributes().width;
			lp.height = activity.getWindow().getAttributes().height;

			inputDialog.show();
			dialogWindow.setAttributes(lp);

		} catch (Exception e) {
		}

	}

	/**
	 * Shows a dialog that cannot be cancelled with back, and only when canConnectEvdario passes;
	 * otherwise msg_cannotwoolib is shown.
	 */
	public static void showNoticeDialog(final Context context,
			final String texts) {

		try {

			if (StringUtils.canConnectEvdario(context)) {

				CardExchangeDialog inputDialog = new CardExchangeDialog(
						context, texts);
				inputDialog.setCancelable(false);

				inputDialog.show();

			} else {

				AppState.showMessage(context, R.string.msg_hint,
						R.string.msg_cannotwoolib);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Query card creation sequence and show on dialog.
	 */
	public static void redeemCard(final Activity wctx, final long cardId) {

		// The server reply is sorted by length. A null reply is a query error. Anything shorter
		// than 6 characters is a status code, each known negative code with its own message and
		// any unknown short code with the generic one. Anything longer is decrypted with
		// AppState.deviceKey, and a result of at least 6 characters is copied and shown, so the
		// user sees both the copy toast and this message.
		try {

			if (!StringUtils.canConnectEvdario(wctx)) {

				AppState.showMessage(wctx, R.string.msg_hint,
						R.string.msg_cannotwoolib);

			} else {

				// This query runs on the calling thread.
				String tt = ServerClient.queryPomeCard(cardId);

				if (tt == null) {
					AppState.showMessage(wctx, "错误提示", "查询出错，请重试。");

				} else if (tt.length() < 6) {

					if (tt.equals("-100")) {
						AppState.showMessage(wctx, "错误提示", "查询的石榴卡不存在。");
					} else if (tt.equals("-200")) {
						AppState.showMessage(wctx, "错误提示", "你未购买该石榴卡。");
					} else if (tt.equals("-300")) {
						AppState.showMessage(wctx, "错误提示", "用户不存在。");
					} else if (tt.equals("-400")) {
						AppState.showMessage(wctx, "错误提示", "查询的石榴卡已过有效激活日期。");
					} else if (tt.equals("-500")) {
						AppState.showMessage(wctx, "错误提示", "查询的石榴卡已经激活了。");
					} else if (tt.equals("-600")) {
						AppState.showMessage(wctx, "错误提示", "服务器处理兑换码出错，请重试。");
					} else if (tt.equals("-700")) {
						AppState.showMessage(wctx, "错误提示", "服务器传送兑换码出错，请重试。");
					} else if (tt.equals("-900")) {
						AppState.showMessage(wctx, "错误提示", "服务器处理出错，请重试。");

					} else {
						AppState.showMessage(wctx, "错误提示", "服务器处理出错，请重试。");
					}

				} else {

					String j_card = AppState.decrypt(
							AppState.deviceKey, tt);
					// Decrypted text that is null or shorter than 6 characters is rejected with a
					// short toast instead of being copied.
					if (j_card == null || j_card.length() < 6) {

						Toast.makeText(wctx, "处理出现错误请重试。如果仍有问题请将相关信息发送给我们。",
								Toast.LENGTH_SHORT).show();
					} else {
						copyToClipboard(wctx, j_card);
						AppState.showMessage(wctx, "信息提示",
								"查询的石榴卡的序列号是" + j_card + "，已拷贝到系统剪贴板。");
					}
				}

			}

		} catch (Exception e) {
		}

	}

	public static void showMobilePayUnsupported(Context context) {
		Toast.makeText(context, "当前版本暂不支持移动支付功能。", Toast.LENGTH_LONG).show();
	}

	/**
	 * The price is stored as a string preference under PREF_COUNT_CARD and passed as the int extra
	 * key_para. FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing CardList forward instead of
	 * stacking a new one, and the calling activity is then finished.
	 */
	public static void openCardList(final Activity wctx, int price) {
		try {

			BookDataStore.putKeyValue(wctx, "PREF_COUNT_CARD",
					price + "");

			Intent intent = new Intent();
			intent.putExtra("key_para", price);
			intent.setClass(wctx, CardList.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			wctx.startActivity(intent);

			if (wctx != null) {
				wctx.finish();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Works like showNoticeDialog but shows an UpdateFailedDialog, which takes no text.
	 */
	public static void showInfoDialog(final Context context) {
		try {

			if (StringUtils.canConnectEvdario(context)) {

				UpdateFailedDialog inputDialog = new UpdateFailedDialog(
						context);
				inputDialog.setCancelable(false);

				inputDialog.show();

			} else {

				AppState.showMessage(context, R.string.msg_hint,
						R.string.msg_cannotwoolib);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * refreshBook's result is read three ways. A positive value is treated as epoch milliseconds
	 * and shown as yyyy-MM-dd HH:mm. 0 means the book or VIP has not been bought. A negative value
	 * gives a generic error toast.
	 */
	public static void checkBookExpiry(final Context wctx, long bookId) {

		try {

			if (!StringUtils.canConnectEvdario(wctx)) {

				AppState.showMessage(wctx, R.string.msg_hint,
						R.string.msg_cannotwoolib);

			} else {

				long sReturn = ServerClient.refreshBook(wctx, bookId, "book" + bookId);

				if (sReturn > 0) {

					String timeStr = "本书的使用期限："
							+ AppState.formatDate("yyyy-MM-dd HH:mm",
									new Timestamp(sReturn)) + "已经更新到本地。";

					Toast.makeText(wctx, timeStr, Toast.LENGTH_SHORT).show();

				} else if (sReturn == 0) {

					Toast.makeText(wctx, "你还没有购买本书或VIP，请充值后购买吧。",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(wctx, "处理出现错误请重试。如果仍有问题请将相关信息发送给我们。",
							Toast.LENGTH_SHORT).show();
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * checkBookState returns a status code. Only 6 acts, posting AppState.upgradeBook to the UI
	 * thread after a toast announcing that the old files are removed. 5 means no upgrade is
	 * needed, 1 means the server is unreachable, 2 to 4 are local, server and processing errors,
	 * and anything else gets a generic toast.
	 */
	public static void checkBookUpdate(final Activity wctx,
			final long bookId) {

		try {

			Toast.makeText(wctx, "正在检查读物新版本，请稍等。", Toast.LENGTH_SHORT)
					.show();

			Integer cc = BookActions.checkBookState(wctx, bookId);

			if (cc == 6) {

				Toast.makeText(wctx, "删除当前读物旧版文件，开始下载新读物。",
						Toast.LENGTH_LONG).show();

				wctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppState.upgradeBook(wctx, bookId);
					}
				});

			} else if (cc == 5) {
				Toast.makeText(wctx, "当前读物不需升级，请继续使用。",
						Toast.LENGTH_LONG).show();
			} else if (cc == 1) {

				AppState.showMessage(wctx, R.string.msg_hint,
						R.string.msg_cannotwoolib);
			} else if (cc == 2) {
				Toast.makeText(wctx, "获取本地读物数据出错，请重试。",
						Toast.LENGTH_LONG).show();
			} else if (cc == 3) {
				Toast.makeText(wctx, "获取服务器读物数据出错，请重试。",
						Toast.LENGTH_LONG).show();
			} else if (cc == 4) {
				Toast.makeText(wctx, "数据处理出错，请重试。", Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(wctx, "处理出现异常，请重试。", Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
		}

	}

	/**
	 * A null or empty response gets an error toast, a response that parses to null shows nothing,
	 * and otherwise the success toast appears regardless of what saveBook returns.
	 */
	public static void refreshBookAttributes(final Context context, long bookId) {

		try {

			if (!StringUtils.canConnectEvdario(context)) {

				AppState.showMessage(context, R.string.msg_hint,
						R.string.msg_cannotwoolib);
			} else {

				String responseStr = ServerClient.queryBook(context, bookId);

				if (responseStr == null || responseStr.length() < 1) {
					Toast.makeText(context, "处理出现错误请重试。如果仍有问题请将相关信息发送给我们。",
							Toast.LENGTH_SHORT).show();
				} else {

					U5 bookItem = BookApi.parseBookInfo(responseStr);

					if (bookItem != null) {

						BookDataStore.saveBook(context, bookItem);
						Toast.makeText(context, "本书的新属性已更新到本地，请继续使用。",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Builds the same Word as saveNote but hands it to StringUtils.saveWord together with remark.
	 * No message is shown here, and null word or des returns silently.
	 */
	public static void saveNoteWithRemark(final Activity activity,
			final String word, final String des, final String sentence, final String remark) {

		if (word == null || des == null) {
			return;
		}

		try {

			Word w = new Word();

			w.setId(word);
			w.setU1(sentence);
			w.setU2(des);

			StringUtils.saveWord(activity, w, remark);

		} catch (Exception e) {
		}
	}

	/**
	 * Forwards barText to showWord on the matching activity; other activity types ignore it.
	 */
	public static void setViewTitle(final Activity activity, final String barText) {
		try {

			if (activity.getClass().equals(Weber.class)) {
				((Weber) activity).showWord(barText);
			} else if (activity.getClass().equals(ChapterTwo.class)) {
				((ChapterTwo) activity).showWord(barText);
			} else if (activity.getClass().equals(Spinner.class)) {
				((Spinner) activity).showWord(barText);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Requires a bookPath of at least 5 characters, and replaces a landingHtml shorter than 5
	 * characters with index.html. Only a Spinner activity loads anything; the path must resolve
	 * inside the chosen root directory.
	 */
	public static void openLocalPage(final Activity activity, final String bookPath,
			String landingHtml) {

		if (bookPath != null && bookPath.length() >= 5) {

			if (landingHtml == null || landingHtml.length() < 5) {
				landingHtml = "index.html";
			}

			try {

				if (activity.getClass().equals(Spinner.class)) {

					String fullBook = null;
					String baseDir = null;

					// Two path forms are accepted. A path starting with / or ./ is joined to
					// resolveStorageRoot with "/", so /books/a.zip gives root//books/a.zip, which
					// canonicalization collapses. Any other path is appended to chooseRootDir as
					// is, so root /x/ plus a.zip gives /x/a.zip.
					if (bookPath.trim().startsWith("/")
							|| bookPath.trim().startsWith("./")) {
						String storageRoot = StoragePaths.resolveStorageRoot();
						if (storageRoot == null) {
							return;
						}
						baseDir = storageRoot;
						fullBook = storageRoot + "/" + bookPath.trim();
					} else {
						baseDir = String.valueOf(StoragePaths.chooseRootDir());
						fullBook = baseDir + bookPath.trim();
					}
					// A path resolving outside baseDir stops silently. For example, with root /r/,
					// the path ../x.zip gives /r/../x.zip, which resolves to /x.zip and is
					// rejected.
					if (!isInsideDir(baseDir, fullBook)) {
						return;
					}
					((Spinner) activity).loadZip(fullBook, landingHtml);
				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Resolves and checks the path exactly like openLocalPage, but reads the landing page from the
	 * zip itself.
	 */
	public static void openLocalPageWithIndex(final Activity activity,
			final String bookPath) {

		if (bookPath != null && bookPath.length() >= 5) {
			try {

				if (activity.getClass().equals(Spinner.class)) {

					String fullBook = null;
					String baseDir = null;

					if (bookPath.trim().startsWith("/")
							|| bookPath.trim().startsWith("./")) {
						String storageRoot = StoragePaths.resolveStorageRoot();
						if (storageRoot == null) {
							return;
						}
						baseDir = storageRoot;
						fullBook = storageRoot + "/" + bookPath.trim();
					} else {
						baseDir = String.valueOf(StoragePaths.chooseRootDir());
						fullBook = baseDir + bookPath.trim();
					}
					if (!isInsideDir(baseDir, fullBook)) {
						return;
					}

					String landingHtml = "index.html";

					// The landing page comes from the index key of the wolib.json entry inside the
					// zip. It falls back to index.html when the entry is missing, shorter than 5
					// characters, or its index value is shorter than 5 characters. Malformed JSON
					// throws, and nothing is loaded.
					String wolibFile = new ZipReader().readEntry(fullBook, "wolib.json");
					if (wolibFile != null && wolibFile.length() >= 5) {

						JSONObject jb = new JSONObject(wolibFile);
						landingHtml = jb.optString("index");
						if (landingHtml.length() < 5) {
							landingHtml = "index.html";
						}
					}

					((Spinner) activity).loadZip(fullBook, landingHtml);
				}

			} catch (Exception e) {
			}
		}
	}

}
