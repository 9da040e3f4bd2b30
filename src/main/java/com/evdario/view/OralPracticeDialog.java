/*
 * A dialog for practising one word: it shows the word, its meaning and a bracketed hint, fetches
 * word cards in the background, lets the user pick a card from a spinner, plays reference audio,
 * records the user's voice to a temporary file and plays it back, and offers a free-text recite
 * panel. Background threads only set fields and post integer codes to a MessageHandler, which runs
 * the view updates on the UI thread. onCreate posts code 1 after half a second, which loads the
 * cards; code 6 then fills and shows the spinner. The recording and playing flags keep recording
 * and playback of the recording apart, and onStop releases both and drops pending codes.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evdario.bean.WordCard;
import com.evdario.util.AppState;
import com.evdario.util.AudioPlayer;
import com.evdario.util.NetworkUtils;
import com.evdario.util.ResourceLoader;
import com.evdario.util.StoragePaths;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.misavex.library.newconceptuu.R;
import com.evdario.util.StringUtils;

public class OralPracticeDialog extends Dialog
{
	/**
	 * The owning activity supplies the assets, the Toast context and the context passed to
	 * ResourceLoader and NetworkUtils.
	 */
	private Activity activity;
	private ImageButton playButton;//播放按钮
    private LinearLayout recordPad;//跟读群面板
    private LinearLayout recitePad;//复述面板
    private TextView recordStatus;//录音状态
    private EditText reciteInput;//复述输入框
    private TextView wordText;//单词文本框
    private TextView meaningText;//含义文本框
    private TextView hintText;//提示文本框
    private Spinner spinner;//单词选择列表
    /**
     * Index 0 is the first spinner entry, labelled as the word itself. Any other index selects an
     * example card, and the play button chooses its loader from this value.
     */
    private int currentIndex;//当前单词卡牌
    private MediaPlayer player = null;
    private MediaRecorder recorder = null;//录音器
    /**
     * Each flag blocks the other's button: the start button refuses while playing is true, and the
     * playback button refuses while recording is true.
     */
    private boolean recording = false;//录音
    private boolean playing = false;//播放
    /**
     * Written by the download threads and read by handler codes 2 and 3. It holds either a local
     * file path or a marker string beginning with ERRO_.
     */
    private String audioPath = null;//本地音频路径
    /**
     * Null until loadCards' thread assigns the fetched list. Entry 0 is labelled as the word in
     * the spinner.
     */
    private ArrayList<WordCard> cards = null;//单词卡牌
    private String word = "";//当前单词
    private String meaning = "";//当前含义
    private String pronunciation = "";//当前音标
    /**
     * When non-null, the play button passes this instead of the first card's getU5() value when
     * loading audio for index 0.
     */
    private String sourceId = null;//当前参考文件key  
    private Typeface typeface;//字体
    private MessageHandler handler = new MessageHandler(this);
    
    /**
     * Null text arguments become empty strings, and the word is trimmed, so a blank word makes
     * loadCards return before any network call.
     */
    public OralPracticeDialog(Activity activity, String word, String meaning,String pronunciation,String sourceId) 
    {
    		// API levels above 6 use the dialog1 style, and all others use dialog0.
    		super(activity, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
    		this.activity = activity;
    		this.word = StringUtils.nullToEmpty(word).trim();
	    	this.meaning =  StringUtils.nullToEmpty(meaning);
	    	this.pronunciation = StringUtils.nullToEmpty(pronunciation);
	    	this.sourceId = sourceId;
	    	this.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);//默认设置 
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    		super.onCreate(savedInstanceState);
    		// The no-title feature must be requested before setContentView, or Android throws.
    		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		this.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);//默认设置
    				
	    	setContentView(R.layout.word_oral_prac);
	    	wordText = (TextView) findViewById(R.id.woralOneTV);
	    	wordText.setText(this.word);
	    	meaningText = (TextView) findViewById(R.id.woralTwoTV);
	    	meaningText.setText(this.meaning);
	    	hintText = (TextView) findViewById(R.id.woralThreeTV);	    	
	    	
	    	typeface = Typeface.createFromAsset(activity.getAssets(), "segoeui.ttf");
		    hintText.setTypeface(this.typeface);
		    // The pronunciation is wrapped in brackets, so an empty value shows as "[]".
		    hintText.setText("["+this.pronunciation+"]");	
		    
		    playButton = (ImageButton)findViewById(R.id.woralIBtn);
	    	playButton.setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v)
				{						
					//判定当前是否处于播放状态
	    			if(AudioPlayer.getInstance().isPlaying())
	    			{
	    				//重置播放
	    				AudioPlayer.getInstance().reset();   		
	    				playButton.setImageResource(R.drawable.read1);
	    				return ;
	    			}
					
					//获取当前音频路径
					if(currentIndex == 0)
	    			{
	    				hintText.setText("正在下载MP3文件。。。");	    				
						new Thread() 
						{
							public void run() 
							{
								// If no cards have loaded and sourceId is null, ResourceLoader
								// gets null as its third argument.
								if(sourceId == null)
									audioPath = ResourceLoader.loadResource(activity, word, (cards == null || cards.size() < 1) ? null : cards.get(0).getU5(), AppState.bookId);
								else
									audioPath = ResourceLoader.loadResource(activity, word, sourceId, AppState.bookId);
								// Results map to codes: null or ERRO_NETWORK gives 12, ERRO_PARAM
								// gives 11, ERRO_FILE_NONE gives 13, and ERRO_EXCEPTION gives 14.
								// Any other string is treated as a path and gives code 2. For
								// example, "ERRO_FILE_NONE" shows the "file does not exist" toast.
								if(audioPath == null || audioPath.equals("ERRO_NETWORK"))
			    				{
			    					handler.sendEmptyMessage(12);
			    				}
			    				else
			    				{
			    					if(audioPath.equals("ERRO_PARAM"))
			    					{
			    						handler.sendEmptyMessage(11);			    						
			    					}
			    					else
			    					{
			    						if(audioPath.equals("ERRO_FILE_NONE"))
			    						{
			    							handler.sendEmptyMessage(13);	
			    						}
			    						else
			    						{
			    							if(audioPath.equals("ERRO_EXCEPTION"))
			    							{
			    								handler.sendEmptyMessage(14);	
			    							}
			    							else
			    							{
			    								handler.sendEmptyMessage(2);
			    							}
			    						}			    							
			    					}
			    				}					
							}
						}.start();									
	    			}
	    			else
	    			{
	    				// The bean loader needs a loaded card list; without one the tap falls
	    				// through and restarts card loading.
	    				if(cards != null && cards.size() >= 1)
	    				{
	    					hintText.setText("正在下载MP3文件。。。");	    				
	      				new Thread() 
	    					{
	    						public void run() 
	    						{
	    							audioPath = ResourceLoader.loadResourceFromBean(activity, word, cards.get(currentIndex), AppState.bookId);
	    							if(audioPath == null || audioPath.equals("ERRO_NETWORK"))
	    		    				{
	    		    					handler.sendEmptyMessage(12);
	    		    				}
	    		    				else
	    		    				{
	    		    					if(audioPath.equals("ERRO_PARAM"))
	    		    					{
	    		    						handler.sendEmptyMessage(11);			    						
	    		    					}
	    		    					else
	    		    					{
	    		    						if(audioPath.equals("ERRO_FILE_NONE"))
	    		    						{
	    		    							handler.sendEmptyMessage(13);	
	    		    						}
	    		    						else
	    		    						{
	    		    							if(audioPath.equals("ERRO_EXCEPTION"))
	    		    							{
	    		    								handler.sendEmptyMessage(14);	
	    		    							}
	    		    							else
	    		    							{
	    		    								// Code 3 differs from code 2 in taking the hint and
	    		    								// the fallback path from the selected card instead
	    		    								// of the word.
	    		    								handler.sendEmptyMessage(3);
	    		    							}
	    		    						}			    							
	    		    					}
	    		    				}									
	    						}
	    					}.start();			    					
	    				}
	    				else
	    				{
	    					// Posting code 1 runs loadCards again, so a failed earlier fetch can
	    					// be retried by tapping play.
	    					hintText.setText("正在查找或下载数据。");
	    					handler.sendEmptyMessage(1);
	    				}
	    			}
				}
	    	});
	    	//关闭事件	    	
	    	Button closeButton = (Button)findViewById(R.id.woralCloseBtn);
	    	closeButton.setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v)
				{		
					//判定当前是否处于播放状态
	    			if(AudioPlayer.getInstance().isPlaying())
	    			{
	    				//stop
	    				AudioPlayer.getInstance().reset();
	    			}
					
					//判定当前是否处于播放状态
					if(AudioPlayer.getInstance().isPlaying())
					{
						playButton.setImageResource(R.drawable.read2);
					}
					else
					{
						playButton.setImageResource(R.drawable.read1);
					}	    								
	    								
					// Dismissing runs onStop, which releases the recorder, the recording player
					// and pending handler messages.
					OralPracticeDialog.this.dismiss();
				}
	    	});
	    	
	    	recordPad = (LinearLayout)findViewById(R.id.woralRPad);
	    	recitePad = (LinearLayout)findViewById(R.id.woralCPad);	    	
	    	recordStatus = (TextView)findViewById(R.id.woralRTextView);	    	
	    	reciteInput = (EditText)findViewById(R.id.woralCEditText);	    		    	
	    	
	    	Button recordBtn = (Button)findViewById(R.id.woralRecordBtn);
	    	recordBtn.setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v)
				{
					// These two buttons only switch which panel is visible; exactly one of the
					// record and recite panels is shown after either tap.
					recordStatus.setText(R.string.msg_oralohint);
					recordPad.setVisibility(View.VISIBLE);
					recitePad.setVisibility(View.GONE);
				}
	    	});
	    	Button reciteBtn = (Button)findViewById(R.id.woralReciteBtn);
	    	reciteBtn.setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v)
				{
					reciteInput.setText(R.string.msg_oralihint);
					recordPad.setVisibility(View.GONE);
					recitePad.setVisibility(View.VISIBLE);
				}
	    	});
	    	
	    	final Button startButton = (Button)findViewById(R.id.woralRStartBtn);
	    	startButton.setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v)
				{
					//播放等待
					if(playing)
					{
						recordStatus.setText("请先停止播放再开始录音。");
						return;
					}
					
					//录音
					if(!recording)
					{
						// The flag is set before the recorder is built, so the catch branch below
						// can reset it.
						recording = recording? false : true;
						startButton.setText(R.string.str_record3);
						recordStatus.setText("正在录音...");									
						// The previous temporary recording is deleted, so each session starts a
						// fresh file at the same path.
						StoragePaths.deleteRecordTemp();
						try 
						{		
							recorder = new MediaRecorder();
							// MediaRecorder requires this order: source, then output format, then
							// output file and encoder, then prepare and start.
							recorder.setAudioSource(MediaRecorder.AudioSource.MIC);//设置声音源				
							recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);//设置声音格式	
							recorder.setOutputFile(StoragePaths.getRecordTempPath());//设置输出路径			
							recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);//设置声音编码
							try 
							{
								// An IOException from prepare is swallowed here, and the following
								// start then throws IllegalStateException, which reaches the outer
								// catch.
								recorder.prepare();
							} 
							catch (IOException e) 
							{
							
							}
							recorder.start();//启动录音
						} 
						catch (Exception e) 
						{
							// Nothing records when prepare or start fails: the recorder is freed and
							// the button offers recording again.
							recorder.release();
							recorder = null;
							recording = false;
							startButton.setText(R.string.str_record2);
							recordStatus.setText("无法录音，请重试。");
						}
					}
					else
					{												
						// Stopping clears the flag and label first, so the UI is back to idle even
						// if stop throws.
						recording = recording? false : true;
						startButton.setText(R.string.str_record2);
						recordStatus.setText("已经停止录音。");							
						try 
						{
							recorder.stop();  //停止录音
							recorder.release();
							recorder = null;						
						} 
						catch (Exception e) 
						{
							// stop throws when nothing was recorded; the recorder is freed all the same.
							recorder.release();
							recorder = null;
						}						
					}
				}
	    	});
	    	final Button recordPlayButton = (Button)findViewById(R.id.woralRPlayBtn);
	    	recordPlayButton.setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v)
				{
					//录音等待
					if(recording)
					{
						recordStatus.setText("请先停止录音再开始播放。");
						return;
					}
					
					//播放
					if(!playing)
					{
						// Playback reads the temporary file written by the last recording, and the
						// completion listener below resets the state when it ends.
						playing = playing? false : true;
						recordPlayButton.setText(R.string.str_record5);
						recordStatus.setText("正在播放录音...");									
						try 
						{					
							player = new MediaPlayer();//创建新的多媒体播放												
							try 
							{
								// If no recording exists, setDataSource or prepare throws
								// IOException. Start is skipped, but the flag and label stay in
								// their playing state until the next tap.
								player.setDataSource(StoragePaths.getRecordTempPath());
								player.prepare();
								player.start();
							} 
							catch (IOException e) 
							{
							
							}
							// The flag and label are reset and the player freed when playback
							// ends, so the next tap plays again instead of stopping.
							player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
							{
								@Override
								public void onCompletion(MediaPlayer mp)
								{
									mp.release();
									player = null;
									playing = false;
									recordPlayButton.setText(R.string.str_record4);
									recordStatus.setText("播放录音结束。");
								}
								
							});
						} 
						catch (Exception e) 
						{
							
						}
					}
					else
					{												
						// release alone is used to stop, since releasing a MediaPlayer also ends
						// its playback.
						playing = playing? false : true;
						recordPlayButton.setText(R.string.str_record4);
						recordStatus.setText("已经停止播放录音。");			
						try 
						{
							player.release();
							player = null;
						} 
						catch (Exception e) 
						{
							
						}
					}
				}
	    	});
	    	
	    	Button clearBtn = (Button)findViewById(R.id.woralCClearBtn);
	    	clearBtn.setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v)
				{
					reciteInput.setText("");
					reciteInput.requestFocus();
				}
	    	});	    	
	    	
	    	spinner = (Spinner) findViewById(R.id.woralSpinner);
	    	// The spinner stays hidden until code 6 has filled it with card labels.
	    	spinner.setVisibility(View.GONE);
	    	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	    	{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// currentIndex is updated before showCard, so the next play tap loads audio
					// for the selected card.
					currentIndex = position;
					showCard(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
					
				}		    						        
	    	});	    
	    		    
	    	// Code 1 starts card loading half a second after the views are set up.
	    	handler.sendEmptyMessageDelayed(1, 500);	    		    		    		    		    	
    }    

	@Override
	protected void onStop()
	{
		try 
		{
			// recorder is non-null only between a successful start and a stop, so this ends any
			// recording still in progress.
			if(recorder != null)
			{
				recorder.stop();
				recorder.release();
				recorder = null;
			}
		} 
		catch (Exception e) 
		{
			recorder.release();
			recorder = null;
		}
		try
		{
			// The recording's player, playing or finished, is freed too.
			if(player != null)
			{
				player.release();
				player = null;
			}
		}
		catch(Exception e)
		{}
		try
		{
			// Passing null removes every pending message, including a delayed code 1, so no
			// loading or toasts follow the close.
			handler.removeCallbacksAndMessages(null);
		}
		catch(Exception e)
		{}	
		super.onStop();
	}
	
	/**
	 * The weak reference lets the dialog be collected even while messages are queued; a collected
	 * dialog makes handleMessage return at once.
	 */
	private static class MessageHandler extends Handler
	{
		WeakReference<OralPracticeDialog> owner = null;
		MessageHandler(OralPracticeDialog dialog)
		{
			this.owner = new WeakReference<OralPracticeDialog>(dialog);
		}
		@Override
        public void handleMessage(Message msg)
		{  
			// Any exception thrown while handling a code is caught and ignored.
			try
			{					
				OralPracticeDialog dialog = owner.get();
				if(dialog == null)
					return;
				
	            switch (msg.what) 
	            {
	                case 1:
	                	dialog.loadCards();
	                    break;
	                    
	                case 2://for first card
	                	// The constructor never leaves pronunciation null, so this shows the
	                	// constructor's pronunciation in brackets.
	                	dialog.hintText.setText("["+(dialog.pronunciation == null ? (((dialog.cards == null || dialog.cards.size() < 1) ? null : dialog.cards.get(0).getU4())) : dialog.pronunciation)+ "]");
	                	if(dialog.audioPath != null)
	                		dialog.updatePlayback(dialog.audioPath);
	                	else
	                		dialog.updatePlayback(StoragePaths.ensureWordMp3Path(dialog.word));	
	                    break;
	                    
	                case 3://for cur card
	                	dialog.hintText.setText("["+dialog.cards.get(dialog.currentIndex).getU4()+"]");
	                	if(dialog.audioPath != null)
	                		dialog.updatePlayback(dialog.audioPath);
	                	else
	                		dialog.updatePlayback(StoragePaths.getWordAudioPath(dialog.word, dialog.cards.get(dialog.currentIndex).getU1()));	                	
	                    break;
	                    
	                // Code 6 comes only from loadCards after a non-empty card list was fetched.
	                case 6:
	                	dialog.showSpinner();
	                    break;
	                                        
	                case 11://ERRO_PARAM
	                	Toast.makeText(dialog.activity, "错误：未能联网获取到单词卡牌信息。", Toast.LENGTH_SHORT).show();
	                   	break;
	                   
	                case 12://ERRO_NETWORK
	                	Toast.makeText(dialog.activity, "错误：网络未连接，请连接后重试。", Toast.LENGTH_SHORT).show();
	                   	break;  
	                   	
	                case 13://no file
	                	Toast.makeText(dialog.activity, "错误：网络文件不存在。", Toast.LENGTH_SHORT).show();
	                   	break;
	                   	
	                case 14://ERRO_EXCEPTION
	                	Toast.makeText(dialog.activity, "错误：处理出现异常，请重试。", Toast.LENGTH_SHORT).show();
	                   	break;
	                                     	                                      
	                default:	                    
	            }	 
			}
			catch(Exception e)
			{}
        }  
	}
	
	/**
	 * The fetch runs on a new thread. An empty word returns silently, an empty or null result
	 * shows a long toast through runOnUiThread, and success posts code 6. Exceptions end the
	 * thread without feedback.
	 */
	private void loadCards()
	{
		new Thread() 
		{
			public void run() 
			{
				//load word cards
				try
				{
					if(word == null || word.length() < 1)
						return;									
									
					cards = NetworkUtils.fetchWordCards(activity, word);
					if(cards == null || cards.size() < 1)
					{						
						//Toast must be shown on the UI thread
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(activity, "本地未找到例句需联网下载，请检查网络连接并重试。", Toast.LENGTH_LONG).show();
							}
						});
						return;						
					}
					handler.sendEmptyMessage(6);					
				}
				catch(Exception e)
				{
				
				}
			}
		}.start();	
	}
	
	/**
	 * Labels follow card positions: with 3 cards they read "练习单词：word", "练习例句-1" and "练习例句-2". The
	 * views are then filled from card 0, which replaces the constructor's text. Exceptions leave
	 * the spinner hidden.
	 */
	private void showSpinner()
	{
		try
		{
			String[] labels = new String[cards.size()];   		
	    	for(int ix = 0; ix < cards.size(); ix ++)
	   		{
				labels[ix] = ix == 0 ? ("练习单词："+word) : ("练习例句-"+ix);
	   		}		
	   		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice , labels);   		
			adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);  
			spinner.setAdapter(adapter);   
			spinner.setSelection(0);
			spinner.setVisibility(View.VISIBLE);
			
			showCard(0);
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Paths shorter than 5 characters and ERRO_ markers are ignored. An existing file is set as
	 * the shared player's only source and played, showing the read2 icon; a missing file shows
	 * read1.
	 */
	private void updatePlayback(final String path)
	{
		if(path == null || path.length() < 5)
    		return;
    	if(path.startsWith("ERRO_"))
    		return;
    	
		//update play button
        try
    	{
        	if(StoragePaths.fileExists(path))
        	{
        		AudioPlayer.getInstance().setSingleSource(path);
            	AudioPlayer.getInstance().playNext();		
            	playButton.setImageResource(R.drawable.read2);
        	}
        	else
        	{
        		playButton.setImageResource(R.drawable.read1);
        	}
    	}
        catch(Exception e)
        {
        	
        }        		
	}
	
	/**
	 * The card's getU2(), getU3() and getU4() values fill the word, meaning and bracketed hint
	 * views. The index must be within cards, or get throws.
	 */
	private void showCard(int index)
	{
		wordText.setText(cards.get(index).getU2());
		meaningText.setText(cards.get(index).getU3());
		hintText.setText("["+cards.get(index).getU4()+"]");	
	}
}
