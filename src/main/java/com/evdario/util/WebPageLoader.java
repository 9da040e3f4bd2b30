/*
 * Drives the House web view. Setup and a book's paged directory are handed to WebViewHelper, and
 * the home page is fetched from the content server. The shelf page is built here as HTML from the
 * records BookDataStore lists, and load picks between the home page and a given URL. Every loader
 * catches its own exceptions, so a failure leaves the web view on whatever page it already had.
 */
package com.evdario.util;

import android.app.Activity;
import android.webkit.WebView;

import com.evdario.bean.JsAgent;
import com.evdario.bean.U5;
import com.evdario.courses.AppConfig;

import java.util.ArrayList;

/**
 * Loads the pages of the House web view: the online library home page, the local shelf page and
 * a book's directory.
 */
public class WebPageLoader {

	public static void setupWebView(Activity activity, WebView webView, JsAgent jsAgent) {
		WebViewHelper.setupWebView(activity, webView, jsAgent);
	}

	public static void loadBookDirectory(Activity activity, WebView webView, long bookId, int page) {
		WebViewHelper.showCatalog(activity, webView, bookId, page);
	}

	/** The library home page on the content server. */
	public static void loadHomePage(WebView webView) {
		try {
			webView.loadUrl("http://" + AppConfig.primaryHost + "/");
		} catch (Exception e) {
		}
	}

	/** The local shelf: one link per stored book (book=<id>, handled by WebViewHelper). */
	public static void loadStaticShelf(WebView webView) {
		try {
			StringBuilder sb = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
					+ "<link href=\"image/style.css\" rel=\"stylesheet\" type=\"text/css\" /></head><body topmargin=0 leftmargin=0>");
			// Language mode 5 takes the English label; every other mode shows the Chinese one.
			sb.append("<p><a href=\"file:///android_asset/lasttime\">").append(AppState.languageMode == 5 ? "Last read" : "继续阅读").append("</a></p><ul>");
			// Without an app context the list stays null, and the page then holds only the
			// last-read link.
			ArrayList<U5> books = StringUtils.appContext == null ? null : BookDataStore.listBooks(StringUtils.appContext);
			for (int i = 0; books != null && i < books.size(); i++) {
				String name = books.get(i).getU1() == null ? "" : books.get(i).getU1();
				// Ampersands are escaped before angle brackets so the new &lt; is not escaped
				// again: "Q&A <b>" becomes "Q&amp;A &lt;b>".
				sb.append("<li><a href=\"file:///android_asset/book=").append(books.get(i).getId()).append("\">")
						.append(StringUtils.replace(StringUtils.replace(name, "&", "&amp;"), "<", "&lt;")).append("</a></li>");
			}
			sb.append("</ul></body></html>");
			// The asset base URL lets the relative image/style.css link resolve.
			webView.loadDataWithBaseURL("file:///android_asset/shelf.html", sb.toString(), "text/html", "UTF-8", null);
		} catch (Exception e) {
		}
	}

	/** Reloads the current page after a shelf change; no page means the home page. */
	public static void load(Activity activity, WebView webView, String page) {
		if (webView == null) return;
		if (page == null || page.length() == 0) loadHomePage(webView);
		else webView.loadUrl(page);
	}
}
