/*
 * Shows a dialog that downloads one file to a local path and reports its size and progress. On
 * creation a background thread checks the URL; if the file is not there, it tries each host from
 * AppConfig.serverlist in turn by swapping the AppConfig.serverip part of the URL, and on the
 * first hit it rewrites both the URL and the shared AppConfig.serverip. The thread then posts
 * message 2 to DownloadNowHandler, which starts the HttpTools download. Progress callbacks fill
 * the bar and close the dialog once the whole file has arrived.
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

import java.lang.ref.WeakReference;

import me.misavex.library.newconceptuu.R;

import com.evdario.courses.AppConfig;
import com.evdario.util.NetworkUtils;
import com.evdario.util.StringUtils;
import com.evdario.util.AppState;

/**
 * 下载一个文件的窗口
 */
public class DownloadNowDialog extends Dialog {
	private Context context;
	private String fileName;
	private String url;
	private String savePath;
	private ProgressBar progressBar;
	private TextView sizeText;
	/**
	 * Becomes true at the first progress callback with a positive total, so the bar maximum and
	 * size label are set only once.
	 */
	private boolean sizeSet;
	/**
	 * Built with the dialog, so it runs on the looper of the constructing thread; the search
	 * thread posts messages here instead of touching views itself.
	 */
	public DownloadNowHandler handler = new DownloadNowHandler(this);

	public DownloadNowDialog(Context context, String fileName, String url, String savePath) {
		// Style dialog1 is used above API level 6, dialog0 otherwise.
		super(context, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.context = context;
		this.fileName = fileName;
		this.url = url;
		this.savePath = savePath;
		this.sizeSet = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadnow);

		TextView title = (TextView) findViewById(R.id.downloadFileTV);
		title.setText(fileName);

		sizeText = (TextView) findViewById(R.id.downloadSizeTV);
		sizeText.setText("");

		progressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);

		Button cancelbtn = (Button) findViewById(R.id.downloadCloseBtn);
		cancelbtn.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		// Must run after sizeText is looked up above, because searchServer writes to it at once.
		searchServer();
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
					// An exception anywhere in this block is swallowed and posts nothing, so the
					// dialog keeps showing the search text.
					if(!NetworkUtils.urlExists(url)){
						handler.sendEmptyMessage(1);
						String[] serverList = AppState.splitParts(AppConfig.serverlist);
						for(int i=0; i<serverList.length; i++){
							String newurl = StringUtils.replace(url, AppConfig.serverip, serverList[i]);
							if(NetworkUtils.urlExists(newurl)){
								// Updating the shared host makes URLs built elsewhere afterwards
								// use the host that answered.
								AppConfig.serverip = serverList[i];
								url = newurl;
								break;
							}
						}
						// Sent whether or not a working host was found, so a failed search still
						// tries the unchanged original URL.
						handler.sendEmptyMessage(2);
					}else handler.sendEmptyMessage(2);
				}catch(Exception e){}
			}
		}.start();
	}

	/**
	 * 下载指定的文件
	 */
	private void downloadFile(){
		HttpTools ht = new HttpTools(context);
		ht.download(url, savePath, false, new HttpCallback() {
			public void onStart() {
			}

			public void onLoading(long count, long current) {
				try {
					if(!sizeSet && count>0){
						// The bar counts in units of 1000 bytes so large sizes fit in an int; e.g.
						// a total of 5,234,000 bytes gives a maximum of 5234.
						progressBar.setMax((int) (count / 1000));
						sizeText.setText("大小："+StringUtils.formatSize(count));
						sizeSet=true;
					}
					if(current>0)progressBar.setProgress((int) (current / 1000));
					// Completion is detected here rather than in onFinish: once current reaches
					// the positive total, the dialog closes and a toast tells the user the file is
					// ready.
					if(count>0 && current>0 && count<=current){
						dismiss();
						Toast.makeText(context, "下载已经完成，请再次点击打开或继续使用。",
								Toast.LENGTH_LONG).show();
					}
				}catch(Exception e){}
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
	 * Holds the dialog weakly so queued messages do not keep a dismissed dialog alive; messages
	 * that arrive after it is collected are dropped.
	 */
	public static class DownloadNowHandler extends Handler{
		WeakReference<DownloadNowDialog> dialogRef = null;
		DownloadNowHandler(DownloadNowDialog dialog){
			dialogRef = new WeakReference<DownloadNowDialog>(dialog);
		}

		public void handleMessage(Message msg){
			try{
				DownloadNowDialog dialog=dialogRef.get();
				if(dialog!=null){
					switch(msg.what){
					// Code 1 means other hosts are being tried; code 2 means the search is over
					// and the download can start.
					case 1:
						dialog.sizeText.setText("正在查找新的下载服务器...");
						break;

					case 2:
						dialog.downloadFile();
						break;
					}
				}
			}catch(Exception e){
				// If handling throws, message 2 is posted again, so the download is attempted once
				// more.
				sendEmptyMessage(2);
			}
		}
	}
}
