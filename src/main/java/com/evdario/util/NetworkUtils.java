package com.evdario.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evdario.bean.WordCard;
import com.evdario.courses.AppConfig;
import com.evdario.courses.BookApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network access: plain HTTP GET/HEAD with HttpURLConnection. Requests without a fixed address in
 * the app (update checks, word cards, backup pronunciations) are actions of the /wooer API.
 */
public class NetworkUtils {

	/** Content-server hosts, host[:port], separated by semicolons. */
	public static String hostList = AppConfig.allHosts;

	private static final int TIMEOUT = 8000;

	public static boolean isNetworkAvailable(Context ctx) {
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	private static HttpURLConnection open(String url, String method) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod(method);
		return conn;
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	/** GET url; the body as UTF-8 text, or null on any failure. */
	public static String fetchText(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url, "GET");
			if (conn.getResponseCode() / 100 != 2) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/** GET baseUrl?query. */
	public static String fetch(String baseUrl, String query) {
		return fetchText(baseUrl + "?" + query);
	}

	/** True when a HEAD request answers 2xx. */
	public static boolean urlExists(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url, "HEAD");
			return conn.getResponseCode() / 100 == 2;
		} catch (Exception e) {
			return false;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/** Content-Length from a HEAD request; negative on failure or when unknown. */
	public static int getContentLength(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url, "HEAD");
			if (conn.getResponseCode() / 100 != 2) {
				return -1;
			}
			return conn.getContentLength();
		} catch (Exception e) {
			return -1;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/** The first address of a semicolon-separated list that answers, or null. */
	public static String resolveUrl(String uris) {
		if (uris == null) return null;
		String[] items = uris.split(";");
		for (int i = 0; i < items.length; i++) {
			String item = items[i].trim();
			if (item.length() > 0 && urlExists(item)) {
				return item;
			}
		}
		return null;
	}

	/** "http://host/relPath" for every content host, separated by semicolons. */
	private static String hostUrls(String relPath) {
		String[] hosts = hostList.split(";");
		String uris = "";
		for (int i = 0; i < hosts.length; i++) {
			if (hosts[i].trim().length() == 0) continue;
			uris += (uris.length() > 0 ? ";" : "") + "http://" + hosts[i].trim()
					+ (relPath.startsWith("/") ? relPath : "/" + relPath);
		}
		return uris;
	}

	/** GET url into path (through path.tmp); true when the whole body was saved. */
	private static boolean save(String url, String path) {
		if (url == null || path == null) return false;
		HttpURLConnection conn = null;
		File tmp = new File(path + ".tmp");
		try {
			conn = open(url, "GET");
			if (conn.getResponseCode() / 100 != 2) {
				return false;
			}
			File parent = tmp.getParentFile();
			if (parent != null && !parent.exists()) parent.mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				copy(in, out);
			} finally {
				out.close();
				in.close();
			}
			File target = new File(path);
			target.delete();
			return tmp.renameTo(target);
		} catch (Exception e) {
			tmp.delete();
			return false;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/** Puts an http://, wolib= or zip= source at path; true on success. */
	private static boolean obtain(Context ctx, String src, String path, long bookId) {
		if (src == null) return false;
		String lower = src.toLowerCase();
		if (lower.startsWith("zip=")) {
			return ArchiveLoader.loadFile(ctx, StoragePaths.getBookNameOrDefault(bookId),
					src.substring("zip=".length()), path, bookId) != null;
		}
		if (lower.startsWith("wolib=")) {
			src = resolveUrl(hostUrls(src.substring("wolib=".length())));
		}
		return save(src, path);
	}

	/** Downloads url (or the first working address of a semicolon list) into the cache of kind. */
	public static boolean download(String urlOrList, String kind) {
		String path = StoragePaths.buildCachePath(urlOrList, kind);
		String url = urlOrList.indexOf(';') >= 0 ? resolveUrl(urlOrList) : urlOrList;
		return save(url, path);
	}

	/** Downloads a word's pronunciation into its word mp3 file. */
	public static boolean downloadWordAudio(String word, String url) {
		return save(url, StoragePaths.ensureWordMp3Path(word));
	}

	public static boolean saveWordFile(String word, int index, String url) {
		return save(url, StoragePaths.getWordAudioPath(word, index));
	}

	/** Downloads url into the oral file of the book. */
	public static boolean downloadOralFile(String url, long bookId) {
		return save(url, StoragePaths.getOralFilePath(url, bookId));
	}

	/** Puts mp3Url (http://, wolib= or zip=) at the book's oral file; its path, or null. */
	public static String fetchAudio(Activity activity, String mp3Url, long bookId) {
		String path = StoragePaths.getOralFilePath(mp3Url, bookId);
		return obtain(activity, mp3Url, path, bookId) ? path : null;
	}

	public static boolean downloadFile(String url, String path) {
		return save(url, path);
	}

	/** Second pronunciation address for the word's card index, or null. */
	public static String fetchBackupUrl(Context ctx, String word, int index) {
		try {
			JSONObject params = new JSONObject();
			params.put("word", word);
			params.put("index", index);
			String url = ServerClient.request("backupUrl", params).optString("uu");
			return url.length() > 0 ? url : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Word cards from the local card database, else from the server (then stored locally). */
	public static ArrayList<WordCard> fetchWordCards(Context ctx, String word) {
		ArrayList<WordCard> cards = new ArrayList<WordCard>();
		try {
			long id = WordRepository.getIdByKey(word);
			if (id >= 0) {
				cards = WordRepository.loadRecords(id);
				if (cards != null && cards.size() > 0) {
					return cards;
				}
				cards = new ArrayList<WordCard>();
			}
			JSONObject params = new JSONObject();
			params.put("word", word);
			JSONArray items = ServerClient.request("wordCards", params).getJSONArray("uu");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				WordCard card = new WordCard();
				card.setId(item.optInt("id"));
				card.setU1(item.optInt("u1"));
				card.setU2(item.optString("u2", word));
				card.setU3(item.optString("u3"));
				card.setU4(item.optString("u4"));
				card.setU5(item.optString("u5"));
				WordRepository.addRecord(card);
				cards.add(card);
			}
		} catch (Exception e) {
		}
		return cards;
	}

	/** The lesson JSON text from a local file or an address, or null. */
	public static String loadLessonFile(Activity activity, String lessonRef) {
		try {
			File f = new File(lessonRef);
			if (f.isFile()) {
				InputStream in = new FileInputStream(f);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(in, out);
				in.close();
				return out.toString("UTF-8");
			}
			if (lessonRef.toLowerCase().startsWith("wolib=")) {
				lessonRef = resolveUrl(hostUrls(lessonRef.substring("wolib=".length())));
			}
			return lessonRef == null ? null : fetchText(lessonRef);
		} catch (Exception e) {
			return null;
		}
	}

	/** Makes sure the lesson audio is at localPath (fetching url when absent); returns localPath. */
	public static String fetchLessonFile(Activity activity, String url, String localPath, long wooId) {
		if (!StoragePaths.fileExists(localPath)) {
			obtain(activity, url, localPath, wooId);
		}
		return localPath;
	}

	/** Checks the server for a newer version of this app; posts 30, 22 or 2 to handler. */
	public static void checkUpdate(Context ctx, Handler handler) {
		checkVersion(ctx, handler, ctx.getPackageName());
	}

	/** The same check for the companion word-card app. */
	public static void checkCompanionUpdate(Context ctx, Handler handler) {
		checkVersion(ctx, handler, "com.wolib.english");
	}

	private static void checkVersion(final Context ctx, final Handler handler, final String pkg) {
		new Thread() {
			public void run() {
				Message msg = Message.obtain();
				try {
					int installed = -1;
					try {
						installed = ctx.getPackageManager().getPackageInfo(pkg, 0).versionCode;
					} catch (Exception e) {
					}
					JSONObject params = new JSONObject();
					params.put("pkg", pkg);
					params.put("vc", installed);
					JSONObject jo = ServerClient.request("checkUpdate", params);
					if (jo == null || !jo.has("versionCode")) {
						msg.what = 2;
					} else if (jo.getInt("versionCode") <= installed) {
						msg.what = 22;
					} else {
						msg.what = 30;
						msg.arg1 = jo.getInt("versionCode");
						msg.arg2 = jo.optInt("size");
						msg.obj = jo.optString("url");
						Bundle data = new Bundle();
						data.putString("newVersion", jo.optString("versionName"));
						data.putString("updateInfo", jo.optString("info"));
						msg.setData(data);
					}
				} catch (Exception e) {
					msg.what = 2;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/** Base address (ending in "/") of a book's web pages on the content server. */
	public static String getBaseUrl(long bookId) {
		return "http://" + AppConfig.downloadHost + "/" + BookApi.getBookDir(bookId) + "/" + bookId + "/";
	}
}
