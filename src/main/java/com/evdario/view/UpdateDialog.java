/*
 * Checks whether a newer build of a companion app exists, then downloads its APK and hands it to
 * the system installer. onCreate shows the installed version and posts message 1 after 500 ms,
 * which makes UpdateHandler call NetworkUtils.checkCompanionUpdate with this dialog's handler.
 * Results come back as message codes: code 30 carries the version details and a download page URL
 * and reveals the update button. Pressing it runs fetchApkUrl on a worker thread, which resolves
 * the real APK address and posts code 10, so downloadApk starts from the handler. Other codes show
 * errors and either close the dialog or re-enable the button.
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

import java.io.File;
import java.lang.ref.WeakReference;

import me.misavex.library.newconceptuu.Cover;
import me.misavex.library.newconceptuu.R;

import com.evdario.util.NetworkUtils;
import com.evdario.util.StoragePaths;
import com.evdario.util.StringUtils;
import com.evdario.util.AppState;

/**
 * 新版本检测和程序下载窗口
 */
public class UpdateDialog extends Dialog {
	private Context context;
	private String apkUrl;
	/**
	 * A fixed file name inside StoragePaths.getUpdateDir(): getApkPath deletes any earlier copy
	 * before each download, and installApk opens the same path.
	 */
	private String apkFileName = "com.wolib.english.apk";
	private HttpTools httpDown;
	/**
	 * Makes repeated taps start only one fetch; only error code 4 sets it back to false.
	 */
	private boolean isDownloading=false;
	private int updateFlag;
	private String currentVersion;
	private String newVersion;
	private String updateInfo;
	private int versionCode;
	private TextView statusText;
	private ProgressBar progressBar;
	private Button updateButton;
	private UpdateHandler handler = new UpdateHandler(this);

	public UpdateDialog(Activity context) {
		super(context, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wonscard);

		TextView title = (TextView) findViewById(R.id.dwTitle);
		currentVersion = StringUtils.getAppVersion(context, "com.wolib.english");
		title.setText("万词牌安装：");

		statusText = (TextView) findViewById(R.id.dwStatus);
		statusText.setBackgroundColor(Color.WHITE);
		statusText.setText(Html.fromHtml("当前版本："+currentVersion+"。"+context.getText(R.string.dialog_update_check).toString()));

		updateButton = (Button) findViewById(R.id.dwUpdateBtn);
		updateButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if(!isDownloading){
					isDownloading=true;
					fetchApkUrl();
				}
			}
		});
		updateButton.setText(R.string.dialog_update_title);

		Button cancelButton = (Button) findViewById(R.id.dwUpCloseBtn);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				close(0);
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.dwProgressBar);
		progressBar.setMax(100);
		progressBar.setProgress(0);

		httpDown = new HttpTools(context);

		// The version check starts 500 ms later, when the handler receives code 1.
		handler.sendEmptyMessageDelayed(1, 500);
	}

	@Override
	protected void onStop(){
		try {
			// Stopping HttpTools and clearing the queue keeps download callbacks and delayed
			// messages from reaching a closed dialog; close() calls this directly and dismiss()
			// leads here again, so any exception is swallowed.
			httpDown.cancelAllRequest();
			httpDown.quitDownloadQueue();
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e){}
		super.onStop();
	}

	/**
	 * 退出本窗口
	 */
	private void close(int hintId){
		// A positive hintId shows that string resource as a hint; 0 shows nothing.
		if(hintId>0)AppState.showMessage(context, R.string.msg_hint, hintId);
		// getClass().equals matches Cover exactly, not a subclass; only then is the owner sent
		// message 2 on its handler.
		if(context.getClass().equals(Cover.class)){
			((Cover)context).handler.sendEmptyMessage(2);
		}
		onStop();
		dismiss();
	}

	/**
	 * 开始安装升级程序
	 */
	public void installApk(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Points the installer at the file getApkPath returned, with the APK MIME type.
		intent.setDataAndType(Uri.fromFile(new File(StoragePaths.getUpdateDir(), apkFileName)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * 获取新版程序的保存路径，删除已有的旧文件
	 */
	private String getApkPath(){
		File apkFile = new File(StoragePaths.getUpdateDir(), apkFileName);
		// Deletes any earlier file so each download starts from an empty path.
		if(apkFile.exists()) apkFile.delete();
		return apkFile.getAbsolutePath();
	}

	/**
	 * 自动更新程序 处理更新安装检测的各种消息
	 */
	private static class UpdateHandler extends Handler {
		WeakReference<UpdateDialog> dialogRef = null;
		UpdateHandler(UpdateDialog dialog) {
			dialogRef = new WeakReference<UpdateDialog>(dialog);
		}

		public void handleMessage(Message msg) {
			try {
				UpdateDialog dialog = dialogRef.get();
				if(dialog != null){
					switch (msg.what) {
					case 1:
						// The check reports its outcome by sending further messages to
						// dialog.handler, handled by the cases below.
						NetworkUtils.checkCompanionUpdate(dialog.context, dialog.handler);
						break;

					case 3:
						AppState.showMessage(dialog.context, "错误：", "下载地址不存在。");
						dialog.close(0);
						break;

					case 2:
						AppState.showMessage(dialog.context, "提示：", "网络似乎没有连接，请重试。");
						dialog.close(0);
						break;

					case 4:
						AppState.showMessage(dialog.context, "错误：", "下载出现错误，请重试。");
						dialog.isDownloading = false;
						break;

					case 22:
						AppState.showMessage(dialog.context, "提示：", "你已经安装了最新版万词牌，请启动进入。");
						dialog.close(0);
						break;

					case 30:
						// arg1 holds the version code, arg2 the update flag and obj the download
						// page URL; the Bundle adds the version name and the release notes.
						dialog.versionCode = msg.arg1;
						dialog.updateFlag = msg.arg2;
						dialog.apkUrl = (String) msg.obj;
						Bundle data = msg.getData();
						dialog.newVersion = data.getString("newVersion");
						dialog.updateInfo = data.getString("updateInfo");

						dialog.statusText.setText(Html.fromHtml(dialog.context
								.getText(R.string.dialog_update_msg).toString()
								+ "<font color='blue'>"
								+ dialog.newVersion
								+ "</font>。<br>"
								+ StringUtils.replace(dialog.updateInfo
										.toString(), "\\n", "<br>")
								+ "<br><br>"
								+ dialog.context
										.getText(R.string.dialog_update_msg2)
										.toString().substring(1)));
						dialog.updateButton.setVisibility(View.VISIBLE);
						break;

					case 10:
						/* 获取到了正确的下载地址，开始下载 */
						dialog.downloadApk((String) msg.obj);
						break;

					}
				}
			} catch (Exception e) {}
		}
	}

	private void fetchApkUrl(){
		new Thread(){
			public void run(){
				try {
					// The body fetched from apkUrl is itself used as the download address: null
					// gives code 3, an exception gives code 4, and any text is passed on as code
					// 10.
					String text = NetworkUtils.fetchText(apkUrl);
					if(text==null){
						handler.sendEmptyMessage(3);
					}else{
						Message msg=Message.obtain();
						msg.what=10;
						msg.obj=text;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(4);
				}
			}
		}.start();
	}

	/**
	 * 下载升级程序
	 */
	private void downloadApk(String apkUrl) {
		String apkPath = getApkPath();

		httpDown.download(apkUrl, apkPath, false, new HttpCallback() {
			public void onStart() {}

			public void onLoading(long count, long current) {
				// When the bytes received reach the positive total, the installer opens and the
				// dialog closes; otherwise the bar uses 1000-byte units, e.g. 8,400,000 of
				// 12,000,000 shows 8400 of 12000.
				if(count > 0 && count <= current) {
					installApk();
					dismiss();
				} else {
					int max = (int) (count/1000);
					int progress = (int) (current/1000);

					progressBar.setMax(max);
					progressBar.setProgress(progress);
				}
			}

			public void onResult(String result) {}

			public void onError(Exception e) {
				// A failed download reuses code 4, which shows an error and re-enables the update
				// button.
				handler.sendEmptyMessage(4);
			}

			public void onFinish() {}

			public void onCancelled() {}
		});
	}
}
