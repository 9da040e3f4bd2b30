package com.evdario.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evdario.archive.ZipReader;
import com.evdario.bean.CatalogItem;
import com.evdario.bean.D1;
import com.evdario.bean.JsAgent;
import com.evdario.bean.U5;
import com.evdario.bean.U6;
import com.evdario.bean.Word;
import com.evdario.codec.TextDecoder;
import com.evdario.courses.AppConfig;
import com.evdario.courses.BookApi;
import com.evdario.module.ChecklistAdapter;
import com.evdario.module.Setting;
import com.evdario.view.BookmarkDialog;
import com.evdario.view.Catalog;
import com.evdario.view.Chapter;
import com.evdario.view.ChapterBi;
import com.evdario.view.ChapterTwo;
import com.evdario.view.ContentsDialog;
import com.evdario.view.House;
import com.evdario.view.MideoDialog;
import com.evdario.view.OralPracticeDialog;
import com.evdario.view.Shelf;
import com.evdario.view.SortDialog;
import com.evdario.view.Spinner;
import com.evdario.view.Tester;
import com.evdario.view.Weber;
import com.evdario.view.WordList;
import com.evdario.view.WordPractiseDialog;
import com.evdario.view.WordSearchDialog;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.misavex.library.newconceptuu.R;

/**
 * Shared application state (current book, chapter, reader settings) and the app-wide helpers the
 * screens call: dialogs, navigation between screens, access checks and small string utilities.
 */
public class AppState {

	// reader settings (PREF_FULLSCREEN, PREF_TEXTSIZE, PREF_STYLEINDEX)
	public static boolean fullScreen = false;
	public static int textSize = 28;
	public static int styleIndex = 1;
	// last read position loaded at start-up (PREF_LASTBOOK, PREF_LASTCHAPTER, PREF_LASTWORD)
	public static long lastBookId = 0L;
	public static int lastChapter = 0;
	public static int lastWord = 0;

	// current book and chapter; the sign of pageIndex is a display flag (ChapterTwo)
	public static long bookId;
	public static int pageIndex = 0;
	public static ArrayList<CatalogItem> chapters;
	public static U5 currentBook;
	public static int typeCode;
	public static String bookConfig;
	public static String appConfig;
	public static int scrollPosition = 0;
	public static int readPosition = 0;
	public static long selectedBookId;
	public static long clickSound;
	public static long defaultWooId;
	public static ArrayList<U5> books;

	// 1 = Chinese, 5 = English
	public static int languageMode = 1;
	public static boolean isEnglish = false;
	public static boolean singleMode = false;
	public static boolean standalone = false;
	public static boolean offlineMode;
	public static boolean logEnabled;
	public static int launchMode;
	public static int adType;
	public static int activeDialog = 0;
	public static int screenMode = 0;
	public static int screenWidth;
	public static int screenHeight;
	public static String noticeMessage;
	public static String lastSearch;
	public static String currentPage;
	public static Activity currentActivity;
	public static JsAgent defaultAgent;
	public static Object session;

	public static String deviceId;
	public static String deviceKey = "";
	public static String defaultSource = "";

	private static long lastSkipTime = 0;
	private static int skipCount = 0;

	// ---------------------------------------------------------------- dialogs

	public static void showMessage(Context ctx, int titleRes, int msgRes) {
		if (ctx == null) return;
		String title = "", msg = "";
		try { title = ctx.getString(titleRes); } catch (Exception e) { }
		try { msg = ctx.getString(msgRes); } catch (Exception e) { }
		showMessage(ctx, title, msg);
	}

	public static void showMessage(Context ctx, String title, String msg) {
		if (ctx == null) return;
		try {
			new AlertDialog.Builder(ctx).setTitle(title == null ? "" : title)
					.setMessage(msg == null ? "" : msg)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		} catch (Exception e) { }
	}

	/** Shows the shared notice text, if there is one. */
	public static void showNotice(Context ctx, String text) {
		if (text == null || text.trim().length() == 0) return;
		String title = "";
		try { title = ctx.getString(R.string.msg_hint); } catch (Exception e) { }
		if (ctx instanceof Activity) StringUtils.showHtml((Activity) ctx, null, title, text);
		else showMessage(ctx, title, text);
	}

	public static void showAbout(Activity act) {
		StringUtils.showHtml(act, null, act.getString(R.string.app_aboutus), act.getString(R.string.msg_aboutus));
	}

	public static void showHelp(Activity act) {
		StringUtils.showHtml(act, null, act.getString(R.string.msg_hint), act.getString(R.string.str_help));
	}

	// ---------------------------------------------------------------- app

	public static void exitApp(Context ctx) {
		try { BookDataStore.commitAndClose(); } catch (Exception e) { }
		try { AudioPlayer.getInstance().release(); } catch (Exception e) { }
		ActivityStack.exit();
	}

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	public static String getVersionName(Context ctx) {
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static void updateScreenSize(Activity act) {
		try {
			DisplayMetrics dm = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
		} catch (Exception e) { }
	}

	public static boolean isPortrait(Context ctx) {
		return ctx.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	/** Reset the static defaults (same as BookDataStore's preference defaults). */
	public static void initDefaults() {
		fullScreen = false;
		textSize = 28;
		styleIndex = 1;
		languageMode = 1;
		singleMode = false;
		pageIndex = 0;
		activeDialog = 0;
		StoragePaths.initRootPath();
		if ((deviceKey == null || deviceKey.length() == 0) && StringUtils.appContext != null)
			deviceKey = getSecretKey(StringUtils.appContext);
	}

	/** Completes the state House needs before it starts. */
	public static void prepareHome(Activity act) {
		updateScreenSize(act);
		if (bookId < 1) bookId = lastBookId;
		initialize(act);
	}

	public static void initialize(Activity act) {
		if (StringUtils.appContext == null) StringUtils.appContext = act.getApplicationContext();
		try { books = BookDataStore.listBooks(act); } catch (Exception e) { }
		if (books == null) books = new ArrayList<U5>();
		if (session == null) session = new Object();
	}

	/** Rebuilds the static state after the process was restarted. */
	public static void restore(Activity act) {
		StringUtils.appContext = act.getApplicationContext();
		if (deviceId == null) deviceId = readDeviceId(act);
		initDefaults();
		BookDataStore.importLegacyPrefs(act);
		initialize(act);
	}

	public static void initSettings(Activity act, Object a, Object b) {
		try {
			android.content.SharedPreferences sp = android.preference.PreferenceManager.getDefaultSharedPreferences(act);
			String lang = sp.getString(act.getString(R.string.set_lang_key), null);
			if ("5".equals(lang)) languageMode = 5;
			else if ("1".equals(lang)) languageMode = 1;
		} catch (Exception e) { }
	}

	public static void toggleLanguage() {
		languageMode = (languageMode == 5) ? 1 : 5;
	}

	/** Plays the system click sound; AudioPlayer playback is left alone. */
	public static void playSound(Activity act, long sound) {
		try {
			AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
			am.playSoundEffect(AudioManager.FX_KEY_CLICK);
		} catch (Exception e) { }
	}

	// ---------------------------------------------------------------- ads

	public static void showAd(Activity act, LinearLayout zone) {
		if (zone == null) return;
		if (isAdEnabled(act)) AdManager.getInstance().showBanner(act, zone);
		else zone.setVisibility(View.GONE);
	}

	/** True = keep the ad bar visible (no VIP, no licence, book allows ads). */
	public static boolean isAdEnabled(Context ctx) {
		try {
			if (isVip(ctx)) return false;
			if (BookDataStore.isPackageLicensed(ctx)) return false;
			if (bookId > 0 && BookDataStore.isLicensed(ctx, bookId)) return false;
			if (currentBook != null && currentBook.getU14() != null) {
				String ad = BookApi.getJsonValue(currentBook.getU14(), "ad");
				if ("0".equals(ad)) return false;
			}
		} catch (Exception e) { }
		return true;
	}

	/** Periodic tick: rotates to an interstitial for users who see ads. */
	public static void refreshAd(Activity act) {
		try {
			if (isAdEnabled(act)) AdManager.getInstance().showBaiduInterstitial(act);
		} catch (Exception e) { }
	}

	public static void showAdOfType(Activity act, int type) {
		if (!isAdEnabled(act)) return;
		try {
			switch (type) {
			case 1: AdManager.getInstance().showRewardAd(act); break;
			case 2: AdManager.getInstance().loadGdtInterstitial(act); break;
			case 3: AdManager.getInstance().startVideoAd(act); break;
			default: AdManager.getInstance().showBaiduInterstitial(act); break;
			}
		} catch (Exception e) { }
	}

	// ---------------------------------------------------------------- access

	/** VIP until the day stored (encrypted) under PREF_VIPUNTIL. */
	public static boolean isVip(Context ctx) {
		try {
			String v = BookDataStore.getKeyValue(ctx, "PREF_VIPUNTIL");
			if (v == null || v.length() == 0) return false;
			int until = parseInt(decrypt(getSecretKey(ctx), v), 0);
			return until >= today();
		} catch (Exception e) {
			return false;
		}
	}

	/** Media gate for one book. */
	public static boolean hasBookAccess(Context ctx, long id) {
		if (isVip(ctx)) return true;
		try {
			if (BookDataStore.isPackageLicensed(ctx)) return true;
			U5 b = findBook(id);
			// a book licence holds until the expiry stored in the book's u10
			if (BookDataStore.isLicensed(ctx, id) && (b == null || b.getU10() <= 0 || b.getU10() > System.currentTimeMillis())) return true;
			if (b != null && b.getU5() <= 0) return true;
		} catch (Exception e) { }
		return false;
	}

	/** Chapter gate: the first (intro) chapter and free books are open, the rest need access. */
	public static boolean isChapterUnlocked(Context ctx) {
		if (Math.abs(pageIndex) < 1) return true;
		return hasBookAccess(ctx, bookId);
	}

	// ---------------------------------------------------------------- device id, keys, crypto

	public static String readDeviceId(Activity act) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
			id = tm.getDeviceId();
		} catch (Exception e) { }
		if (id == null || id.length() < 6) {
			try { id = Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID); } catch (Exception e) { }
		}
		return id;
	}

	public static String computeDeviceId(String key) {
		return md5(key == null ? "" : key);
	}

	public static String getSecretKey(Context ctx) {
		String id = null;
		try { id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); } catch (Exception e) { }
		return md5(ctx.getPackageName() + (id == null ? "" : id));
	}

	public static String encrypt(String key, String plain) {
		if (plain == null) return null;
		try {
			return Base64.encodeToString(xor(key, plain.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			return plain;
		}
	}

	public static String decrypt(String key, String cipher) {
		if (cipher == null || cipher.length() == 0) return cipher;
		try {
			return new String(xor(key, Base64.decode(cipher, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return cipher;
		}
	}

	private static byte[] xor(String key, byte[] data) throws Exception {
		byte[] k = MessageDigest.getInstance("SHA-256").digest((key == null ? "" : key).getBytes("UTF-8"));
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ k[i % k.length]);
		return out;
	}

	public static byte[] hashKey(String s) {
		try {
			return MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		} catch (Exception e) {
			return new byte[16];
		}
	}

	static String md5(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : hashKey(s)) sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/** Server book fields: handed on to the text codec. */
	public static String decodeWith(String key, String data) {
		return TextDecoder.decode(data);
	}

	public static String decodeBookInfo(long id, long id16, String u4) {
		String s = TextDecoder.decode(u4);
		return (s == null || s.length() == 0) ? null : s;
	}

	public static String decodeText(String s) {
		return s == null ? "" : TextDecoder.decode(s);
	}

	// ---------------------------------------------------------------- book data

	/** Stored book with a decrypted name, or null. */
	public static U5 findBook(long id) {
		if (id < 1 || StringUtils.appContext == null) return null;
		try {
			U5 b = BookDataStore.getBookById(StringUtils.appContext, id);
			if (b == null) return null;
			U5 c = (U5) b.clone();
			c.setU1(decrypt(deviceKey, b.getU1()));
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isBookHidden(Context ctx, U5 book) {
		return listContains("" + book.getId(), WordRepository.joinIds());
	}

	public static String getDatabaseName(Context ctx) {
		return ctx.getPackageName().replace('.', '_');
	}

	public static int today() {
		return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
	}

	public static void upgradeBook(Activity act, long id) {
		U5 b = findBook(id);
		if (b != null) StringUtils.downloadBook(act, b);
	}

	/** Asks before re-downloading the book package. */
	public static void packBook(final Activity act, U5 book) {
		final U5 b = book == null ? null : findBook(book.getId());
		if (b == null) return;
		new AlertDialog.Builder(act).setTitle(R.string.msg_packtitle).setMessage(R.string.msg_packmsg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						StringUtils.downloadBook(act, b);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/** True when a checked unit of the book chosen on ReadList has no MP3 where ReadList looks for it. */
	public static boolean hasMissingFiles(Activity act) {
		try {
			int pos = ((android.widget.Spinner) act.findViewById(R.id.readlistSpinner)).getSelectedItemPosition();
			long bid = BookDataStore.listAvailableBooks(act).get(pos).getId();
			java.util.HashMap<Integer, Boolean> checked = ChecklistAdapter.getCheckedStates();
			for (int i = 0; checked != null && chapters != null && i < chapters.size(); i++) {
				if (Boolean.TRUE.equals(checked.get(i))
						&& StoragePaths.getUnitAudioPath(bid, chapters.get(i).getId(), 3, i) == null) return true;
			}
		} catch (Exception e) { }
		return false;
	}

	public static void recordWooId(Activity act, long wooId) {
		BookDataStore.putKeyValue(act, "PREF_WOOID_" + wooId, "" + today());
	}

	public static void saveMideoSetup(Activity act, long courseId, ArrayList<D1> items, int flags) {
		BookDataStore.putKeyValue(act, "PREF_MIDEO_" + courseId, "" + flags);
		new MideoDialog(act, courseId, items, flags).show();
	}

	// ---------------------------------------------------------------- navigation

	private static void start(Context ctx, Activity act, Class<?> cls, Bundle extras, int flags) {
		Intent intent = new Intent(ctx, cls);
		if (extras != null) intent.putExtras(extras);
		if (flags != 0) intent.addFlags(flags);
		if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
		if (act != null) act.finish();
	}

	public static void backToList(Context ctx, Activity act) {
		start(ctx, act, Shelf.class, null, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

	/** Single-book mode: from the reader back to the book directory. */
	public static void exitReader(Context ctx, Activity act) {
		start(ctx, act, Catalog.class, null, 0);
	}

	/** 1 = shelf, 2 = contents. */
	public static void navigate(Context ctx, Activity act, int target) {
		if (target == 1) backToList(ctx, act);
		else exitReader(ctx, act);
	}

	public static void openHouse(Context ctx, Activity act, int mode) {
		Bundle b = new Bundle();
		b.putInt("key_para", mode);
		start(ctx, act, House.class, b, 0);
	}

	public static void goHome(Context ctx, Activity act) {
		openHouse(ctx, act, 10);
	}

	public static void goHome(Activity act) {
		openHouse(act, act, 10);
	}

	public static void openLibrary(Context ctx, Activity act) {
		openHouse(ctx, act, 10);
	}

	public static void openLibrary(Activity act) {
		openHouse(act, null, 10);
	}

	/** Leaves a sub-screen: finishes it (the caller's opener is still below it). */
	public static void exitActivity(Context ctx, Activity act) {
		if (act != null) act.finish();
	}

	public static void openCatalog(Activity act) {
		if (bookId < 1) bookId = lastBookId;
		start(act, null, Catalog.class, null, 0);
	}

	public static void openSettings(Activity act) {
		start(act, null, Setting.class, null, 0);
	}

	public static void openCardList(Activity act) {
		JsBridge.openCardList(act, parseInt(BookDataStore.getKeyValue(act, "PREF_COUNT_CARD"), 0));
	}

	public static void openSortDialog(Activity act, WebView webView) {
		new SortDialog(act, webView).show();
	}

	public static void openDirectory(Activity act) {
		new ContentsDialog(act).show();
	}

	private static long currentItemId() {
		try { return chapters.get(Math.abs(pageIndex)).getId(); } catch (Exception e) { return 0; }
	}

	public static void openTest(Activity act) {
		Bundle b = new Bundle();
		b.putLong("key_bookid", bookId);
		b.putLong("key_chapterid", currentItemId());
		start(act, null, Tester.class, b, 0);
	}

	public static void openWordList(Context ctx) {
		Bundle b = new Bundle();
		b.putString("key_bookid", "" + bookId);
		long id = currentItemId();
		b.putString("key_chapterid", id != 0 ? "" + id : "-" + Math.abs(pageIndex));
		start(ctx, null, WordList.class, b, 0);
	}

	/** Opens the given book at its saved position in the reader its type asks for. */
	public static void openBook(Activity act, U5 book) {
		if (book == null || book.getId() < 1) return;
		bookId = book.getId();
		currentBook = book;
		pageIndex = book.getU8();
		scrollPosition = book.getU9();
		readPosition = 0;
		skipCount = 0;
		openReader(act, null);
	}

	public static void openBook(Activity act, long id) {
		if (id < 1) return;
		U5 b = findBook(id);
		if (b != null) openBook(act, b);
	}

	/** Opens the current book (bookId) at the current pageIndex. */
	public static void openBook(Context ctx, Activity act) {
		openReader(ctx, act);
	}

	/** Opens the current book at its last-read chapter. */
	public static void goToLearn(Context ctx, Activity act) {
		U5 b = findBook(bookId < 1 ? lastBookId : bookId);
		if (b == null) return;
		bookId = b.getId();
		pageIndex = b.getU8();
		scrollPosition = b.getU9();
		openReader(ctx, act);
	}

	/** Book type digit: 1 text, 2 bilingual, 3-6 multimedia, 7-8 zip; a missing file is downloaded. */
	private static void openReader(Context ctx, Activity act) {
		U5 book = findBook(bookId);
		if (book == null) return;
		currentBook = book;
		typeCode = book.getU3();
		if (!StringUtils.hasBookFile(ctx, book)) {
			if (ctx instanceof Activity) StringUtils.downloadBook((Activity) ctx, book);
			return;
		}
		try { WordRepository.loadListItems(ctx, bookId); } catch (Exception e) { }
		if (chapters != null && Math.abs(pageIndex) >= chapters.size()) pageIndex = 0;
		selectChapter();
		Bundle b = new Bundle();
		Class<?> cls;
		int kind = BookApi.extractTypeValue(typeCode, "TYPE_BOOK");
		if (BookApi.extractTypeValue(typeCode, "TYPE_CONTENT") == 9000000) {
			cls = Weber.class; b.putInt("type", 9000000);
		} else if (kind <= 1) {
			cls = Chapter.class;
		} else if (kind == 2) {
			cls = ChapterBi.class;
		} else if (kind == 3 || kind == 4) {
			cls = Weber.class; b.putInt("type", kind == 3 ? 2 : 5);
		} else if (kind == 5 || kind == 6) {
			cls = ChapterTwo.class; b.putInt("type", kind == 5 ? 10 : 11);
		} else if (kind == 7 || kind == 8) {
			cls = Spinner.class;
			b.putString("zip", StoragePaths.findCachedFile(bookId, 0, 4));
			try { b.putString("index", BookApi.getJsonValue(new ZipReader().readEntry(b.getString("zip"), "wolib.json"), "index")); } catch (Exception e) { }
		} else {
			showMessage(ctx, R.string.msg_hint, R.string.msg_nobookfile);
			return;
		}
		start(ctx, act, cls, b, 0);
	}

	/** The feature JSON of the current chapter (its u3). */
	private static void selectChapter() {
		try { bookConfig = chapters.get(Math.abs(pageIndex)).getU3(); } catch (Exception e) { bookConfig = null; }
	}

	private static void restartReader(Context ctx, Activity act) {
		selectChapter();
		BookDataStore.saveReadingPosition(bookId, Math.abs(pageIndex), 0);
		if (act == null) { openReader(ctx, null); return; }
		Intent intent = new Intent(act, act.getClass());
		if (act.getIntent() != null && act.getIntent().getExtras() != null) intent.putExtras(act.getIntent().getExtras());
		act.startActivity(intent);
		act.finish();
	}

	public static void nextChapter(Context ctx, Activity act) {
		int n = chapters == null ? 0 : chapters.size();
		if (n < 1) return;
		long now = System.currentTimeMillis();
		skipCount = (now - lastSkipTime < 3000) ? skipCount + 1 : 0;
		lastSkipTime = now;
		if (skipCount > n) return; // every chapter was empty
		int i = Math.abs(pageIndex) + 1;
		if (i >= n) i = 0;
		pageIndex = pageIndex < 0 ? -i : i;
		scrollPosition = 0;
		restartReader(ctx, act);
	}

	/** n is 1-based. */
	public static void openChapter(Context ctx, Activity act, int n) {
		pageIndex = pageIndex < 0 ? -(n - 1) : n - 1;
		scrollPosition = 0;
		restartReader(ctx, act);
	}

	public static void chooseLanguage(Context ctx, Activity act) {
		openBook(ctx, act);
	}

	// ---------------------------------------------------------------- word actions

	public static void searchWord(Activity act, String word) {
		new WordSearchDialog(act, word).show();
	}

	public static void practiceWord(Activity act, String word) {
		Word w = WordRepository.getWordByKey(act, word);
		if (w == null) showMessage(act, R.string.msg_hint, R.string.msg_wordlack);
		else new WordPractiseDialog(act, w, null).show();
	}

	public static void oralWord(Activity act, String word) {
		Word w = WordRepository.getWordByKey(act, word);
		if (w == null) showMessage(act, R.string.msg_hint, R.string.msg_wordlack);
		else new OralPracticeDialog(act, word, w.getU2(), w.getU1(), null).show();
	}

	public static String wordAt(String text, int offset) {
		if (text == null || offset < 0 || offset >= text.length() || !isWordChar(text.charAt(offset))) return "";
		int s = offset, e = offset;
		while (s > 0 && isWordChar(text.charAt(s - 1))) s--;
		while (e < text.length() && isWordChar(text.charAt(e))) e++;
		return text.substring(s, e);
	}

	private static boolean isWordChar(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '\'' || c == '-';
	}

	public static String cleanWord(String s) {
		if (s == null) return "";
		s = s.trim();
		int a = 0, b = s.length();
		while (a < b && !Character.isLetterOrDigit(s.charAt(a))) a++;
		while (b > a && !Character.isLetterOrDigit(s.charAt(b - 1))) b--;
		return s.substring(a, b);
	}

	// ---------------------------------------------------------------- bookmarks

	/** From a reader, saves the current position as a read record first; then lists them. */
	public static void openBookmarks(Context ctx) {
		if (!(ctx instanceof Shelf) && bookId > 0) {
			try {
				U6 r = new U6();
				r.setId(bookId);
				r.setU1(Math.abs(pageIndex));
				r.setU2(scrollPosition);
				U5 b = findBook(bookId);
				r.setU3(b == null ? "" : (b.getU1() + " " + b.getU2()).trim());
				CatalogItem c = chapters == null || Math.abs(pageIndex) >= chapters.size() ? null : chapters.get(Math.abs(pageIndex));
				r.setU4(c == null ? "" : languageMode == 1 ? c.getU1() : c.getU2());
				BookDataStore.saveReadRecord(ctx, r);
			} catch (Exception e) { }
		}
		new BookmarkDialog(ctx).show();
	}

	// ---------------------------------------------------------------- text helpers

	public static String getLocalFile(String u8) {
		String s = BookApi.getJsonValue(u8, "UMU");
		return s == null ? "" : s;
	}

	public static String resolveHtmlPath(String p) {
		if (p == null || p.trim().length() < 3) return "index.html";
		p = p.trim();
		if (p.startsWith("./")) p = p.substring(2);
		while (p.startsWith("/")) p = p.substring(1);
		return p;
	}

	public static String normalizePath(String p) {
		return p == null ? "" : p.trim();
	}

	public static String resolveLocalPath(String local, String oldPrefix, String newPrefix) {
		if (local == null || local.length() == 0) return "";
		return StringUtils.replace(local, oldPrefix, newPrefix);
	}

	public static String formatText(String s) {
		return s == null ? "" : StringUtils.replace(s, "\\n", "\n");
	}

	public static String cleanCardCode(String s) {
		return s == null ? "" : s.replaceAll("\\s", "");
	}

	public static String formatDate(String pattern, Date d) {
		return new SimpleDateFormat(pattern).format(d);
	}

	public static int parseInt(String s, int def) {
		try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
	}

	public static long parseLongOr(String s, long def) {
		try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
	}

	public static boolean parseBoolean(String s, boolean def) {
		if (s == null) return def;
		s = s.trim();
		if (s.equals("1") || s.equalsIgnoreCase("true")) return true;
		if (s.equals("0") || s.equalsIgnoreCase("false")) return false;
		return def;
	}

	/** Splits a ";"- or ","-joined list (hosts; answer indexes from appendToList); null or empty gives an empty array. */
	public static String[] splitParts(String s) {
		if (s == null || s.length() == 0) return new String[0];
		return s.split("[;,]");
	}

	/** Comma list (used in SQL IN (...)). */
	public static String appendToList(String item, String list) {
		return (list == null || list.length() == 0) ? item : list + "," + item;
	}

	public static boolean listContains(String item, String list) {
		if (item == null || list == null) return false;
		for (String s : list.split(",")) if (s.trim().equals(item.trim())) return true;
		return false;
	}
}
