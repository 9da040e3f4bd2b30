/*
 * Lists entries read through FileOps.readFile from womp3.woo and opens a DownloadPatchDialog for
 * the entry whose download button is pressed. loadBookList parses the text as JSON, keeps the
 * wobooks array in books, and copies each entry's woid, wobook and wosize into items, which
 * PatchAdapter renders by position. The dialog is built from books.get(position), so items and
 * books must keep the same order. loadBookList keeps that order by filling items from books in one
 * loop. Without a network connection, a hint message is shown instead of the dialog.
 */
package com.evdario.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.io.FileOps;
import com.evdario.util.ActivityStack;
import com.evdario.util.AppState;
import com.evdario.util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.misavex.library.newconceptuu.R;

import org.json.JSONArray;
import org.json.JSONObject;
import com.evdario.util.StringUtils;

/**
 * 批量下载应用程序附加的MP3文件。
 */
public class DownloadPatch extends Activity {
	
	private ListView listView;
	
	/**
	 * The parsed wobooks array. It stays null until loading succeeds, or when the file has no such
	 * array.
	 */
	private JSONArray books = null;
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private PatchAdapter adapter; 
	private int pendingIndex = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);         // 去除标题栏
		if(AppState.fullScreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);        // 设置全屏模式
		setContentView(R.layout.downloadpatch);
		ActivityStack.push(this);
		
		TextView text = (TextView)findViewById(R.id.patchTextView);
		text.setText("批量下载文件：");
		
		Button shelfButton = (Button)findViewById(R.id.patchShelf);
		shelfButton.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
	    	   	AppState.backToList(DownloadPatch.this, DownloadPatch.this); 
    		}
   		});
		
		Button houseButton = (Button)findViewById(R.id.patchHouse);
		houseButton.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
	    	   	AppState.openHouse(DownloadPatch.this, DownloadPatch.this, 10); 
    		}
   		});
		
		listView = (ListView)findViewById(R.id.patchListView);
		listView.setBackgroundColor(Color.WHITE);
		
		// Row clicks do nothing. A download starts only from each row's own button.
		listView.setOnItemClickListener(new OnItemClickListener(){         // 书籍项点击事件
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
    		}
    	});
		
		this.loadBookList();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			AppState.backToList(this, this); 
    		return true;
    	}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
 			
 		}else{
 			
 		}
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * pos indexes books directly. A null books or an index out of range throws here and is
	 * ignored, so no dialog opens.
	 */
	private void openBookDialog(int pos){
		if(!NetworkUtils.isNetworkAvailable(this)){
			AppState.showMessage(this, R.string.msg_hint, R.string.msg_notconnect);
			return;
		}
    	
		try{
    		JSONObject fs = (JSONObject)books.get(pos);
    		DownloadPatchDialog dlg = new DownloadPatchDialog(this, fs);
    		// A dialog that cannot be cancelled is not closed by back or by a touch outside it.
    		dlg.setCancelable(false);
    		dlg.show();
		}catch(Exception e){
			
		}
	}
	
	private void loadBookList(){
    	try{
    		FileOps fo = new FileOps();
    		String string = fo.readFile(this, "womp3.woo");
    		JSONObject json = new JSONObject(string);
    		// optJSONArray returns null when wobooks is missing or is not an array, and the list
    		// then stays empty.
    		books = json.optJSONArray("wobooks");
    		// items is replaced only after the file has been read and parsed; on any error the list
    		// stays empty and the adapter is set anyway.
    		items = new ArrayList<Map<String, Object>>();
    		if(books != null){
    			for(int i = 0; i < books.length(); i++){
    				JSONObject fs = (JSONObject)books.get(i);
    				Map<String, Object> item = new HashMap<String, Object>();
    				// The opt getters fall back to defaults when a key is missing, so each row
    				// always has all three values. For example, an entry without wosize shows
    				// formatSize(0).
    				item.put("wl_id", fs.optInt("woid"));
    				item.put("wl_title", fs.optString("wobook"));
    				item.put("wl_size", fs.optLong("wosize"));
    				items.add(item);
    			}
    		}
    	}catch(Exception e){
    		
    	}
    
    	// The adapter is attached even after a failure, and then shows an empty list.
    	adapter = new PatchAdapter(this);
    	listView.setAdapter(adapter); 
	
	}
	//===================================================================================
	
    /**
     * 适配器类PatchAdapter
     *
     */
    private class PatchAdapter extends BaseAdapter{
    	
    	private LayoutInflater inflater;
    	
        public PatchAdapter(Context context){
    		inflater = LayoutInflater.from(context);
    	}

        // 列表项数
     	public int getCount(){
     		return items.size();   
     	}
     
     	/**
     	 * getItem and getItemId return fixed values. Rows are drawn from items by position alone.
     	 */
     	public Object getItem(int index){ 
     		return null;
     	}
     
     	public long getItemId(int id){
     		return 0;
     	}
     
     	// 动态生成每词项视图
     	public View getView(final int position, View convertView, ViewGroup parent){
     		// Inflation, lookups and the white backgrounds happen only for a new view, whose
     		// holder is stored as its tag. Text and the click listener are rebound on every call,
     		// because a recycled view may have shown another position.
     		ViewHolder holder;
     		if(convertView == null){
     			holder = new ViewHolder();
     			convertView = inflater.inflate(R.layout.downloadpatch_item, null);    // 加载项布局
     			
     			holder.indexView = (TextView)convertView.findViewById(R.id.patchIndex);       // 索引
     			holder.indexView.setBackgroundColor(Color.WHITE);
     			    			
     			holder.titleView = (TextView)convertView.findViewById(R.id.patchTitle);        // 标题
     			holder.titleView.setBackgroundColor(Color.WHITE);
     			
     			holder.sizeView = (TextView)convertView.findViewById(R.id.patchSize);        // 大小
     			holder.sizeView.setBackgroundColor(Color.WHITE);
     			
     			holder.downloadButton = (Button)convertView.findViewById(R.id.patchDownloadBtn);     // 下载按钮
     			
     			convertView.setBackgroundColor(Color.WHITE);
     			
     			convertView.setTag(holder);
     		}else{
     			holder = (ViewHolder)convertView.getTag();
     		} 
      
     		// The index shown is one-based, so position 0 shows 1.
     		holder.indexView.setText(position + 1 + "");
     		holder.titleView.setText((String)items.get(position).get("wl_title"));
     		// wl_size was stored from optLong, so the Long cast holds.
     		holder.sizeView.setText(StringUtils.formatSize((Long)items.get(position).get("wl_size")));
     	
     		// The listener captures this call's final position, so each click opens the entry of
     		// the row it belongs to.
     		holder.downloadButton.setOnClickListener(new OnClickListener() {     // 下载
     			public void onClick(View v) {
     				openBookDialog(position);
     			}
     		});
     		return convertView; 
     	}    
    }
     
    /**
     * 缓存类
     */
    private final class ViewHolder{   
    	/**
    	 * Filled once per inflated row in getView and reused through the view's tag.
    	 */
    	public TextView indexView;       // 序号
    	public TextView titleView;        // 名称   
    	public TextView sizeView;         // 大小
    	public Button downloadButton;     // 下载
    }
}
