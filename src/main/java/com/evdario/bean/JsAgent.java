package com.evdario.bean;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evdario.util.AppState;
import com.evdario.util.JsBridge;

/**
 * The object pages see as "jstool" (or "evdario"). Each method hands the call on to the
 * JsBridge static of the same name with this page's activity and WebView. Calls arrive on the
 * WebView's bridge thread: they are run on the UI thread, except the server look-ups that
 * post their own UI work, which run on a worker thread, and those that show their result
 * themselves, which run on a looper thread (bridge()).
 */
public class JsAgent {
	private Activity activity;
	private WebView webView;
	private static Handler bridgeHandler;

	public JsAgent(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	public void destroy() {
		activity = null;
		webView = null;
	}

	private void ui(Runnable r) {
		Activity a = activity;
		if (a != null) {
			a.runOnUiThread(r);
		}
	}

	/**
	 * Calls that ask the server and then show their own toast or dialog run on a looper thread of
	 * their own, as on the WebView's bridge thread: off the main thread, able to show toasts.
	 */
	private void bridge(Runnable r) {
		if (activity == null) {
			return;
		}
		synchronized (JsAgent.class) {
			if (bridgeHandler == null) {
				HandlerThread t = new HandlerThread("jsbridge");
				t.start();
				bridgeHandler = new Handler(t.getLooper());
			}
		}
		bridgeHandler.post(r);
	}

	private void worker(Runnable r) {
		if (activity != null) {
			new Thread(r).start();
		}
	}

	@JavascriptInterface
	public void handleJsRequest(final String key) {
		ui(new Runnable() { public void run() { JsBridge.handleJsRequest(activity, webView, key); } });
	}

	@JavascriptInterface
	public void copyToClipboard(final String text) {
		ui(new Runnable() { public void run() { JsBridge.copyToClipboard(activity, text); } });
	}

	@JavascriptInterface
	public void prepareWebView() {
		ui(new Runnable() { public void run() { JsBridge.prepareWebView(webView); } });
	}

	@JavascriptInterface
	public void refreshPage() {
		ui(new Runnable() { public void run() { JsBridge.refreshPage(activity); } });
	}

	@JavascriptInterface
	public void pausePage() {
		ui(new Runnable() { public void run() { JsBridge.pausePage(activity); } });
	}

	@JavascriptInterface
	public void importUrlList(final String jsonUrl) {
		bridge(new Runnable() { public void run() { JsBridge.importUrlList(activity, jsonUrl); } });
	}

	@JavascriptInterface
	public void importBookFile(final String url) {
		bridge(new Runnable() { public void run() { JsBridge.importBookFile(activity, url); } });
	}

	@JavascriptInterface
	public void importBookFileAt(final String url, final int position) {
		bridge(new Runnable() { public void run() { JsBridge.importBookFileAt(activity, url, position); } });
	}

	@JavascriptInterface
	public void loadBookChapters(final long bookId, final long unitId) {
		ui(new Runnable() { public void run() { JsBridge.loadBookChapters(activity, bookId, unitId); } });
	}

	@JavascriptInterface
	public void loadBookChaptersAt(final long bookId, final long unitId, final int position) {
		ui(new Runnable() { public void run() { JsBridge.loadBookChaptersAt(activity, bookId, unitId, position); } });
	}

	@JavascriptInterface
	public void saveWordNote(final String sentence) {
		ui(new Runnable() { public void run() { JsBridge.saveWordNote(activity, sentence); } });
	}

	@JavascriptInterface
	public void saveNote(final String word, final String des, final String sentence) {
		ui(new Runnable() { public void run() { JsBridge.saveNote(activity, word, des, sentence); } });
	}

	@JavascriptInterface
	public void saveNoteWithRemark(final String word, final String des, final String sentence, final String remark) {
		ui(new Runnable() { public void run() { JsBridge.saveNoteWithRemark(activity, word, des, sentence, remark); } });
	}

	@JavascriptInterface
	public void startPurchase() {
		ui(new Runnable() { public void run() { JsBridge.startPurchase(activity); } });
	}

	@JavascriptInterface
	public void handleVipAction(final String url) {
		ui(new Runnable() { public void run() { JsBridge.handleVipAction(activity, url); } });
	}

	@JavascriptInterface
	public void startPayment(final String source) {
		ui(new Runnable() { public void run() { JsBridge.startPayment(activity, source); } });
	}

	@JavascriptInterface
	public void startPaymentAt(final String source, final int start, final int end) {
		ui(new Runnable() { public void run() { JsBridge.startPaymentAt(activity, source, start, end); } });
	}

	@JavascriptInterface
	public void sendUserGreeting() {
		ui(new Runnable() { public void run() { JsBridge.sendUserGreeting(webView); } });
	}

	@JavascriptInterface
	public void openBookById(final long bookId) {
		worker(new Runnable() { public void run() { JsBridge.openBookById(activity, bookId); } });
	}

	@JavascriptInterface
	public void showDownloadStatus(final String bookKey) {
		worker(new Runnable() { public void run() { JsBridge.showDownloadStatus(activity, webView, bookKey); } });
	}

	@JavascriptInterface
	public void startDownload(final long bookId) {
		worker(new Runnable() { public void run() { JsBridge.startDownload(activity, webView, bookId); } });
	}

	@JavascriptInterface
	public void openOrDownloadBook(final long bookId, final String bookName, final String bookData) {
		ui(new Runnable() { public void run() { JsBridge.openOrDownloadBook(activity, bookId, bookName, bookData); } });
	}

	@JavascriptInterface
	public void createAndDownloadBook(final long bookId, final String bookName) {
		ui(new Runnable() { public void run() { JsBridge.createAndDownloadBook(activity, webView, bookId, bookName); } });
	}

	@JavascriptInterface
	public void showDownloadResult(final String filePath, final String message) {
		bridge(new Runnable() { public void run() { JsBridge.showDownloadResult(activity, filePath, message); } });
	}

	@JavascriptInterface
	public void showDialog(final String word) {
		ui(new Runnable() { public void run() { JsBridge.showDialog(activity, word); } });
	}

	@JavascriptInterface
	public void showNoticeDialog(final String text) {
		ui(new Runnable() { public void run() { JsBridge.showNoticeDialog(activity, text); } });
	}

	@JavascriptInterface
	public void redeemCard(final long cardId) {
		bridge(new Runnable() { public void run() { JsBridge.redeemCard(activity, cardId); } });
	}

	@JavascriptInterface
	public void showMobilePayUnsupported() {
		ui(new Runnable() { public void run() { JsBridge.showMobilePayUnsupported(activity); } });
	}

	@JavascriptInterface
	public void openCardList(final int price) {
		ui(new Runnable() { public void run() { JsBridge.openCardList(activity, price); } });
	}

	@JavascriptInterface
	public void showInfoDialog() {
		ui(new Runnable() { public void run() { JsBridge.showInfoDialog(activity); } });
	}

	@JavascriptInterface
	public void checkBookExpiry(final long bookId) {
		bridge(new Runnable() { public void run() { JsBridge.checkBookExpiry(activity, bookId); } });
	}

	@JavascriptInterface
	public void checkBookUpdate(final long bookId) {
		bridge(new Runnable() { public void run() { JsBridge.checkBookUpdate(activity, bookId); } });
	}

	@JavascriptInterface
	public void refreshBookAttributes(final long bookId) {
		bridge(new Runnable() { public void run() { JsBridge.refreshBookAttributes(activity, bookId); } });
	}

	@JavascriptInterface
	public void setViewTitle(final String word) {
		ui(new Runnable() { public void run() { JsBridge.setViewTitle(activity, word); } });
	}

	@JavascriptInterface
	public void openLocalPage(final String bookPath, final String landingHtml) {
		ui(new Runnable() { public void run() { JsBridge.openLocalPage(activity, bookPath, landingHtml); } });
	}

	@JavascriptInterface
	public void openLocalPageWithIndex(final String bookPath) {
		ui(new Runnable() { public void run() { JsBridge.openLocalPageWithIndex(activity, bookPath); } });
	}

	// The four buttons of each word in the local dictionary page (WordRepository.searchHtml).

	@JavascriptInterface
	public void pracWordOral(final String word) {
		ui(new Runnable() { public void run() { AppState.oralWord(activity, word); } });
	}

	@JavascriptInterface
	public void pracWord(final String word) {
		ui(new Runnable() { public void run() { AppState.practiceWord(activity, word); } });
	}

	@JavascriptInterface
	public void showCard(final String word) {
		ui(new Runnable() { public void run() { JsBridge.showDialog(activity, word); } });
	}

	@JavascriptInterface
	public void addWord(final String word) {
		ui(new Runnable() { public void run() { JsBridge.saveWordNote(activity, word); } });
	}
}
