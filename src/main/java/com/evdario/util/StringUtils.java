package com.evdario.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.evdario.bean.D1;
import com.evdario.bean.U5;
import com.evdario.bean.U6;
import com.evdario.bean.V1;
import com.evdario.bean.Word;
import com.evdario.codec.TextDecoder;
import com.evdario.courses.BookApi;
import com.evdario.view.Download;
import com.evdario.view.DownloadNowDialog;
import com.evdario.view.LessonPlayerDialog;
import com.evdario.view.MessageDialog;
import com.evdario.view.MideoDialog;
import com.evdario.view.MideoSetupDialog;
import com.evdario.view.OralPracticeDialog;
import com.evdario.view.Shelf;
import com.evdario.view.Weber;
import com.evdario.view.WordPractiseDialog;

import java.io.File;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import me.misavex.library.newconceptuu.R;

/**
 * String, file and device helpers, and the book actions the web bridge calls.
 */
public class StringUtils {

	public static Context appContext;
	// start times of the lesson rows, aligned with the rows
	public static long[] sectionStartTimes;
	// saved in-chapter position and type code of the book being opened
	public static int bookPart;
	public static int currentBookType;
	public static long defaultBookId;
	// salt before hashName for hashed file names; must never change
	public static final String hashPrefix = "wo_";
	// true marks found or fetched DB files deleteOnExit
	public static boolean deleteFilesOnExit = false;
	public static final String signSecret = "evdario";
	// request parameters; never null
	public static String sessionId = "";
	public static String token = "";

	// ---------------------------------------------------------------- strings

	/** Literal replace-all; null stays null. */
	public static String replace(String s, String target, String repl) {
		if (s == null || target == null || target.length() == 0) return s;
		return s.replace(target, repl == null ? "" : repl);
	}

	public static String defaultString(String v, String def) {
		return v == null ? def : v;
	}

	public static String nullToEmpty(String v) {
		return v == null ? "" : v;
	}

	public static String defaultIfEmpty(String v, String def) {
		return (v == null || v.length() == 0) ? def : v;
	}

	public static String cleanText(String s) {
		return s == null ? "" : s.trim();
	}

	/** ";"-joined answers, keeping empty parts. */
	public static String[] splitAnswers(String s) {
		if (s == null) return new String[0];
		return s.split(";", -1);
	}

	public static String buildPager(String linkPrefix, int total, int page, int perPage) {
		if (perPage < 1) return "";
		int pages = (total + perPage - 1) / perPage;
		if (pages <= 1) return "";
		StringBuilder sb = new StringBuilder("<div class=\"pager\">");
		// page is 1-based (WebViewHelper.showCatalog)
		for (int i = 1; i <= pages; i++) {
			if (i == page) sb.append("<span>").append(i).append("</span> ");
			else sb.append("<a href=\"file:///android_asset/").append(linkPrefix).append("&page=").append(i)
					.append("\">").append(i).append("</a> ");
		}
		return sb.append("</div>").toString();
	}

	public static String formatTimestamp(Timestamp t) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(t);
	}

	public static String formatSize(long bytes) {
		if (bytes < 1024) return bytes + "B";
		if (bytes < 1024 * 1024) return String.format("%.1fKB", bytes / 1024.0);
		return String.format("%.1fMB", bytes / (1024.0 * 1024.0));
	}

	public static String hash(String s) {
		return AppState.md5(s == null ? "" : s);
	}

	public static String hashName(String s) {
		return hash(s);
	}

	/** Content of the hidden book formats is handed on to the book codecs. */
	public static String decodeWithKey(String key, String text) {
		return TextDecoder.decode(text);
	}

	public static String decodeForBook(long bookId, long itemId, String text) {
		return TextDecoder.decode(text);
	}

	public static String decryptUrl(String url, String oldHost, String newHost) {
		return replace(url, oldHost, newHost);
	}

	// ---------------------------------------------------------------- device / app

	public static Object getSysVersion() {
		return Build.VERSION.RELEASE;
	}

	@SuppressWarnings("deprecation")
	public static String getClipboardText(Activity act) {
		try {
			android.text.ClipboardManager cm = (android.text.ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
			CharSequence cs = cm.getText();
			return cs == null ? "" : cs.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAppPackageName(Activity act) {
		return act.getPackageName();
	}

	public static int getVersionCode(Activity act) {
		try {
			return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getAppVersion(Context ctx, String pkg) {
		try {
			return ctx.getPackageManager().getPackageInfo(pkg, 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** Whether the library server can be used (network up). */
	public static boolean canConnectEvdario(Context ctx) {
		return NetworkUtils.isNetworkAvailable(ctx);
	}

	public static boolean isSortEnabled(Context ctx) {
		return AppState.parseBoolean(BookDataStore.getKeyValue(ctx, "PREF_SORTWORD"), false);
	}

	// ---------------------------------------------------------------- files

	public static boolean ensureDir(String path) {
		File f = new File(path);
		return f.isDirectory() || f.mkdirs();
	}

	// ---------------------------------------------------------------- dialogs

	public static void showHtml(Activity act, String baseUrl, String title, String html) {
		new MessageDialog(act, null, title, html).show();
	}

	public static void showUrlList(final Activity act, final String[] urls, String[] titles) {
		new AlertDialog.Builder(act).setItems(titles, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				goToUrl(act, urls[which]);
			}
		}).show();
	}

	public static void showDownloadDialog(Activity act, String title, String url, String savePath) {
		new DownloadNowDialog(act, title, url, savePath).show();
	}

	public static void showChapters(Activity act, long bookId, ArrayList<D1> list) {
		new MideoSetupDialog(act, bookId, list).show();
	}

	public static void showChaptersAt(Activity act, long bookId, ArrayList<D1> list, int n) {
		new MideoDialog(act, bookId, list, n).show();
	}

	public static void showWordPopup(Activity act, String word, String meaning, String pron, String src) {
		new OralPracticeDialog(act, word, meaning, pron, src).show();
	}

	public static void openWordDetail(Activity act, Word word, String audioUrl) {
		new WordPractiseDialog(act, word, audioUrl).show();
	}

	/** Subtitle mode: plays the downloaded audio in the lesson player. */
	public static void openLessonPlayer(Activity act, String path) {
		new LessonPlayerDialog(act, path).show();
	}

	// ---------------------------------------------------------------- book actions

	public static U5 findBookByKey(String key) {
		return AppState.findBook(AppState.parseLongOr(key, 0L));
	}

	public static boolean hasBookFile(Context ctx, U5 book) {
		if (book == null) return false;
		return StoragePaths.isBookAvailable(book.getId())
				|| StoragePaths.findCachedFile(book.getId(), -1L, 0) != null
				|| StoragePaths.findCachedFile(book.getId(), 0, StoragePaths.getBookTypeCode(book.getU3())) != null;
	}

	/** The book file exists but its catalogue is not in the database yet: read it and open. */
	public static void readBook(Activity act, U5 book) {
		if (book == null) return;
		AppState.bookId = book.getId();
		AppState.openBook(act, (Activity) null);
	}

	/** Queues the book file and shows the download screen. */
	public static void downloadBook(Activity act, U5 book) {
		if (book == null) return;
		V1 spec = new V1();
		spec.setU1((int) book.getId());
		spec.setU2(0);
		spec.setU3(StoragePaths.getBookTypeCode(book.getU3()));
		spec.setU4(book.getU1());
		// no href: the book file's standard place on the download host
		String url = book.getU13();
		spec.setU5(url != null && url.length() > 7 ? url : BookApi.buildBookUrl(book));
		ItemQueue.getInstance().add(spec);
		Download.returnTarget = act instanceof Shelf ? 1 : act instanceof Weber ? 2 : 0;
		act.startActivity(new Intent(act, Download.class));
	}

	public static void goToUrl(Activity act, String url) {
		try {
			act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) { }
	}

	public static void saveWord(Activity act, Word w, String remark) {
		if (remark != null && remark.length() > 0) w.setU1((w.getU1() == null ? "" : w.getU1()) + "\n" + remark);
		if (WordRepository.saveWord(act, w))
			AppState.showMessage(act, act.getString(R.string.msg_hint), "“" + w.getId() + "”" + act.getString(R.string.msg_worddone));
		else
			AppState.showMessage(act, R.string.msg_hint, R.string.msg_dberror);
	}

	/** Opens the book and chapter stored in a read record (id = book, u1 = chapter, u2 = position). */
	public static void openReadRecord(Context ctx, Activity act, U6 record) {
		if (record == null) return;
		AppState.bookId = record.getId();
		AppState.pageIndex = record.getU1();
		AppState.scrollPosition = record.getU2();
		AppState.openBook(ctx, act);
	}
}
