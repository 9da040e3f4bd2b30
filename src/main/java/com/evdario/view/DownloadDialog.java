/*
 * Full-screen dialog that downloads a URL to a local path on a background thread and shows
 * progress while it works. onCreate starts a thread that runs download. It opens the connection,
 * makes sure the parent directory exists, and streams 4 KB chunks into savePath plus ".tmp",
 * updating downloadedBytes and totalBytes. The thread does not touch any views. Instead it posts
 * codes to DownloadHandler: 0 sets the bar maximum, 1 updates the bar and percentage, 2 renames
 * the temp file and closes, and 3 reports failure and closes.
 */
package com.evdario.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import com.evdario.util.AppState;

import me.misavex.library.newconceptuu.R;

/**
 * 显示下载进度对话框
 *
 */
public class DownloadDialog extends Dialog{
    
    private Context context;		// 上下文对象
    private URLConnection connection;	// 连接对象
    private InputStream input;		// 文件流对象，用于获取网络文件
    private OutputStream output;	// 文件保存输出流对象
    private String url=null;			// 下载文件的网络地址
    private String savePath=null;	// 下载文件本地保存地址
    private ProgressBar progressBar;	// 显示下载进度条
    private TextView titleView;			// 显示下载标题
    private int downloadedBytes = 0;	// 已下载的字节数
    private int totalBytes;				// 下载文件总字节数
    private DownloadHandler handler = new DownloadHandler(this);	// 消息处理器
    
    /**
     * 使用值构建下载对话框类对象
     * @param context 上下文对象
     * @param url 文件的网络地址
     * @param savePath 文件本地路径
     */
    public DownloadDialog(Context context, String url, String savePath) {
		super(context, AppState.getApiLevel() > 6 ? R.style.dialog1
				: R.style.dialog0);
		this.context = context;
		this.url = url;
		this.savePath = savePath;
		// A null or empty path shows a toast and dismisses at once, and the window setup is
		// skipped.
		if(savePath==null || savePath.length()<1){
			Toast.makeText(context, "无法保存本地文件，请传入具体目录。", Toast.LENGTH_LONG).show();
			dismiss();
		}else{
			if(AppState.fullScreen){
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			getWindow().setLayout(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
		}
	}
    
    /**
     * 成员类：消息处理器
     *
     */
    @SuppressLint("HandlerLeak")
    private static class DownloadHandler extends Handler {
    	
    	WeakReference<DownloadDialog> dialogRef = null;
    	
    	DownloadHandler(DownloadDialog theDialog){
    		dialogRef = new WeakReference<DownloadDialog>(theDialog);
    	}

		@Override
		public void handleMessage(Message msg) {
			try{
				DownloadDialog dialog = dialogRef.get();
				if(dialog != null){
					if(Thread.currentThread().isInterrupted()) {
	                    return;
	                }
					switch(msg.what){
					case 0:
						dialog.progressBar.setMax(dialog.totalBytes);
						break;
					case 1:
						dialog.progressBar.setProgress(dialog.downloadedBytes);//设置进度
						// Example: 2048 of 8192 bytes shows 25%. A total of 0 or less, such as -1
						// when the length is unknown, shows 0%.
						int percent = dialog.totalBytes > 0 ? dialog.downloadedBytes * 100 / dialog.totalBytes : 0; // 长度未知时为0
						dialog.titleView.setText("正在下载文件："+percent+"%");
						break;
					case 2:
						//下载完毕
						File saveTmpFile = new File(dialog.savePath+".tmp");
						if(saveTmpFile.exists()){
							try{
								saveTmpFile.renameTo(new File(dialog.savePath));
							}catch(Exception ex){}
						}
						Toast.makeText(dialog.context, "下载完成。", Toast.LENGTH_LONG).show();
						dialog.dismiss();
						break;
					case 3:
						//下载失败
						Toast.makeText(dialog.context, "下载失败，请重试。", Toast.LENGTH_LONG).show();
						dialog.dismiss();
						break;
					}
				}
			}catch(Exception ex){}
		}
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(AppState.fullScreen){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.download_dialog);
		
		((Button) findViewById(R.id.downloadCancelBtn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		
		progressBar = (ProgressBar)findViewById(R.id.downloadProgressBar);
		titleView = (TextView)findViewById(R.id.downloadTitle);
		// The counter is reset before the thread starts, so progress begins at zero.
		downloadedBytes = 0;
		// Network I/O runs off the main thread, which Android requires for network calls.
		new Thread(){
			public void run() {
				try{
					download(url);	// 启动下载
				}catch(Exception ex){}
			};
		}.start();
	}
	
	@Override
	protected void onStop() {
		try{
			// Any queued progress, finish or failure messages are discarded once the dialog stops.
			handler.removeCallbacksAndMessages(null);
		}catch(Exception ex){}
		super.onStop();
	}
	
	/**
	 * 下载文件，更新进度条
	 * @param url 文件网络地址
	 */
	private void download(String url)
	{
		try{
			// MalformedURLException is caught before IOException because it is a subclass of it;
			// both send failure code 3.
			connection= (new URL(url)).openConnection();
			 input=connection.getInputStream();
		}
		catch(MalformedURLException e){
			handler.sendEmptyMessage(3);
			return;
		}
		catch(IOException e){
			handler.sendEmptyMessage(3);
			return;
		}
		// 确保保存目录存在
		String saveDir = savePath.substring(0, savePath.lastIndexOf("/"));
		File saveDirFile = new File(saveDir);
		if(!saveDirFile.exists())
			saveDirFile.mkdirs();
		
		// 创建保存文件
		String tmpPath = savePath+".tmp";
		File saveTmpFile = new File(tmpPath);
		if(!saveTmpFile.exists()){
			try{
				saveTmpFile.createNewFile();
			}catch(IOException e){}
		}
		
		Message msg = new Message();
		try{
			output = new FileOutputStream(saveTmpFile);
			byte[] buf = new byte[1024*4];
			// URLConnection returns -1 when the server does not give a length.
			totalBytes = connection.getContentLength(); // 获得文件总长度
			msg = new Message();
			msg.what = 0;
			handler.sendMessage(msg);
			// Example: for a 10000-byte file, reads of 4096, 4096 and 1808 bytes bring the count
			// to 10000 and the loop stops. With -1 it keeps reading until read returns -1.
			while (totalBytes < 0 || downloadedBytes < totalBytes) { // 长度未知(-1)时读到流结束
				int numread = input.read(buf);
				if (numread < 0) {
					break;
				}
				output.write(buf, 0, numread);
				downloadedBytes += numread; // 更新已下载的文件字节数
				msg = new Message();
				msg.what = 1;
				// One progress message is sent for each chunk written.
				handler.sendMessage(msg);
			}
			//下载完毕
			msg = new Message();
			msg.what = 2;
			handler.sendMessage(msg);
		}catch (FileNotFoundException e){
			handler.sendEmptyMessage(3);
			return;
		}catch (IOException e){
			handler.sendEmptyMessage(3);
			return;
		}
	}
}
