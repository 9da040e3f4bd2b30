/*
 * Plays a lesson's audio beside a list of its sections and highlights the section being heard as
 * playback moves on. It also offers a pad for recording and replaying the user's voice, and a text
 * pad for reciting. The constructor reads and parses the lesson JSON. onCreate builds the views,
 * fills the list through WordRepository, then sends message 0 so that LessonHandler calls
 * loadAndPlay, which fetches the audio and starts the shared AudioPlayer. A 300 ms progress loop
 * moves the seek bar and calls syncHighlight, which maps a position to a section through
 * StringUtils.sectionStartTimes. onStop frees the recorder and player and removes the loop.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdario.courses.AppConfig;
import com.evdario.util.AppState;
import com.evdario.util.AudioPlayer;
import com.evdario.util.NetworkUtils;
import com.evdario.util.StoragePaths;
import com.evdario.util.WordRepository;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import me.misavex.library.newconceptuu.R;

import org.json.JSONObject;
import com.evdario.util.StringUtils;

public class LessonDialog extends Dialog
{
	private Activity activity;
	/**
	 * Index of the highlighted section, -1 until one is highlighted; syncHighlight compares new
	 * positions against it to detect a section change.
	 */
	private int currentIndex = -1;
	private ListView listView;
	private SeekBar seeker;
	private LinearLayout playPad, recordPad, recitePad;
	private TextView recordText;
	private EditText reciteEdit;
	/**
	 * highlightedButton is the row button currently drawn with read2, kept so it can be reset to
	 * read1 when another row takes the highlight.
	 */
	private Button readButton,highlightedButton;
	private List<Map<String, Object>> lessons;
	private LessonAdapter adapter;
	/**
	 * In mode 1 or 2, syncHighlight pauses playback when it reaches a different section.
	 */
	private byte mode=0;//0 播放 1录音 2背诵
	private JSONObject lessonJson=null;
	/**
	 * Passed to fetchLessonFile; taken from the JSON "wooid", or AppState.defaultWooId when that
	 * is zero.
	 */
	private long wooId;
	 
	private MediaPlayer player=null;
	private MediaRecorder recorder=null;
	/**
	 * The two flags keep recording and replaying the recording apart: each button refuses to start
	 * while the other flag is true.
	 */
	private boolean recording=false,playing=false;
	
	private LessonHandler handler = new LessonHandler(this);
		
	public LessonDialog(Activity activity, String lessonRef)
	{
		// Style dialog1 above API level 6, dialog0 otherwise; the other dialogs in this package
		// make the same choice.
		super(activity,AppState.getApiLevel()>6?R.style.dialog1:R.style.dialog0);
		this.activity=activity;
		if(AppState.fullScreen)getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		// If the file can't be loaded or parsed, lessonJson stays null, and loadAndPlay later
		// shows a toast and dismisses.
		try{
			String json=NetworkUtils.loadLessonFile(activity,lessonRef);
			if(json==null){
				Toast.makeText(this.activity,"无法获取课程文件，请重试。",Toast.LENGTH_LONG).show();
				dismiss();
			}else{
				lessonJson=new JSONObject(json);
				wooId=lessonJson.optLong("wooid");
				// optLong yields 0 both when "wooid" is missing and when it is not a number, so
				// both cases take the default.
				if(wooId==0)wooId=AppState.defaultWooId;
			}
		}catch(Exception ex){}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(AppState.fullScreen)getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.lesson);
        
        readButton=(Button)findViewById(R.id.lessonReadBtn);
        readButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				mode=0;
				playPad.setVisibility(View.VISIBLE);
				recordPad.setVisibility(View.GONE);
				recitePad.setVisibility(View.GONE);
				
				// Toggles the shared player; resuming resets the seek bar maximum to the duration
				// and restarts the progress loop.
				if(AudioPlayer.getInstance().isPlaying()){
					AudioPlayer.getInstance().pause();
					readButton.setText(R.string.str_readit);
					}
				else{ 
					AudioPlayer.getInstance().resume();
					seeker.setMax(AudioPlayer.getInstance().getDuration());
					handler.post(startProgressRunnable);
					readButton.setText(R.string.str_pause);
					}
			}
        });
        Button hideButton=(Button)findViewById(R.id.lessonHideBtn);
        hideButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				mode=0;
				if(AudioPlayer.getInstance().isPlaying())
					readButton.setText(R.string.str_readit);
				else readButton.setText(R.string.str_pause);
				dismiss();
			}
        });
        Button closeButton=(Button)findViewById(R.id.lessonCloseBtn);
        closeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// Close stops lesson playback; Hide above dismisses without touching the player,
				// so audio keeps going.
				if(AudioPlayer.getInstance().isPlaying())AudioPlayer.getInstance().reset();
				
				mode=0;
				if(AudioPlayer.getInstance().isPlaying())
					readButton.setText(R.string.str_readit);
				else readButton.setText(R.string.str_pause);
				dismiss();
			}
        });
        
        seeker=(SeekBar)findViewById(R.id.lessonSeeker);
        seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser){}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				// Seeking happens only when the thumb is released, and the highlight is resynced
				// at once rather than on the next 300 ms tick.
				AudioPlayer.getInstance().seekTo(seeker.getProgress());
				syncHighlight(seeker.getProgress());
				}
        });
        
        playPad=(LinearLayout)findViewById(R.id.lessonMPad);
        recordPad=(LinearLayout)findViewById(R.id.lessonRPad);
        recitePad=(LinearLayout)findViewById(R.id.lessonCPad);
        recordText=(TextView)findViewById(R.id.lessonRTextView);
        reciteEdit=(EditText)findViewById(R.id.lessonCEditText);
        
        Button recordButton=(Button)findViewById(R.id.lessonRecordBtn);
        recordButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// Switching to record mode makes syncHighlight pause lesson audio at the next
				// section boundary.
				mode=1;
				readButton.setText(R.string.str_readit);
				recordText.setText(R.string.msg_recordhint);
				
				playPad.setVisibility(View.GONE);
				recordPad.setVisibility(View.VISIBLE);
				recitePad.setVisibility(View.GONE);
			}
        });
        Button reciteButton=(Button)findViewById(R.id.lessonReciteBtn);
        reciteButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				mode=2;
				readButton.setText(R.string.str_readit);
				reciteEdit.setText(R.string.msg_recitehint);
				
				playPad.setVisibility(View.GONE);
				recordPad.setVisibility(View.GONE);
				recitePad.setVisibility(View.VISIBLE);
			}
        });
        
        Button recordStartButton=(Button)findViewById(R.id.lessonRStartBtn);
        recordStartButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				if(playing){
					recordText.setText("请先停止播放再开始录音。");
					}
				else if(!recording){
					recording=!recording;
					((Button)v).setText(R.string.str_record3);
					recordText.setText("正在录音...");
					
					// The old take is deleted so that getRecordTempPath, which the replay button
					// also reads, holds only the new recording.
					StoragePaths.deleteRecordTemp();
					try{
						recorder=new MediaRecorder();
						// MediaRecorder needs source, then output format, then encoder, and
						// prepare before start; calling these out of order throws.
						recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
						recorder.setOutputFile(StoragePaths.getRecordTempPath());
						recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); 
						// A failed prepare is swallowed here, so start then throws and the outer
						// catch resets the recorder state.
						try{recorder.prepare();}catch(IOException ex){}
						
						recorder.start();
					}catch(Exception ex){
						// Nothing records when prepare or start fails: the recorder is freed and the
						// button offers recording again.
						recorder.release();
						recorder=null;
						recording=false;
						((Button)v).setText(R.string.str_record2);
						recordText.setText("无法录音，请重试。");
					}
					}
				else{
					// Stopping flips the flag back first, so the button returns to its record
					// label even if stop throws.
					recording=!recording;
					((Button)v).setText(R.string.str_record2);
					recordText.setText("已经停止录音。");
					try{
				    recorder.stop();
				    recorder.release();
				    recorder=null;
					}catch(Exception ex){
						// stop throws when nothing was recorded; the recorder is freed all the same.
						recorder.release();
						recorder=null;
					}
				    }
			}
        });
        
        Button playStartButton=(Button)findViewById(R.id.lessonRPlayBtn);
        playStartButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) 
			{
				if(recording){
					recordText.setText("请先停止录音再开始播放。");
					}
				else if(!playing){
					playing=!playing;
					((Button)v).setText(R.string.str_record5);
					recordText.setText("正在播放录音...");
					
					try{
						player=new MediaPlayer();
						try {
							player.setDataSource(StoragePaths.getRecordTempPath());
							player.prepare();
							player.start();
						}catch(IOException ex) {}
						player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
								player=null;
								playing=false;
								 ((Button)v).setText(R.string.str_record4);
								 recordText.setText("播放录音结束。");
							}
						});
					}catch(Exception ex){}
					}
				else{
					playing=!playing;
					((Button)v).setText(R.string.str_record4);
					recordText.setText("已经停止播放录音。");
					try{
						player.release();
						player=null;
					}catch(Exception ex){}
				    }
			}
        });
        
        Button clearButton=(Button)findViewById(R.id.lessonCClearBtn);
        clearButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				reciteEdit.setText("");
				reciteEdit.requestFocus();
			}
        });
        
        listView = (ListView)findViewById(R.id.lessonListView);
        // A cache colour hint of 0 keeps the list background transparent while it scrolls.
        listView.setCacheColorHint(0); 
        setupList();
        
        // loadAndPlay is posted through the handler instead of being called directly, so it runs
        // after onCreate has returned.
        handler.sendEmptyMessage(0);
	}
	
	/**
	 * Stops an unfinished recording, frees the recording's player and removes every pending
	 * callback, including the self-reposting progress loop, which has no other exit.
	 */
	@Override
	protected void onStop() {
		try{
			if(recorder!=null){
				recorder.stop();
				recorder.release();
				recorder=null;
			}
		}catch(Exception ex){
			recorder.release();
			recorder=null;
		}
		try{
			if(player!=null){
				player.release();
				player=null;
			}
		}catch(Exception ex){}
		try{
			handler.removeCallbacksAndMessages(null);
		}catch(Exception ex){}
		super.onStop();
	}
          
	private final class LessonViewHolder{
		 public TextView indexView;
		 public TextView titleView;
		 public TextView infoView;
		 public Button readButton;
		 }
	  
	private class LessonAdapter extends BaseAdapter 
	{
		private LayoutInflater inflater;
		/**
		 * Position drawn with read2, or -1 for none; setHighlight redraws every visible row to
		 * apply it.
		 */
		private int highlightPos = -1;
		
		public LessonAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			}
		
		public void setHighlight(int i){
			highlightPos=i;
			notifyDataSetChanged();
			}
	
		public int getCount() {
			// lessons is non-null here, because loadLessons creates the adapter only after a
			// successful load.
			return lessons.size();
			}
	
		public Object getItem(int position) {
			// Rows read their data straight from lessons by position, so getItem and getItemId are
			// not used.
			return null;
			}
	
		public long getItemId(int position) {
			return 0;
			}
	
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			LessonViewHolder holder = null;
			// Recycled rows reuse the holder in their tag instead of calling findViewById again.
			if (convertView == null){
				holder=new LessonViewHolder();
				convertView = inflater.inflate(R.layout.row_lesson, null);
				holder.indexView = (TextView)convertView.findViewById(R.id.lindex);
				holder.titleView = (TextView)convertView.findViewById(R.id.title);
				holder.infoView=(TextView)convertView.findViewById(R.id.info);
				holder.readButton=(Button)convertView.findViewById(R.id.lreadBtn);
				convertView.setTag(holder);
			}else {
				holder = (LessonViewHolder)convertView.getTag();
				}
			
			holder.indexView.setText((String)lessons.get(position).get("lindex"));
			holder.titleView.setText((String)lessons.get(position).get("title"));
			holder.infoView.setText((String)lessons.get(position).get("info"));
			if(highlightPos==position){
				if(highlightedButton!=null)highlightedButton.setBackgroundResource(R.drawable.read1);
				Button btn=holder.readButton;
				btn.setBackgroundResource(R.drawable.read2);
				highlightedButton=btn;
				}
			else{
				holder.readButton.setBackgroundResource(R.drawable.read1);
				}
			
			// The listener is rebound on every bind, so a recycled row plays its current position
			// and not the one it was first created for.
			holder.readButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(highlightedButton!=null)highlightedButton.setBackgroundResource(R.drawable.read1);
					Button btn=(Button)v;
					btn.setBackgroundResource(R.drawable.read2);
					highlightedButton=btn;
					playFromItem(position);
				}
			});
			
			return convertView;
		}
	}
	
	//play and lesson loader
	private static class LessonHandler extends Handler {
		/**
		 * A weak reference, so a pending message does not keep a closed dialog alive; the message
		 * is dropped once the dialog has been collected.
		 */
		WeakReference<LessonDialog> dialogRef=null;
		LessonHandler(LessonDialog dialog){dialogRef=new WeakReference<LessonDialog>(dialog);}
			
		@Override
		public void handleMessage(Message msg){
			try{
				LessonDialog dialog=dialogRef.get();
				if(dialog==null||Thread.currentThread().isInterrupted())return;
	
				switch(msg.what){
					case 0:dialog.loadAndPlay();break;
					}
				}
			catch(Exception ex){}
			}		
		}
	
	/**
	 * Checks that lessonJson loaded, fetches the audio file, hands it to AudioPlayer as its single
	 * source, starts it and begins the progress loop.
	 */
	private void loadAndPlay() {
		try{
			if(lessonJson==null) {
				Toast.makeText(activity,"无法获取课程文件，请重试。",Toast.LENGTH_LONG).show();
				dismiss();
				return;
				}
			else {
				String url=lessonJson.optString("url");
				// The JSON "local" path goes to AppState.resolveLocalPath together with a fixed
				// sdcard prefix and AppConfig.rootPath.
				String local=AppState.resolveLocalPath(lessonJson.optString("local"),"/sdcard/evdario.com/",AppConfig.rootPath);
				String filePath=NetworkUtils.fetchLessonFile(activity,url,local,wooId);
				// Dismisses when the fetched file is not on disk, so playback never starts on a
				// missing file.
				if(!StoragePaths.fileExists(filePath)) {
					Toast.makeText(activity,"文件没有正确下载，请重试。",Toast.LENGTH_LONG).show();
					dismiss();
					return;
					}
				AudioPlayer.getInstance().setSingleSource(filePath);
				}
			}
		catch(Exception e){}
		
		AudioPlayer.getInstance().playNext();
		handler.post(startProgressRunnable);
		readButton.setText(R.string.str_pause);
		
		AppState.recordWooId(activity,AppState.defaultWooId);
		}
		
	private void setupList() {
		loadLessons(); 
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				playFromItem(position);
				}
			});
		}
     
	private void loadLessons() {
		// On a null result only a message is shown and no adapter is set, so the list stays empty.
		lessons=WordRepository.loadFromJson(activity,lessonJson);
		if(lessons == null) {
			AppState.showMessage(activity,R.string.msg_hint,R.string.msg_classerror);
			} 
		else {
			adapter=new LessonAdapter(activity);
			listView.setAdapter(adapter);
			}
		}
	
	/**
	 * Starts the loop only if the player is playing when this runs; it also refreshes the seek bar
	 * maximum.
	 */
	Runnable startProgressRunnable = new Runnable() {
	        public void run() {   
	            if(AudioPlayer.getInstance().isPlaying()){
	            	seeker.setMax(AudioPlayer.getInstance().getDuration());
	            	handler.post(progressRunnable);
	            	}
	           }
		};
	
	Runnable progressRunnable = new Runnable() {
	        public void run() {   
	            if(AudioPlayer.getInstance().isPlaying()){
	            	seeker.setProgress(AudioPlayer.getInstance().getPosition());
	            	syncHighlight(AudioPlayer.getInstance().getPosition());
	            	}
	            // Reposts itself every 300 ms even while paused, so a later resume is picked up
	            // without a new post.
	            handler.postDelayed(progressRunnable,300);//!!! 全局以AudioPlayer的播放状态为唯一中心 ！！！
	           }
		};
		
	private void highlightItem(int position){
		try{
			// Same-position calls return early, so the list is not redrawn on every 300 ms tick.
			if(position!=currentIndex){
				currentIndex = position;
				adapter.setHighlight(currentIndex);
				// scroll only when the row is off screen
				if(listView.getFirstVisiblePosition()>position||listView.getLastVisiblePosition()<position)
					listView.setSelection(position);
				}
		}
		catch(Exception ex){}
		}
		
	// maps a playback position to the last section that started before it
	private void syncHighlight(long progress){
		// sectionStartTimes must be ascending. With {0, 5000, 12000}, progress 7000 stops the scan at
		// i=2, giving section 1; progress 5000 gives section 1, the one starting there;
		// progress 0 gives section 0.
		int position=0;
		int i=0;
		while(i<StringUtils.sectionStartTimes.length&&StringUtils.sectionStartTimes[i]<=progress)i++;
		i--;
		if(i>=0)position=i;
		
		// In modes 1 and 2, reaching a new section pauses and returns before highlightItem, so
		// currentIndex still names the section just finished.
		if(mode==1&&position!=currentIndex){	
			if(AudioPlayer.getInstance().isPlaying()){
				AudioPlayer.getInstance().pause();
				readButton.setText(R.string.str_readit);
				return;
				}
			}
		else if(mode==2&&position!=currentIndex){	
			if(AudioPlayer.getInstance().isPlaying()){
				AudioPlayer.getInstance().pause();
				readButton.setText(R.string.str_readit);
				return;
				}
			}
		// Reached in mode 0, or when the section has not changed, or when the player is not
		// playing.
		highlightItem(position);
		}
		
	/**
	 * Highlighting first sets currentIndex to the target, so the next progress tick does not treat
	 * the jump as a section change and pause in record or recite mode. An index outside
	 * sectionStartTimes throws and is swallowed.
	 */
	private void playFromItem(final int position){
		try{
			highlightItem(position);
			AudioPlayer.getInstance().seekTo((int)StringUtils.sectionStartTimes[position]);
			// Resume and restart the progress loop so the seek bar follows the jump.
			AudioPlayer.getInstance().resume();
			handler.post(startProgressRunnable);
			readButton.setText(R.string.str_pause);
			}
		catch(Exception ex){}
		}
	}
