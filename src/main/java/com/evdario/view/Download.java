/*
 * Lists download rows and runs each one through a DownloadTask that reports back to
 * DownloadHandler on the main thread. Rows come from stored records loaded in onCreate and from V1
 * items drained from ItemQueue when message 10 arrives after each resume. New items are saved, and
 * message 20 then starts the row whose id matches the first drained item, if that id is positive.
 * The maps downloaders and progressBars share one key, the row's id text. The handler applies
 * progress (1), errors (2), list refreshes (3) and the two startup steps. A finished download has
 * its .tmp path passed to StoragePaths.restoreTmpFileOrFail, and its row is removed.
 */
package com.evdario.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.evdario.bean.V1;
import com.evdario.util.ActivityStack;
import com.evdario.util.AppState;
import com.evdario.util.BookDataStore;
import com.evdario.util.DownloadResult;
import com.evdario.util.DownloadTask;
import com.evdario.util.ItemQueue;
import com.evdario.util.NetworkUtils;
import com.evdario.util.StoragePaths;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.misavex.library.newconceptuu.R;

/**
 * 下载控制模块, 管理资源下载队列。
 * 
 * 设置返回的目标。
 */
public class Download extends Activity {
	
	/**
	 * Chooses where returnToTarget goes: 1 opens Shelf, 2 opens Weber, any other value opens
	 * House. It is public and static, shared by every instance, and nothing here resets it.
	 */
	public static int returnTarget = 0;
	
	SimpleAdapter adapter;   
	/**
	 * Backing list of the SimpleAdapter. Each map holds title (getU4), id (the Integer getId) and
	 * url (getU5). Rows are matched by that Integer id.
	 */
	ArrayList<HashMap<String, Object>> items;  
    ListView listView;
    private Button menuButton;
    private Button exitButton;
	/**
	 * Keyed by the decimal id string read from the row's id TextView. A handler lookup by msg.obj
	 * finds an entry only if the task sends this same string.
	 */
	private Map<String, DownloadTask> downloaders = new HashMap<String, DownloadTask>();    // 下载器列表
	private Map<String, ProgressBar> progressBars = new HashMap<String, ProgressBar>();    // 进度条列表

	/**
	 * Id of the first item drained in initDownloads. Message 20 starts it only when it is
	 * positive, so the initial -1 starts nothing.
	 */
	private int pendingId = -1;      // 外部任务资源ID
	/**
	 * A static handler that holds the activity only weakly, so queued messages do not keep a
	 * destroyed screen alive. onDestroy also empties its queue.
	 */
	private DownloadHandler handler = new DownloadHandler(this);   // 消息处理器
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);         // 去除标题栏
		if(AppState.fullScreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);        // 设置全屏模式
		setContentView(R.layout.downloader);
		AppState.currentActivity = this;
		ActivityStack.push(this);
		
		menuButton = (Button)findViewById(R.id.menuBtnDownload);
		menuButton.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
    			openOptionsMenu();
    		}
   		});
		
		exitButton = (Button)findViewById(R.id.downloadExit);
		exitButton.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
    			returnToTarget();
    		}
   		});
		
		// initList must run first, because loadDownloads calls addItem, which needs items and,
		// through message 3, the adapter.
		this.initList();
		this.loadDownloads();
	}
	
	@Override
	protected void onResume(){
		// Message 10 makes the handler run initDownloads, so queued items are picked up on every
		// resume, not only the first one.
		handler.sendEmptyMessageAtTime(10, 500);
		super.onResume();
	}
	
	@Override
	protected void onDestroy(){
		try{
			// The null token removes every pending message and callback, so no progress or startup
			// step touches views after destroy.
			handler.removeCallbacksAndMessages(null);
		}catch (Exception e){
			
		}
		adapter = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			returnToTarget();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void initDownloads(){     // 加载任务队列中的资源，添加到任务列表
		// Queued items are taken from the shared ItemQueue as one batch.
		V1[] list = ItemQueue.getInstance().drainAll();
		
		Log.w("Evdario.Download", "initDownload: list = " + list.length);
		if(list.length > 0){
    		for(int i = 0; i < list.length; i++){
				boolean existed = false;
				// 写入数据库
				int newid = BookDataStore.findDownloadId(this, list[i].getU1(), list[i].getU2(),list[i].getU3());
				if(newid > 0) // Book Existed	
					existed = true;
				list[i].setId(newid);
				// Only specs whose newid is 0 or less get a stored spec and a row here.
				if(!existed){
					try{
						// A failed saveDownload is ignored, and the row is still added.
						BookDataStore.saveDownload(this, list[i]);
					}catch(Exception e){
						
					}
					addItem(list[i]);
				}
			}
		}
		// Only the first drained item is scheduled. The 500 ms delay lets the immediate message-3
		// refreshes from addItem be handled first, because startDownload(int) finds the row's
		// button through listView.
		if(list.length > 0){
			pendingId = list[0].getId();
			handler.sendEmptyMessageDelayed(20, 500);
		}
	}
	
	private void loadDownloads(){                // 加载下载列表
		for(V1 fs : BookDataStore.listDownloads(this)){
			addItem(fs);
		}
	}
	
	/**
	 * An item whose getId matches a listed row's Integer id is skipped, so a record loaded from
	 * storage is not listed twice. Any exception during the check leaves isNew true, and the item
	 * is added.
	 */
	private void addItem(V1 fs){		
		boolean isNew = true;
		int size = items.size();
		try{
			if(size > 0){    // 检查是否已添加
				for(int i = 0; i < size; i++){
					if(fs.getId() == ((Integer)items.get(i).get("id"))){
						isNew = false;
						break;
					}
				}
			}
		}catch(Exception e){
			
		}
		if(isNew){
			HashMap<String, Object> map = new HashMap<String, Object>();     // 加入新下载
			map.put("title", fs.getU4());
			map.put("id", fs.getId());
			map.put("url", fs.getU5());
			items.add(map);
			
			// The refresh is posted as message 3 rather than called directly, so
			// notifyDataSetChanged runs later on the main thread.
			Message reply = new Message();    // 刷新列表
			reply.what = 3;
			handler.sendMessage(reply);
		}
	}
	
        /**
         * Deletes the stored record, removes the first row with that id, then re-places every
         * progress bar, because rows below the removed one shift up.
         */
        private void removeItem(String id){
		try{
			// If the id is not numeric, nothing is removed, not even the stored spec, and the
			// error is ignored.
			int bookid = Integer.parseInt(id);
			BookDataStore.deleteDownload(this, bookid);   // 清除旧记录
			int size = items.size();
			if(size > 0){    // 查找元素
				for(int i = 0; i < size; i++){
					if(bookid == (Integer)items.get(i).get("id")){
						items.remove(i);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
			this.refreshProgressBars();
		}catch(Exception e){
			
		}
	}
	
	/**
	 * The keys map in order onto the row's three TextViews. startDownload later reads the id and
	 * url back from them.
	 */
	private void initList(){
		items = new ArrayList<HashMap<String, Object>>();
		adapter = new SimpleAdapter(this, items, R.layout.downloader_item,
    		new String[]{"title", "id", "url"}, 
    		new int[]{R.id.dv_resouce_name, R.id.dv_resouce_id, R.id.dv_resouce_url});
		listView = (ListView)this.findViewById(R.id.downloadList);
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Finds the list index whose id matches and presses that row's start button in code. Any
	 * failure, such as having no row view at that index, is swallowed.
	 */
	private void startDownload(int id){    // 打开下载
		int count = items.size();
		for(int i = 0; i < count; i++){
			if(id == (Integer)items.get(i).get("id")){
				try{
					LinearLayout dv = (LinearLayout)listView.getChildAt(i);
					Button btn = (Button)dv.findViewById(R.id.btndv_start);
					this.startDownload(btn);
				}catch(Exception e){
					
				}
				break;
			}
		}
	}
	
    /**
     * Start/pause toggle for one row, driven by the button text. If it reads 暂停, the task is
     * paused and the label goes back to 下载. Otherwise, after the network check, the id and url
     * come from the row's TextViews. A 4-thread task is created once per id and reused on later
     * presses. prepare must report a size above 0 before the bar appears and the task starts. A
     * size of 0 shows the retry toast and leaves the label unchanged.
     */
    public void startDownload(View v){
		if(!NetworkUtils.isNetworkAvailable(this)){
			Toast.makeText(this, R.string.msg_notconnect, Toast.LENGTH_SHORT).show();
			return;
		}
		
		Button btn = (Button)v;   
		if(btn.getText().toString().trim().equals("暂停")){
			btn.setText("下载");
			this.pauseDownload(v);
		}else{
			LinearLayout dv = (LinearLayout)v.getParent();
        	TextView resouce_id = (TextView)dv.findViewById(R.id.dv_resouce_id);
        	String res_id = resouce_id.getText().toString();
			
			V1 fs = BookDataStore.getDownload(getApplicationContext(), Integer.parseInt(res_id));
			TextView resouce_url = (TextView)dv.findViewById(R.id.dv_resouce_url);
			final String uri = resouce_url.getText().toString();
			
			Log.w("Evdario.Download", "startDownload: url=" + uri);
			// Data is written to a .tmp file; message 1 calls restoreTmpFileOrFail on it when the bar
			// reaches its maximum.
			final String filepath = StoragePaths.prepareFilePath(fs) + ".tmp";
			if(filepath != null){
				final int THREAD_NUM = 4;
				DownloadTask downloader = downloaders.get(res_id);
				if(downloader == null){
					downloader = new DownloadTask(fs.getId(), uri, filepath, THREAD_NUM, getApplicationContext(), handler);
					downloaders.put(res_id, downloader);
				}    				
				// A task that is already started is left alone.
				if(!downloader.isStarted()){    // 资源是否在下载中
					DownloadResult fi = downloader.prepare();    // 初始化
					Log.w("Evdario.Download", "startDownload: FileSize=" + fi.getFileSize());
					if(fi.getFileSize() > 0){   // 成功
						showProgressBar(fi, res_id, v);
						downloader.start();
						btn.setText("暂停");
					}else{            // 失败
						Toast.makeText(this,"获取文件出现问题，请重试！", Toast.LENGTH_SHORT).show();	
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Creates at most one bar per id. Its max is the file size and its progress the size already
	 * downloaded, so a resumed file starts partway: 1000 bytes with 400 done shows 40%. The bar is
	 * added 5 px tall to the button's grandparent, the row's outer layout.
	 */
	private void showProgressBar(DownloadResult fileInfo, final String res_id,final View view){   // 初始化进度条   
    	ProgressBar bar = progressBars.get(res_id);
    	if(bar == null){
    		bar = new ProgressBar(Download.this, null, android.R.attr.progressBarStyleHorizontal);
        	bar.setMax(fileInfo.getFileSize());
    		bar.setProgress(fileInfo.getDownloadedSize());
    		progressBars.put(res_id, bar);

    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 5);
    		params.gravity = Gravity.BOTTOM;
			
			LinearLayout parent = (LinearLayout)((LinearLayout)view.getParent()).getParent();
			parent.addView(bar, params);
    	}	
	}
	// 暂停下载
	public void pauseDownload(View v){  
		// If no task exists for the id, the call throws inside this try and is ignored, so pausing
		// a row that never started has no effect.
		try{
			LinearLayout dv = (LinearLayout)v.getParent();
    		TextView resouce_id = (TextView)dv.findViewById(R.id.dv_resouce_id);
    		String res_id = resouce_id.getText().toString();
    		DownloadTask downloader = downloaders.get(res_id);
    		downloader.pause();
				
		}catch(Exception e){
			
		}
	}
	// 删除下载
	public void deleteDownload(View v){ 		
		LinearLayout dv = (LinearLayout)v.getParent();
    	TextView resouce_id = (TextView)dv.findViewById(R.id.dv_resouce_id);
    	String res_id = resouce_id.getText().toString();
    	try{
    		// Pause comes first so no progress message lands mid-teardown. Then the bar is
    		// removed, the record is cleared and the task reset, and finally removeItem drops the
    		// stored spec and row.
    		DownloadTask downloader = downloaders.get(res_id);
    		if(downloader != null)
    			downloader.pause();
    			
    		ProgressBar bar = progressBars.get(res_id);
    		if(bar != null){
    			LinearLayout parent = (LinearLayout)bar.getParent();
    			parent.removeView(bar);
    		}
    			
    		progressBars.remove(res_id);
			
    		if(downloader != null){
    			downloader.clearRecord(Integer.parseInt(res_id));
    			downloader.reset();
    			downloaders.remove(res_id);
    		}
    			
    		removeItem(res_id);  
    	}catch(Exception e){
    		
    	}
	}
	// 刷新进度条
	private void refreshProgressBars(){
		try{
			for(Map.Entry<String, ProgressBar> entry : progressBars.entrySet()){
				String key = entry.getKey();
				ProgressBar bar = progressBars.get(key);
				if(bar != null){
					LinearLayout parent = (LinearLayout)bar.getParent();
					parent.removeView(bar);
				}
			}
    		this.listView.postInvalidate();
    		int count = listView.getCount();
    		if(count > 0){
    			for(int i = 0; i < count; i++){
    				TextView resouce_id = (TextView)listView.getChildAt(i).findViewById(R.id.dv_resouce_id);
    				final String res_id = resouce_id.getText().toString();
    				Button btn = (Button)listView.getChildAt(i).findViewById(R.id.btndv_start);
    				ProgressBar bar = progressBars.get(res_id);
    				if(bar != null){
    	    			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 5);
    	    			LinearLayout parent = (LinearLayout)btn.getParent();
    	    			parent = (LinearLayout)parent.getParent();
    	    			parent.addView(bar, params);
    				}
    			}
    		}
    		this.listView.invalidate();
		}catch(Exception e){}
	}
	    
	/**
	 * Requests the opposite of the current orientation. An undefined orientation changes nothing.
	 */
	private void toggleOrientation(){
		 if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		 }else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		 }
	}
	
	/**
	 * Leaving full screen clears FULLSCREEN through the window attributes and also clears
	 * LAYOUT_NO_LIMITS, while entering only sets FULLSCREEN. The flipped state is saved as "1" or
	 * "0" under PREF_FULLSCREEN.
	 */
	private void toggleFullscreen(){
		if(AppState.fullScreen){
			WindowManager.LayoutParams lp = getWindow().getAttributes();
    		lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		getWindow().setAttributes(lp);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }else{
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        AppState.fullScreen = !AppState.fullScreen;
        BookDataStore.putKeyValue(this, "PREF_FULLSCREEN", AppState.fullScreen?"1":"0");
	}
	
	private void returnToTarget(){
		Intent intent = new Intent();
		if(returnTarget == 1)
			intent.setClass(Download.this, Shelf.class);
		else if(returnTarget == 2)
			intent.setClass(Download.this, Weber.class);
		else
			intent.setClass(Download.this, House.class);
		// REORDER_TO_FRONT brings an existing instance of the target forward instead of stacking a
		// new one, and this screen then finishes.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		this.finish();
	}
	//====================设置系统菜单================================
	@Override
   	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens, so the full-screen label follows
		// AppState.fullScreen after a toggle.
		menu.clear();//清除原有的菜单
		menu.add(Menu.NONE, Menu.FIRST, 1, R.string.str_return).setIcon(R.drawable.undo);
		menu.add(Menu.NONE, Menu.FIRST + 8, 2, R.string.app_screen).setIcon(R.drawable.icon_s);
		menu.add(Menu.NONE, Menu.FIRST + 9, 3, AppState.fullScreen?R.string.app_screen1:R.string.app_screen2).setIcon(R.drawable.icon_setup);

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){ 
    	// Menu.FIRST + 8 rotates and Menu.FIRST + 9 toggles full screen. Every other id, including
    	// the return item Menu.FIRST, leaves through returnToTarget.
    	if(item.getItemId() == Menu.FIRST + 8){
      		toggleOrientation();
      	}else if(item.getItemId() == Menu.FIRST + 9){
      		toggleFullscreen();
      	}else{
    	    returnToTarget(); 
      	}
    	return super.onOptionsItemSelected(item);
    }
    //============================================================
	
    private static class DownloadHandler extends Handler {
		WeakReference<Download> outerRef = null;
		
		DownloadHandler(Download outer){
			outerRef = new WeakReference<Download>(outer);
		}
		@Override
		public void handleMessage(Message msg) {
			String res_id = "";
			ProgressBar bar;
			
			// Any exception, such as a lookup that finds no task, is swallowed so the message loop
			// keeps running. If the activity has already been collected, the message is dropped.
			try{
				final Download outer = outerRef.get();
				if(outer != null){
					switch(msg.what){
    	    		// arg1 is the amount to add and obj the id string. Completion needs progress
    	    		// equal to max. Because ProgressBar clamps progress to max, reports of 600 and
    	    		// 500 against a max of 1000 also finish. On completion the bar is removed, the
    	    		// task's record is cleared and the task reset, and the row is dropped.
    	    		case 1:
    	    			res_id = (String)msg.obj;
    	    			int size = msg.arg1;
    	    			bar = outer.progressBars.get(res_id);
    	    			if(bar != null){
    	    				bar.incrementProgressBy(size);
    	    				if(bar.getProgress() == bar.getMax()){    // 下载完成
    	    					Toast.makeText(outer, "下载完成！", Toast.LENGTH_SHORT).show();
    	    					
    	        				StoragePaths.restoreTmpFileOrFail(outer.downloaders.get(res_id).getFilePath());   // 处理临时文件并复位
    	        				
    	    					LinearLayout parent = (LinearLayout)bar.getParent();
    	    					parent.removeView(bar);
    	    					outer.progressBars.remove(res_id);
    	    					outer.downloaders.get(res_id).clearRecord(Integer.parseInt(res_id));
    	    					outer.downloaders.get(res_id).reset();
    	    					outer.downloaders.remove(res_id);
    	    					
    	    					outer.removeItem(res_id);
    	    				}
    	    			}
    	    			break;
    	    		case 2:    // 下载出错：暂停，按钮回到"下载"，可再续传
    	    			res_id = (String)msg.obj;
    	    			bar = outer.progressBars.get(res_id);
    	    			// The start button is searched for inside the bar's parent, the row's
    	    			// outer layout that showProgressBar added the bar to.
    	    			if(bar != null && outer.downloaders.get(res_id).isStarted()){
    	    				outer.downloaders.get(res_id).pause();
    	    				((Button)((View)bar.getParent()).findViewById(R.id.btndv_start)).setText("下载");
    	    				Toast.makeText(outer, "获取文件出现问题，请重试！", Toast.LENGTH_SHORT).show();
    	    			}
    	    			break;
    	    		case 3:
    	    			outer.adapter.notifyDataSetChanged();
    	    			break;
					// Startup step one: drain the queue.
					case 10:
						outer.initDownloads();
						break;
					// Startup step two: start the first drained row.
					case 20:
						if(outer.pendingId > 0)
							outer.startDownload(outer.pendingId);
						break;
				}
			}
			}catch (Exception e){
				
	    	} 
		}
	}
}
