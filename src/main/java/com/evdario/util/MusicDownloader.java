/*
 * Backs a play button for one page's audio. play stops the shared AudioPlayer if it is playing;
 * otherwise it plays a local copy when one exists or resolves url by its prefix. http addresses
 * and wolib= host lists are not fetched here: confirmDownload asks the user, then Mp3FetchTask
 * probes candidate addresses off the UI thread and passes the first reachable one, with a target
 * path, to StringUtils.showDownloadDialog. same= plays a unit file when StoragePaths returns one,
 * zip= entries are extracted into a temporary cache file, and other strings play directly. The
 * button background switches between btn_read1 and btn_read2 to show the play state.
 */
package com.evdario.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.Toast;

import com.evdario.courses.BookApi;

import java.io.File;
import java.io.FileOutputStream;

import me.misavex.library.newconceptuu.R;

import org.json.JSONObject;

public class MusicDownloader {
	private Activity activity;
	private Button button;
	private long bookId;
	private long chapterId;
	private long pageIndex;
	/**
	 * Raw source string with its prefix. Mp3FetchTask reads it from here, not only from its
	 * execute argument.
	 */
	private String url;
	private String title;
	
	public MusicDownloader(Activity activity, Button button, 
			long bookId, long chapterId, long pageIndex, 
			String url, String title) {
		this.activity = activity;
		this.button = button;
		this.bookId = bookId;
		this.chapterId = chapterId;
		this.pageIndex = pageIndex;
		this.url = url;
		this.title = title;
	}
	
	/**
	 * 播放MP3
	 */
	public void play() {
		try {
			// A tap while audio is playing resets the player and restores the idle button, so the
			// button acts as a toggle.
			if (AudioPlayer.getInstance().isPlaying()) {
				AudioPlayer.getInstance().reset();
				button.setBackgroundResource(R.drawable.btn_read1);
			} else {
				// This per-page path is also where non-same= downloads are saved, so once a
				// download is saved, a later tap plays it locally.
				String unitFile = StoragePaths.getTempAudioPath(bookId, chapterId, pageIndex);
				if (StoragePaths.fileExists(unitFile)) {
					playResolved(activity, button, unitFile);
				} else {
					if (url != null && url.length() >= 1) {
						if (url != null && url.startsWith("http://")) {
							// 如果没有网络
							if (!NetworkUtils.isNetworkAvailable(activity)) {
								Toast.makeText(activity, "错误：网络未连接，请连接后重试。", Toast.LENGTH_SHORT).show();
								return;
							}
						}
						if (url.toLowerCase().startsWith("http://")) {
							confirmDownload(url);
						} else if (url.toLowerCase().startsWith("same=")) {
							// AppState.pageIndex may be negative, so its absolute value is used.
							unitFile = StoragePaths.getUnitAudioPath(
									bookId,
									chapterId, 3,
									Math.abs(AppState.pageIndex));
							// A null path falls back to confirmDownload with the same= string
							// itself, which resolveSource later maps through AppState.chapters.
							if (unitFile != null) {
								playResolved(activity, button, unitFile);
							} else {
								confirmDownload(url);
							}
						} else if (url.toLowerCase().startsWith("zip=")) {
							String zipPath = url.substring("zip=".length());
							// If the entry is missing, bytes is null, write throws and the outer
							// catch swallows it, so nothing plays.
							byte[] bytes = ArchiveLoader.loadBytes(activity,
									StoragePaths.getBookNameOrDefault(bookId), zipPath, bookId);
							// The cache directory is emptied, removing earlier extracted files,
							// before the new temp mp3 is created in it.
							StoragePaths.clearCacheDir();
							File music = File.createTempFile("evdario", ".mp3",
									new File(StoragePaths.getCacheDir()));
							music.deleteOnExit();
							FileOutputStream out = new FileOutputStream(music);
							try { out.write(bytes); }
							finally { out.close(); }
							playResolved(activity, button, music.getAbsolutePath());
						} else if (url.toLowerCase().startsWith("wolib=")) {
							String path = url.substring("wolib=".length());
							String[] addrs = AppState.splitParts(NetworkUtils.hostList);
							String candidates = "";
							for (int i = 0; i < addrs.length; i++) {
								if (i == 0) {
									candidates = "http://" + addrs[i] + (path.startsWith("/") ? path : "/" + path);
								} else {
									candidates += " http://" + addrs[i] + (path.startsWith("/") ? path : "/" + path);
								}
							}
							confirmDownload(candidates);
						} else {
							playResolved(activity, button, url);
						}
					} else {
						Toast.makeText(activity, "错误：没有有效的下载地址。", Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (Exception ignored) {}
	}
	
	/**
	 * 确认下载MP3
	 * @param url 下载地址
	 */
	private void confirmDownload(final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setIcon(R.drawable.question);
		builder.setTitle(R.string.msg_hint);
		builder.setMessage(R.string.msg_downloadconfirm);
		builder.setPositiveButton(R.string.str_yes, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(android.content.DialogInterface dialog, int which) {
				try {
					// The whole, possibly space-separated, address string goes to the task, where
					// pickRandomSource splits it.
					new Mp3FetchTask().execute(url);
				} catch (Exception ignored) {}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.str_cancel, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(android.content.DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(true);
		builder.create();
		builder.show();
	}
	
	/**
	 * 播放指定的音频文件
	 * @param activity 当前上下文环境
	 * @param button 播放按钮控件
	 * @param filename 文件路径
	 */
	private void playResolved(Activity activity, Button button, String filename) {
		// Paths shorter than 5 characters or starting with "ERRO_" are ignored silently, and the
		// button stays as it is.
		if (filename == null || filename.length() < 5) {
			return;
		}
		if (filename.startsWith("ERRO_")) {
			return;
		}
		try {
			if (button != null) {
				button.setBackgroundResource(R.drawable.btn_read2);
			}
			AudioPlayer.getInstance().setSingleSource(filename);
			AudioPlayer.getInstance().playNext();
		} catch (Exception ignored) {}
	}
	
	/**
	 * 获取随机可访问(网络正常)的地址
	 * @param url 原始的地址
	 * @return 可访问的地址
	 */
	private String pickRandomSource(String url) {
		// Works like AudioPlayer.pickRandomUrl: null or empty input gives "", JSON input is
		// reduced to its UMU field, and a wrap-around scan from a random start returns the first
		// address NetworkUtils.urlExists accepts. No reachable address gives null. Its network
		// checks are why it runs inside doInBackground.
		if (url == null || url.length() < 1) {
			return "";
		}
		String item = null;
		try {
			// 如果没有 UMU 获取字段
			try {
				if (!url.toLowerCase().endsWith(".mp3") && !url.toLowerCase().startsWith("http") && url.length() > 0) {
					JSONObject json = new JSONObject(url);
					url = json.getString("UMU");
				}
			} catch (Exception ignored) {}

			// 如果解析结果不为空
			if (url != null && url.length() > 1) {
				String[] sources = url.split(" ");
				int base = (int)(Math.random() * sources.length);
				String result = null;
				// 首先是从随机地址到结尾开始找
				for (int i = base; i < sources.length; i++) {
					item = sources[i].trim();
					if (NetworkUtils.urlExists(item)) {
						result = item;
						break;
					}
				}
				// 如果未找到，再从首部到随机开始处找
				if (result == null) {
					for (int i = 0; i < base; i++) {
						item = sources[i].trim();
						if (NetworkUtils.urlExists(item)) {
							result = item;
							break;
						}
					}
				}
				if (result != null) {
					return result;
				}
			}
		} catch (Exception e) {
			// 检测出错时返回正在检测的地址
			return item;
		}
		return null;
	}
	
	/**
	 * doInBackground probes addresses off the UI thread, and onPostExecute then shows the download
	 * dialog or an error on the UI thread.
	 */
	private class Mp3FetchTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			return resolveSource(params);
		}
		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}
		@Override
		protected void onCancelled() {
		}
		@Override
		protected void onPreExecute() {
			Toast.makeText(activity, "正在获取MP3文件，请稍等。", Toast.LENGTH_SHORT).show();
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		/**
		 * 解析文件来源
		 * @param params 输入参数
		 * @return 解析结果
		 */
		protected String resolveSource(String... params) {
			String result = null;
			try {
				// Tests the outer url, not params[0]. For same=, the address comes from the UMU
				// value of the chapter entry at the absolute value of AppState.pageIndex.
				if (url.toLowerCase().startsWith("same=")) {
					String text = AppState.chapters.get(Math.abs(AppState.pageIndex)).getU3().trim();
					String source = BookApi.getJsonValue(text, "UMU");
					// Sources with any other prefix leave result null, which ends in the error
					// message. A null source throws and gives null the same way.
					if (source.startsWith("http://")) {
						result = pickRandomSource(source);
					} else if (source.startsWith("wolib=")) {
						source = source.substring("wolib=".length());
						String[] addrs = AppState.splitParts(NetworkUtils.hostList);
						String candidates = "";
						for (int i = 0; i < addrs.length; i++) {
							if (i == 0) {
								candidates = "http://" + addrs[i] + (source.startsWith("/") ? source : "/" + source);
							} else {
								candidates += " http://" + addrs[i] + (source.startsWith("/") ? source : "/" + source);
							}
						}
						result = pickRandomSource(candidates);
					}
				} else {
					result = pickRandomSource(params[0]);
				}
			} catch (Exception ignored) {}
			return result;
		}
		
		/**
		 * 给出结果反馈
		 * @param url 地址
		 */
		protected void showResult(String url) {
			try {
				if (url != null && url.length() >= 1) {
					String title = "[" + MusicDownloader.this.title + "]的MP3";
					// same= downloads are saved to the chapter-level book file path, and all
					// others to the per-page temp path that play checks first.
					String fileName = MusicDownloader.this.url.toLowerCase().startsWith("same=")?
							StoragePaths.getBookFilePath(bookId, chapterId) :
							StoragePaths.getTempAudioPath(bookId, chapterId, pageIndex);
					StringUtils.showDownloadDialog(activity, title, url, fileName);
				} else {
					AppState.showMessage(activity, "出错了！", "没有找到可用的MP3文件下载地址。");
				}
			} catch (Exception ignored) {}
		}
	}
}
