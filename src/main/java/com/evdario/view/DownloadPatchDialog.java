/*
 * Shows a dialog that downloads a list of files one after another, with one progress bar for their
 * combined size. The constructor reads the title, directory, total size and file array from the
 * JSON and prepares the first entry's URL, local path and size. onCreate starts the same host
 * search as the single-file dialog, then DownloadPatchHandler calls downloadCurrent. Each file
 * that finishes, or is already present, adds its size to downloadedSize, and downloadNext advances
 * index until the array runs out. The cancelled flag, set by the close button, stops further
 * progress handling and advancement.
 */
package com.evdario.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.tools.HttpTools;

import java.io.File;
import java.lang.ref.WeakReference;

import me.misavex.library.newconceptuu.R;

import org.json.JSONArray;
import org.json.JSONObject;

import com.evdario.courses.AppConfig;
import com.evdario.util.NetworkUtils;
import com.evdario.util.StoragePaths;
import com.evdario.util.StringUtils;
import com.evdario.util.AppState;

/**
 * 下载若干个文件的窗口
 */
public class DownloadPatchDialog extends Dialog {
	private Context context;
	private String fileName;
	private JSONObject json;
	private String dirName;
	private JSONArray files;
	/**
	 * Position in files of the entry being fetched; it starts at 0 and only moves forward through
	 * downloadNext.
	 */
	private int index;
	private String mp3Name;
	private String url;
	private String localPath;
	/**
	 * totalSize is the declared size of all files, currentSize that of the current entry, and
	 * downloadedSize the sum of entries already finished; the bar shows downloadedSize plus the
	 * current file's progress.
	 */
	private long totalSize;
	private long currentSize;
	private long downloadedSize;
	/**
	 * Checked in the download callback and in downloadNext so that callbacks arriving after the
	 * user closes the dialog do nothing.
	 */
	private boolean cancelled;
	private ProgressBar progressBar;
	private TextView sizeText;
	public DownloadPatchHandler handler = new DownloadPatchHandler(this);

	public DownloadPatchDialog(Context context, JSONObject json) {
		super(context, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.context = context;
		this.json = json;
		fileName = json.optString("wobook");
		dirName = json.optString("wodir");
		totalSize = json.optLong("wosize");
		files = json.optJSONArray("wolib");
		cancelled = false;
		index=0;
		// If wolib is missing or empty, this lookup throws and is swallowed, leaving url and
		// localPath null.
		try{
			JSONObject entry=(JSONObject) files.get(0);
			mp3Name=entry.optString("womp3");
			url=buildUrl(dirName, mp3Name);
			localPath=buildLocalPath(dirName, mp3Name);
			currentSize=entry.optLong("wosize");
			downloadedSize=0;
		}catch(Exception e){}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadpatch_now);

		TextView title = (TextView) findViewById(R.id.downloadFileTV);
		title.setText(fileName);

		sizeText = (TextView) findViewById(R.id.downloadSizeTV);
		sizeText.setText("大小："+StringUtils.formatSize(totalSize));

		progressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
		// Uses the same 1000-byte units as the progress updates; e.g. a wosize of 12,500,000 gives
		// a maximum of 12500.
		progressBar.setMax((int) (totalSize / 1000));

		Button cancelbtn = (Button) findViewById(R.id.downloadCloseBtn);
		cancelbtn.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				cancelled=true;
				dismiss();
			}
		});

		searchServer();
	}

	/**
	 * 构造一个文件的下载地址
	 */
	private String buildUrl(String dir, String fname){
		return "http://"+AppConfig.serverip+"/download/"+dir+"/"+fname;
	}

	/**
	 * 构造一个文件的本地路径
	 */
	private String buildLocalPath(String dir, String fname){
		// The file name is appended directly to the result of getSubDir; no separator is added
		// here.
		return StoragePaths.getSubDir(dir)+fname;
	}

	/**
	 * 下载下一个文件
	 */
	private void downloadNext(){
		// After cancellation the index no longer moves and no further download starts.
		if (!cancelled) {
			index = index + 1;
			// Passing the last entry means every file is done; e.g. with 3 files, the call after
			// the third one makes index 3 and closes the dialog.
			if (index >= files.length()) {
				dismiss();
				Toast.makeText(context, "下载已经完成，请继续使用。",
					Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject entry = (JSONObject) files.get(index);
					mp3Name = entry.optString("womp3");
					url = buildUrl(dirName, mp3Name);
					localPath = buildLocalPath(dirName, mp3Name);
					currentSize = entry.optLong("wosize");
					downloadCurrent();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * 下载当前文件，本地已有完整文件时跳过
	 */
	private void downloadCurrent() {
		sizeText.setText(mp3Name+" ["+StringUtils.formatSize(currentSize)+"]");
		// A local file at least as large as the declared size counts as complete and is skipped
		// with no network request; a shorter one is deleted so the file downloads afresh.
		if (StoragePaths.fileExists(localPath)) {
			File file = new File(localPath);
			if (file.length() >= currentSize){
				downloadedSize += currentSize;
				// downloadNext calls back into downloadCurrent, so a run of files that are already
				// present is skipped in one chain of calls.
				downloadNext();
				return;
			}
			file.delete();
		}
		HttpTools ht = new HttpTools(context);
		ht.download(url, localPath, false, new HttpCallback() {
			public void onStart() {
			}

			public void onLoading(long count, long current) {
				if (!cancelled) {
					try {
						if (current > 0)
							progressBar.setProgress((int) ((downloadedSize + current) / 1000));
						if (count > 0 && current > 0 && count <= current) {
							// Adds the total the server reported rather than the declared wosize,
							// so the running sum follows what was actually received.
							downloadedSize += count;
							downloadNext();
						}
					} catch (Exception e) {}
				}
			}

			public void onResult(String result) {
			}

			public void onError(Exception e) {
			}

			public void onFinish() {
			}

			public void onCancelled() {
			}

		});
	}

	/**
	 * 检测服务器上文件是否存在，不存在时查找其他服务器
	 */
	private void searchServer(){
		sizeText.setText("正在查找新的下载地址...");
		new Thread(){
			@Override
			public void run(){
				try{
					// Only the first entry's URL is checked; the host found then reaches later
					// entries through buildUrl.
					if(!NetworkUtils.urlExists(url)){
						handler.sendEmptyMessage(1);
						String[] serverList = AppState.splitParts(AppConfig.serverlist);
						for(int i=0; i<serverList.length; i++){
							String newurl = StringUtils.replace(url, AppConfig.serverip, serverList[i]);
							if(NetworkUtils.urlExists(newurl)){
								AppConfig.serverip = serverList[i];
								url = newurl;
								break;
							}
						}
						handler.sendEmptyMessage(2);
					}else handler.sendEmptyMessage(2);
				}catch(Exception e){
					// A failed check posts code 3, which shows an error toast and closes the
					// dialog.
					handler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	/**
	 * Holds the dialog weakly; code 1 updates the status text, code 2 starts the current file and
	 * code 3 reports a failure and closes.
	 */
	public static class DownloadPatchHandler extends Handler{
		WeakReference<DownloadPatchDialog> dialogRef = null;
		DownloadPatchHandler(DownloadPatchDialog dialog){
			dialogRef = new WeakReference<DownloadPatchDialog>(dialog);
		}

		public void handleMessage(Message msg){
			try{
				DownloadPatchDialog dialog=dialogRef.get();
				if(dialog!=null){
					switch(msg.what){
					case 1:
						dialog.sizeText.setText("正在查找新的下载服务器...");
						break;

					case 2:
						dialog.downloadCurrent();
						break;

					case 3:
						Toast.makeText(dialog.context, "获取文件出现问题，请重试！", Toast.LENGTH_SHORT).show();
						dialog.dismiss();
						break;
					}
				}
			}catch(Exception e){}
		}
	}
}
