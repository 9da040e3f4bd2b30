/*
 * Handles a unit's audio button. If audio is playing, a press stops it; otherwise it plays a local
 * file or resolves the unit's source spec. A source is an http URL, a zip= archive entry extracted
 * to a temp file, a wolib= relative path expanded against every host in NetworkUtils.hostList, or
 * any other string used as a playable path. Network sources ask for confirmation; then
 * ParseUrlTask probes candidate URLs with pickValidUrl in the background and passes the first
 * reachable one to the download dialog. subtitleMode, set at the start of each startDownload,
 * chooses between the lesson player and AudioPlayer and picks the button images.
 */
package com.evdario.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.Toast;

import com.evdario.courses.BookApi;
import com.evdario.bean.CatalogItem;

import java.io.File;
import java.io.FileOutputStream;

import me.misavex.library.newconceptuu.R;

import org.json.JSONObject;

public class Mp3Downloader {
	/* Mp3Downloader: Handles MP3 download logic */

	private Activity activity;
	private Button button;
	private long bookId;
	private long unitId;
	private String sourceUrl;
	private boolean subtitleMode = false;

	public Mp3Downloader(Activity activity, Button button, long bookId, long unitId, String url) {
		this.activity = activity;
		this.button = button;
		this.bookId = bookId;
		this.unitId = unitId;
		this.sourceUrl = url;
	}

	/* Start MP3 download */
	public void startDownload() {
		try {
			// Subtitle mode applies when the book config's UUM value is 2, or when the UUM type
			// code is 2000 and the page index is positive.
			int level = BookApi.getJsonInt(AppState.bookConfig, "UUM");
			int code = BookApi.getTypeCode("UUM");

			if ((level == 2) || ((code == 2000) && (AppState.pageIndex > 0))) {
				subtitleMode = true;
			} else {
				subtitleMode = false;
			}

			// A press during playback acts as stop: the player is reset and the button gets its
			// idle image back.
			if (AudioPlayer.getInstance().isPlaying()) {
				AudioPlayer.getInstance().reset();
				if (button != null) {
					if (subtitleMode) {
						button.setBackgroundResource(R.drawable.btn_subtitle1);
					} else {
						button.setBackgroundResource(R.drawable.btn_mp3a);
					}
				}
			} else {
				// The page index is used as an absolute value; a null path means the audio is not
				// stored locally yet.
				String file = StoragePaths.getUnitAudioPath(bookId, unitId, 3, Math.abs(AppState.pageIndex));
				if (file == null) {
					if ((sourceUrl != null) && (sourceUrl.length() >= 1)) {
						// Offline http sources stop here with a toast, before any dialog.
						if ((sourceUrl != null) && (sourceUrl.startsWith("http://"))
								&& (!NetworkUtils.isNetworkAvailable(activity))) {
							Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
							return;
						}
						// Prefixes are matched case-insensitively, but the substrings below are
						// cut from the original string.
						String lower = sourceUrl.toLowerCase();
						if (lower.startsWith("http://")) {
							confirmDownload(sourceUrl);
							return;
						}
						if (lower.startsWith("zip=")) {
							// The rest of the spec names an entry in the book's archive; its bytes
							// are written to a new temp file and played from there.
							String zipEntry = sourceUrl.substring("zip=".length());
							byte[] audio = ArchiveLoader.loadBytes(activity,
									StoragePaths.getBookNameOrDefault(bookId),
									zipEntry, bookId);
							// The cache dir is cleared before the temp file is created, so earlier
							// extractions don't pile up.
							StoragePaths.clearCacheDir();
							File tmpFile = File.createTempFile("evdario", "", new File(StoragePaths.getCacheDir()));
							tmpFile.deleteOnExit();
							FileOutputStream out = new FileOutputStream(tmpFile);
							try { out.write(audio); }
							finally { out.close(); }
							playFile(activity, button, tmpFile.getAbsolutePath());
							return;
						}
						if (lower.startsWith("wolib=")) {
							String relPath = sourceUrl.substring("wolib=".length());
	    	    	      	String[] hosts = AppState.splitParts(NetworkUtils.hostList);
	    	          		String uris = "";
	    		        	for(int i=0;i<hosts.length;i++) {
	    		        		String host = hosts[i];
	    		        		if (i == 0) {
	    		        			uris = "http://" + host + (relPath.startsWith("/") ? relPath : "/" + relPath);
	    		        		} else {
	    		        			uris = uris + " " + "http://" + host + (relPath.startsWith("/") ? relPath : "/" + relPath);
	    		        		}
	    		        	}
							confirmDownload(uris);
							return;
						}
						// Any other spec is played directly as a path.
						playFile(activity, button, sourceUrl);
						return;
					}
					// Reached only when there is neither a local file nor a non-empty source.
					Toast.makeText(activity, "错误：没有有效的下载地址。", Toast.LENGTH_SHORT).show();
					return;
				} else {
					playFile(activity, button, file);
				}
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Only the Yes button starts ParseUrlTask; Cancel or Back just closes the dialog.
	 */
	private void confirmDownload(final String url) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(activity).setIcon(R.drawable.question);
		dlg.setTitle(R.string.msg_hint);
		dlg.setMessage(R.string.msg_downloadconfirm);
		dlg.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					new ParseUrlTask().execute(new String[]{url});
				} catch (Exception ex) {
				}
				dialog.dismiss();
			}
		});
		dlg.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dlg.setCancelable(true);
		dlg.create();
		dlg.show();
	}

	private void playFile(Activity activity, Button button, String filePath) {
		// Null paths, paths shorter than 5 characters and ERRO_ markers are ignored without any
		// feedback.
		if ((filePath != null) && (filePath.length() >= 5) && (!filePath.startsWith("ERRO_"))) {
			try {
				if (subtitleMode) {
					if (button != null) {
						button.setBackgroundResource(R.drawable.btn_subtitle2);
					}
					StringUtils.openLessonPlayer(activity, filePath);
				} else {
					if (button != null) {
						button.setBackgroundResource(R.drawable.btn_mp3b);
					}
					AudioPlayer.getInstance().setSingleSource(filePath);
					AudioPlayer.getInstance().playNext();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns "" for null or empty input and null when no candidate responds; otherwise it returns
	 * the first URL that urlExists accepts.
	 */
	private String pickValidUrl(String source) {
		if ((source == null) || (source.length() < 1)) {
			return "";
		} else {
			try {
				// A source that neither ends in .mp3 nor starts with http is parsed as JSON and
				// its UMU field used; if parsing fails, the source stays unchanged.
				if (source.toLowerCase().endsWith(".mp3") || (source.toLowerCase().startsWith("http"))
						|| (source.length()<=0)) {
				} else {
					JSONObject json = new JSONObject(source);
					source = json.getString("UMU");
				}
			} catch (Exception e) {
			}
			String found = null;
			try {
				if ((source != null) && (source.length() > 1)) {
					String[] uris = source.split(" ");
					// Start at a random entry, then wrap around to the beginning
					int offset = (int) (Math.random() * uris.length);
					int index = offset;
					while (index < uris.length) {
						found = uris[index].trim();
						if (!NetworkUtils.urlExists(found)) {
							found = null;
							index++;
							continue;
						} else {
							break;
						}
					}
					if (found == null) {
						for (int i = 0; i < offset; i++) {
							found = uris[i].trim();
							if (NetworkUtils.urlExists(found)) {
								break;
							} else {
								found = null;
							}
						}
					}
					return found;
				}
			} catch (Exception e) {
				return found;
			}
			return null;
		}
	}

	/**
	 * Runs the URL probing in doInBackground, off the main thread, and shows the result on the
	 * main thread in onPostExecute.
	 */
	private class ParseUrlTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			Toast.makeText(activity, "正在获取MP3文件，请稍等。", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected String doInBackground(String... url) {
			String found = null;
			try {
				found = pickValidUrl(url[0]);
			} catch (Exception e) {
			}
			return found;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(String url) {
			try {
				if ((url == null) || (url.length() < 1)) {
					AppState.showMessage(activity, "", "没有找到可用的MP3文件下载地址。");
				} else {
					// The dialog message is "[" followed by the chapter's name, or by its title
					// when the name is empty.
					CatalogItem ci = AppState.chapters.get(Math.abs(AppState.pageIndex));
					String msg = "";
					if (ci != null) {
						String ename = ci.getName();
						if ((ename == null) || (ename.length() < 1)) {
							msg = "[" + ci.getTitle() + "";
						} else {
							msg = "[" + ename + "";
						}
					}
					// The chosen URL downloads to this book/unit path.
					String filePath = StoragePaths.getBookFilePath(bookId, unitId);
					StringUtils.showDownloadDialog(activity, msg, url, filePath);
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

}
