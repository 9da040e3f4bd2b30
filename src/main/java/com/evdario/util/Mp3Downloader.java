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
	private long itemId;
	private long subId;
	private String sourceUrl;
	private boolean isPremium = false;

	public Mp3Downloader(Activity activity, Button btn, long id, long subId, String url2) {
		this.activity = activity;
		this.button = btn;
		this.itemId = id;
		this.subId = subId;
		this.sourceUrl = url2;
	}

	/* Start MP3 download */
	public void startDownload() {
		try {
			int level = BookApi.getJsonInt(AppState.bookConfig, "UUM");
			int code = BookApi.getTypeCode("UUM");

			if ((level == 2) || ((code == 2000) && (AppState.pageIndex > 0))) {
				isPremium = true;
			} else {
				isPremium = false;
			}

			if (AudioPlayer.getInstance().isPlaying()) {
				AudioPlayer.getInstance().reset();
				if (button != null) {
					if (isPremium) {
						button.setBackgroundResource(R.drawable.btn_subtitle1);
					} else {
						button.setBackgroundResource(R.drawable.btn_mp3a);
					}
				}
			} else {
				String file = StoragePaths.getUnitAudioPath(itemId, subId, 3, Math.abs(AppState.pageIndex));
				if (file == null) {
					if ((sourceUrl != null) && (sourceUrl.length() >= 1)) {
						if ((sourceUrl != null) && (sourceUrl.startsWith("http://"))
								&& (!NetworkUtils.isNetworkAvailable(activity))) {
							Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
							return;
						}
						String lower = sourceUrl.toLowerCase();
						if (lower.startsWith("http://")) {
							confirmDownload(sourceUrl);
							return;
						}
						if (lower.startsWith("zip=")) {
							String zipEntry = sourceUrl.substring("zip=".length());
							byte[] audio = ArchiveLoader.loadBytes(activity,
									StoragePaths.getBookNameOrDefault(itemId),
									zipEntry, itemId);
							StoragePaths.clearCacheDir();
							File tmpFile = File.createTempFile("evdario", "", new File(StoragePaths.getCacheDir()));
							tmpFile.deleteOnExit();
							FileOutputStream out = new FileOutputStream(tmpFile);
							try { out.write(audio); }
							finally { out.close(); }
							applyDownload(activity, button, tmpFile.getAbsolutePath());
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
						applyDownload(activity, button, sourceUrl);
						return;
					}
					Toast.makeText(activity, "错误：没有有效的下载地址。", Toast.LENGTH_SHORT).show();
					return;
				} else {
					applyDownload(activity, button, file);
				}
			}
		} catch (Exception e) {
		}
	}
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

	private void applyDownload(Activity activity, Button button, String filePath) {
		if ((filePath != null) && (filePath.length() >= 5) && (!filePath.startsWith("ERRO_"))) {
			try {
				if (isPremium) {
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

	private String pickValidUrl(String sourceUrl2) {
		if ((sourceUrl2 == null) || (sourceUrl2.length() < 1)) {
			return "";
		} else {
			try {
				if (sourceUrl2.toLowerCase().endsWith(".mp3") || (sourceUrl2.toLowerCase().startsWith("http"))
						|| (sourceUrl2.length()<=0)) {
				} else {
					JSONObject json = new JSONObject(sourceUrl2);
					String xf2 = "UMU";
					sourceUrl2 = json.getString(xf2);
				}
			} catch (Exception e) {
			}
			String url3 = null;
			try {
				if ((sourceUrl2 != null) && (sourceUrl2.length() > 1)) {
					String f2 = " ";
					String[] uris = sourceUrl2.split(f2);
					// Start at a random entry, then wrap around to the beginning
					int offset = (int) (Math.random() * uris.length);
					int index = offset;
					while (index < uris.length) {
						url3 = uris[index].trim();
						if (!NetworkUtils.urlExists(url3)) {
							url3 = null;
							index++;
							continue;
						} else {
							break;
						}
					}
					if (url3 == null) {
						for (int i = 0; i < offset; i++) {
							url3 = uris[i].trim();
							if (NetworkUtils.urlExists(url3)) {
								break;
							} else {
								url3 = null;
							}
						}
					}
					return url3;
				}
			} catch (Exception e) {
				return url3;
			}
			return null;
		}
	}

	private class ParseUrlTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			Toast.makeText(activity, "正在获取MP3文件，请稍等。", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected String doInBackground(String... url) {
			String url3 = null;
			try {
				url3 = pickValidUrl(url[0]);
			} catch (Exception e) {
			}
			return url3;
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
					String filePath = StoragePaths.getBookFilePath(itemId, subId);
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
