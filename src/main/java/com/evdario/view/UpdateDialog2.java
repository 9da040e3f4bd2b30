/*
 * Shows an update dialog that either checks for a new version first or starts from version details
 * it is given, then downloads and installs the package. Network results reach the UI thread as
 * numbered messages on a static Handler subclass that holds only a weak reference to the dialog,
 * so a message that arrives after the dialog is collected is dropped. Pressing update runs
 * fetchDownloadUrl on a worker thread. That call reads the real package address as text from
 * downloadUrl and posts it as message 10, and downloadApk then stores the file and, once it is
 * fully loaded, launches the installer and exits the app. onStop cancels requests and clears
 * pending messages.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.tools.HttpTools;
import com.evdario.util.AppState;
import com.evdario.util.NetworkUtils;
import com.evdario.util.StoragePaths;

import java.io.File;
import java.lang.ref.WeakReference;

import me.misavex.library.newconceptuu.Cover;
import me.misavex.library.newconceptuu.R;
import com.evdario.util.StringUtils;

/**
 * 自动更新对话框(Http方式)
 */
public class UpdateDialog2 extends Dialog {
	private Context context;	
	private TextView statusView; // 状态提示
	private ProgressBar progressBar; // 下载进度条
	private Button updateButton;
	/**
	 * True when built from an Activity alone: the dialog shows a checking text, and 500 ms after
	 * creation it posts message 1 to start the version check. The update button gets no visibility
	 * change here until message 30 arrives.
	 */
	private boolean checkOnly;

	private int newVersionCode; // 新版本号
	private int newVersionSize; // 新版本大小
	private String newVersionName;
	private String updateInfo; // 新版本更新信息
	/**
	 * This is not the package itself. fetchDownloadUrl fetches this address as text and uses the
	 * returned text as the real download address.
	 */
	private String downloadUrl; // 下载get请求地址
	/**
	 * Cover's package name plus ".apk", so package a.b gives a.b.apk. deleteOldApk and installApk
	 * both build the same path from it, so the installer opens exactly the file just downloaded.
	 */
	private String apkFileName = Cover.class.getPackage().getName() + ".apk"; // 下载存储的文件名 
    /**
     * Stops repeated taps from starting several fetches. Only message 4 resets it, so a failed
     * fetch or download can be retried.
     */
    private boolean updateRequested = false;  // 是否按下更新按钮
	private String currentVersion; // 当前版本

	private HttpTools downloader;
	/**
	 * Created during field initialisation, so it binds to the looper of the thread that constructs
	 * the dialog.
	 */
	private UpdateHandler handler = new UpdateHandler(this);

	/**
	 * 消息列表：
	 * 10.收到下载地址
	 * 22.当前已是最新版本
	 * 30.获取最新版本信息
	 */
	private static class UpdateHandler extends Handler {		
		/**
		 * Weak, so queued or delayed messages do not keep a closed dialog alive.
		 */
		WeakReference<UpdateDialog2> ownerRef = null;
	
		UpdateHandler(UpdateDialog2 owner) {
			this.ownerRef = new WeakReference<UpdateDialog2>(owner);
		}
	
		@Override
		public void handleMessage(Message msg) {
			// Exceptions in any case are swallowed, so a failing case leaves the dialog as it was.
			try {
				UpdateDialog2 owner = ownerRef.get();
				if (owner == null) { return; }				
				switch (msg.what) {
					case 1:
						// Starts the version check and passes this same handler, so the check can
						// post its results back here.
						NetworkUtils.checkUpdate(owner.context, owner.handler);
						break;
					// 执行更新
					case 10:
						String url = (String) msg.obj;
						owner.downloadApk(url);
						break;
					// 检查更新出错
					case 2:
						AppState.showMessage(owner.context, "提示：", "检查更新出现问题，请重试。");
						owner.closeWithHint(0);
						break;
					// 检查到新版本，显示更新窗口
					case 30:
						// arg1, arg2 and obj carry the version code, the size and the
						// address-lookup URL. The name and the notes come in the data bundle under
						// newVersion and updateInfo.
						owner.newVersionCode = msg.arg1;
						owner.newVersionSize = msg.arg2;
						owner.downloadUrl = (String) msg.obj;
						
						Bundle b = msg.getData();
						owner.newVersionName = b.getString("newVersion");
						// In the text built next, literal backslash-n sequences in the notes
						// become <br> tags, and substring(1) drops the first character of the
						// second string resource.
						owner.updateInfo = b.getString("updateInfo");
	
						// 显示新版本的详细/特殊说明信息（\n处理成<br>）
						owner.statusView.setText(Html.fromHtml(owner.context.getText(R.string.dialog_update_msg).toString() 
								+ "<font color='blue'>" + owner.newVersionName + "</font>。<br>" 
								+ StringUtils.replace(owner.updateInfo.toString(), "\\n", "<br>") + "<br><br>" 
								+ owner.context.getText(R.string.dialog_update_msg2).toString().substring(1)));
	
						// 显示更新按扭
						owner.updateButton.setVisibility(View.VISIBLE);
						break;				
					// 错误提示
					case 3:
						AppState.showMessage(owner.context, "错误：", "下载地址不存在。");
						owner.closeWithHint(0);
						break;	
					
					case 4:
						AppState.showMessage(owner.context, "错误：", "下载出现错误，请重试。");
						// Only clears the tap guard; the dialog stays open so the user can press
						// update again.
						owner.updateRequested = false;
						break;
					
					// 当前已是最新版本
					case 22:
						AppState.showMessage(owner.context, "提示：", "当前已是最新版本，不需要更新。");
						owner.closeWithHint(0);
						break;
				}

			} catch (Exception e) { }			
		}
	}

	/**
	 * 自动更新对话框
	 * 
	 * @param context
	 *            主界面Windows
	 * @param newVerCode
	 *            最新版本号
	 * @param newVerName
	 *            最新版本名称
	 * @param newVerSize
	 *            最新版本大小
	 * @param msgInfo
	 *            详细更新内容信息
	 * @param downloadUrl
	 *            更新地址
	 */
	public UpdateDialog2(Cover context, int newVerCode, String newVerName,
			int newVerSize, String msgInfo, String downloadUrl) {
		// API levels above 6 use style dialog1; lower levels use dialog0.
		super(context, AppState.getApiLevel() > 6 ?
				R.style.dialog1 : R.style.dialog0);
		// With the details supplied, onCreate shows them at once and never posts the check
		// message.
		this.context = context;
		this.newVersionCode = newVerCode;
		this.newVersionName = newVerName;
		this.newVersionSize = newVerSize;
		this.updateInfo = msgInfo;
		this.downloadUrl = downloadUrl;
		this.checkOnly = false;
	}
	
	/**
	 * 自动更新对话框（检查更新）
	 * @param context  主界面Windows
	 */
	public UpdateDialog2(Activity context) {		
		super(context, AppState.getApiLevel() > 6 ?
				R.style.dialog1 : R.style.dialog0);
		this.context = context;		
		this.checkOnly = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无标题对话框
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update);

		TextView messageView = (TextView) findViewById(R.id.updateTitle);
		// Kept in a field, but only used here for the title line.
		currentVersion = AppState.getVersionName(this.context);
		messageView.setText("当前版本：" + currentVersion + "。" + context.getText(R.string.msg_updatetitle));
		
		statusView = (TextView) findViewById(R.id.updateStatus);
		statusView.setBackgroundColor(Color.WHITE);
		if (this.checkOnly) {
			statusView.setText(Html.fromHtml(context.getText(R.string.dialog_update_check).toString()));
		} else {
			// 显示新版本的详细/特殊说明信息
			statusView.setText(Html.fromHtml(context.getText(R.string.dialog_update_msg).toString() 
					+ "<font color='blue'>" + this.newVersionName + "</font>。<br>" 
					+ StringUtils.replace(this.updateInfo.toString(), "\\n", "<br>") + "<br><br>" 
					+ context.getText(R.string.dialog_update_msg2).toString().substring(1)));
		}
		
		updateButton = (Button) findViewById(R.id.updateBtn);
		updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The first tap sets the guard before the worker thread starts, so later taps do
            	// nothing until message 4 clears it.
            	if (!updateRequested) {
            		updateRequested = true;
					fetchDownloadUrl();
				}            	
            }
        });
		if (!this.checkOnly) {
			updateButton.setVisibility(View.VISIBLE);
		}
		updateButton.setText(R.string.dialog_update_title);
		
		Button closeBtn = (Button) findViewById(R.id.upCloseBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View v) {
                closeWithHint(0);
            }
        });

		// Starts at 100; onLoading later replaces max with the total size in thousands of bytes.
		progressBar = (ProgressBar) findViewById(R.id.updateProgressBar);
		progressBar.setMax(100);
		progressBar.setProgress(0);
		
		// 下载初始化
		downloader = new HttpTools(context);
		
		// Delayed by 500 ms so the dialog is shown before the check begins.
		if (checkOnly) {
			handler.sendEmptyMessageDelayed(1, 500);
		}
	}

	@Override
	protected void onStop() {
		try {
			// Runs both as the system stop callback and when closeWithHint calls it directly.
			// Removing all messages keeps a late result from acting on a closed dialog.
			downloader.cancelAllRequest();			
			downloader.quitDownloadQueue();			
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) { }
		
		super.onStop();
	}

	private void closeWithHint(int hintID) {
		// Every caller here passes 0, which skips the extra hint.
		if (hintID > 0) {
			AppState.showMessage(this.context, R.string.msg_hint, hintID);
		}
		// Only when the context's class is exactly Cover, not a subclass, is message 2 sent to
		// Cover's handler.
		if (this.context.getClass().equals(Cover.class)) {
			((Cover) context).handler.sendEmptyMessage(2);
		}
		onStop();
		this.dismiss();					
	}
	
	/**
	 * 安装更新文件
	 */
	public void installApk() {
		// Opens the stored file through ACTION_VIEW with the package-archive MIME type, so the
		// system installer handles it.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(StoragePaths.getUpdateDir(), this.apkFileName)),
						      "application/vnd.android.package-archive");
		this.context.startActivity(intent);
	}

	/**
	 * 删除旧的安装文件，返回下载存储路径
	 */
	private String deleteOldApk() {
		// Returns the absolute path whether or not an old file existed.
		File f = new File(StoragePaths.getUpdateDir(), apkFileName);
		if (f.exists()) {
			f.delete();
		}
		return f.getAbsolutePath();
	}

	/**
	 * 获取下载地址实际值
	 */
	private void fetchDownloadUrl() {
		// Network I/O runs on a separate thread. The UI hears back only through messages: null
		// text posts 3, an exception posts 4, and anything else posts 10 with the text.
		new Thread() {
			@Override
			public void run() {
				try {
					String msgUrl = NetworkUtils.fetchText(downloadUrl);
					if (msgUrl == null) {
						handler.sendEmptyMessage(3);
					} else {
						Message msg = Message.obtain();
						msg.what = 10;
						msg.obj = msgUrl;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(4);
				}
			}
		}.start();
	}

	/**
	 * 下载文件
	 * @param url  下载地址
	 */
	private void downloadApk(String url) {		
		// Any earlier file is removed first so the download writes to a fresh path.
		String outFileName = deleteOldApk();			
		downloader.download(url, outFileName, false, new HttpCallback(){

			@Override
			public void onStart() { }

			@Override
			public void onFinish() { }

			@Override
			public void onResult(String t) { }

			@Override
			public void onError(Exception e) {
				// Message 4 shows an error and clears the tap guard.
				handler.sendEmptyMessage(4);
			}

			@Override
			public void onCancelled() { }

			@Override
			public void onLoading(long count, long current) {
		        // Completion means a positive count reached by current. With count 2,500,000 and
		        // current 2,500,000 the installer starts, the dialog closes and the app exits.
		        // With current 1,200,000 instead, max becomes 2500 and progress 1200.
		        if (count > 0 && count <= current) {
		        	installApk();
		        	dismiss();
		        	AppState.exitApp(context);
		        } else {
			        int max = (int)(count/1000);
			        int progress = (int)(current/1000);
			        progressBar.setMax(max);
			        progressBar.setProgress(progress);
		        }
			}

		});		
		
	}
	
}
