/*
 * Shows a sentence with its meaning and plays one stretch of the lesson MP3 in a loop. loadTask
 * loads the cached or downloaded file into AudioPlayer and sends message 100. On each 100,
 * PlaybackHandler seeks to startPos and sends the next 100 after the segment's length, so the
 * segment repeats until message 100 is removed by the play button, the close button or onStop. The
 * voice-recording and recite pads work as in the oral practice dialog, sharing one temp file, and
 * the recording and playing flags keep the recorder and player apart.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;

import com.evdario.util.AppState;
import com.evdario.util.AudioPlayer;
import com.evdario.util.NetworkUtils;
import com.evdario.util.StoragePaths;

import me.misavex.library.newconceptuu.R;

public class SegmentPlayDialog extends Dialog
{
	private Activity activity;
	/**
	 * Plays only the user's own recording; the lesson segment goes through the AudioPlayer
	 * singleton.
	 */
	private MediaPlayer player = null;
	private MediaRecorder recorder = null;
	private boolean recording = false;
	private boolean playing = false;

	private TextView sentenceView;
	private TextView meaningView;
	private ImageButton playButton;

	private LinearLayout recordPad;
	private LinearLayout editPad;
	private TextView recordHint;
	private EditText editText;

	private String sentence = "";
	private String meaning = "";
	private String mp3Url = null;
	/**
	 * Bounds of the repeated segment. Their difference is used as a delay in milliseconds, and a
	 * negative endPos is replaced by the track's duration on the first repeat.
	 */
	private int startPos = 0;
	private int endPos = 0;

	/**
	 * The handler holds the dialog only weakly and runs the repeat loop on message 100.
	 */
	private PlaybackHandler handler = new PlaybackHandler(this);
	Runnable loadTask = new Runnable()
	{
		public void run()
		{
			if (mp3Url != null)
			{
				if (StoragePaths.hasOralFile(mp3Url, AppState.bookId))
				{
					// prepareSource only loads the file; the first message 100 below seeks to
					// startPos and starts playback.
					AudioPlayer.getInstance().prepareSource(StoragePaths.getOralFilePath(mp3Url, AppState.bookId));
					playButton.setImageResource(R.drawable.read2);
					handler.sendEmptyMessage(100);
				}
				else
				{
					meaningView.setText("正在获取MP3文件。。。");
					// The download runs on a worker thread and its result comes back through the
					// handler. fetchAudio returns null on failure. The retry notice then stays
					// shown and no loop starts.
					new Thread()
					{
						public void run()
						{
							final String path = NetworkUtils.fetchAudio(activity, mp3Url, AppState.bookId);
							handler.post(new Runnable()
							{
								public void run()
								{
									// A dialog closed during the download plays nothing.
									if (!SegmentPlayDialog.this.isShowing())
										return;
									if (path == null)
									{
										meaningView.setText("无法获取MP3文件，请重试。");
									}
									else
									{
										// Any pending 100 is removed before a new one is sent, so
										// a finished download never adds a second loop beside one
										// already running.
										AudioPlayer.getInstance().prepareSource(path);
										meaningView.setText(meaning);
										playButton.setImageResource(R.drawable.read2);
										handler.removeMessages(100);
										handler.sendEmptyMessage(100);
									}
								}
							});
						}
					}.start();
				}
			}
		}

	};

	public SegmentPlayDialog(Activity activity, String sentence, String meaning, String mp3Url, int startPos, int endPos)
	{
		super(activity, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.activity = activity;
		this.sentence = sentence;
		this.meaning = meaning;
		this.mp3Url = mp3Url;
		this.startPos = startPos;
		this.endPos = endPos;
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		setContentView(R.layout.oral_prac);

		sentenceView = (TextView)findViewById(R.id.oralSentenceTV);
		sentenceView.setText(sentence);
		meaningView = (TextView)findViewById(R.id.oralMeaningTV);
		meaningView.setText(meaning);

		playButton = (ImageButton)findViewById(R.id.oralIBtn);
		playButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Pressing play while the segment plays stops it and removes message 100, so the
				// loop does not seek and start again; otherwise loadTask reloads and restarts.
				if (AudioPlayer.getInstance().isPlaying())
				{
					AudioPlayer.getInstance().reset();
					playButton.setImageResource(R.drawable.read1);
					try
					{
						handler.removeMessages(100);
					}
					catch (Exception e)
					{
					}
				}
				else
				{
					// A delayed first load still queued is dropped, so only one repeat loop runs.
					handler.removeCallbacks(loadTask);
					handler.post(loadTask);
				}
			}
		});

		((Button)findViewById(R.id.oralCloseBtn)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (AudioPlayer.getInstance().isPlaying())
				{
					AudioPlayer.getInstance().reset();
				}
				try
				{
					// Removing message 100 keeps a pending repeat from restarting playback after
					// the dialog closes.
					handler.removeMessages(100);
				}
				catch (Exception e)
				{
				}
				if (AudioPlayer.getInstance().isPlaying())
					playButton.setImageResource(R.drawable.read2);
				else
					playButton.setImageResource(R.drawable.read1);
				dismiss();
			}
		});

		{
			recordPad = (LinearLayout)findViewById(R.id.oralRPad);
			editPad = (LinearLayout)findViewById(R.id.oralCPad);
			recordHint = (TextView)findViewById(R.id.oralRTextView);
			editText = (EditText)findViewById(R.id.oralCEditText);

			((Button)findViewById(R.id.oralRecordBtn)).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// The record pad and the recite pad are shown one at a time: each button makes
					// its own pad visible and hides the other.
					recordHint.setText(R.string.msg_oralohint);
					recordPad.setVisibility(View.VISIBLE);
					editPad.setVisibility(View.GONE);
				}
			});

			((Button)findViewById(R.id.oralReciteBtn)).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					editText.setText(R.string.msg_oralihint);
					recordPad.setVisibility(View.GONE);
					editPad.setVisibility(View.VISIBLE);
				}
			});

			final Button recordStartButton = ((Button)findViewById(R.id.oralRStartBtn));
			recordStartButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (playing)
					{
						recordHint.setText("请先停止播放再开始录音。");
						return;
					}

					if (!recording)
					{
						recording = true;
						recordStartButton.setText(R.string.str_record3);
						recordHint.setText("正在录音...");
						// The previous take is deleted before each new recording starts.
						StoragePaths.deleteRecordTemp();

						try
						{
							recorder = new MediaRecorder();
							recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
							// The recording is written as 3GPP with the AMR narrowband encoder to
							// the shared temp path that playback reads.
							recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
							recorder.setOutputFile(StoragePaths.getRecordTempPath());
							recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
							try
							{
								recorder.prepare();
							}
							catch (IOException e)
							{
							}
							recorder.start();
						}
						catch (Exception e)
						{
							// Nothing records when prepare or start fails: the recorder is freed and
							// the button offers recording again.
							recorder.release();
							recorder = null;
							recording = false;
							recordStartButton.setText(R.string.str_record2);
							recordHint.setText("无法录音，请重试。");
						}
					}
					else
					{
						// The flag and labels return to idle before stop is called, so the
						// interface is back in its idle state even when stop throws.
						recording = false;
						recordStartButton.setText(R.string.str_record2);
						recordHint.setText("已经停止录音。");

						try
						{
							recorder.stop();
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

			final Button recordPlayButton = ((Button)findViewById(R.id.oralRPlayBtn));
			recordPlayButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (recording)
					{
						recordHint.setText("请先停止录音再开始播放。");
						return;
					}

					if (!playing)
					{
						// While playing, the button shows str_record5 and the start button refuses
						// to record; str_record4 is the idle label.
						playing = true;
						recordPlayButton.setText(R.string.str_record5);
						recordHint.setText("正在播放录音...");

						try
						{
							player = new MediaPlayer();
							try
							{
								player.setDataSource(StoragePaths.getRecordTempPath());
								player.prepare();
								player.start();
							}
							catch (IOException e)
							{
							}

							// The player releases itself on completion and clears the flag, so the
							// next press starts a new player rather than taking the stop branch.
							player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
							{
								public void onCompletion(MediaPlayer mp)
								{
									mp.release();
									player = null;
									playing = false;
									recordPlayButton.setText(R.string.str_record4);
									recordHint.setText("播放录音结束。");
								}
							});
						}
						catch (Exception e)
						{
						}
					}
					else
					{
						// Stopping early releases the player without calling stop; release frees
						// it and ends playback.
						playing = false;
						recordPlayButton.setText(R.string.str_record4);
						recordHint.setText("已经停止播放录音。");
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

			((Button)findViewById(R.id.oralCClearBtn)).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Empties the recite box and puts the cursor back in it.
					editText.setText("");
					editText.requestFocus();
				}

			});
		}

		// The first load waits 500 ms after onCreate; the play button and onStop both drop it if
		// it is still queued.
		handler.postDelayed(loadTask, 500);
	}

	@Override
	protected void onStop()
	{
		// Back or cancel dismisses without the close button, so the segment is stopped here too.
		if (AudioPlayer.getInstance().isPlaying())
		{
			AudioPlayer.getInstance().reset();
		}
		try
		{
			if (recorder != null)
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
			if (player != null)
			{
				player.release();
				player = null;
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			// A null token removes every pending callback and message, including message 100, so
			// the repeat loop ends with the dialog.
			handler.removeCallbacksAndMessages(null);
		}
		catch (Exception e)
		{
		}

		super.onStop();
	}

	private static class PlaybackHandler extends Handler
	{
		WeakReference<SegmentPlayDialog> ref = null;

		PlaybackHandler(SegmentPlayDialog dialog)
		{
			ref = new WeakReference<SegmentPlayDialog>(dialog);
		}

		public void handleMessage(Message msg)
		{
			try
			{
				// After the dialog has been collected, messages are ignored.
				SegmentPlayDialog dialog = ref.get();
				if (dialog == null)
					return;

				switch (msg.what)
				{
				case 100:
				{
					// Replays the segment from startPos and schedules the next repeat at its end
					if (dialog.endPos < 0)
						dialog.endPos = AudioPlayer.getInstance().getDuration();

					// Example: startPos 2000 and endPos 5000 seek to 2000 and send the next 100
					// after 3000, which repeats the segment. With endPos -1 and a duration of
					// 60000, endPos becomes 60000 and stays that way for later rounds. A negative
					// startPos or an endPos not above startPos plays nothing and sends no further
					// 100, so the loop ends.
					if (dialog.startPos >= 0 && dialog.endPos > dialog.startPos)
					{
						AudioPlayer.getInstance().resumeAt(dialog.startPos);
						dialog.handler.sendEmptyMessageDelayed(100, dialog.endPos - dialog.startPos);
					}
					// An exception from AudioPlayer lands in the empty catch below; if it is
					// thrown before the send, no next 100 is queued and the loop stops.
					break;
				}
				default:
					break;
				}
			}
			catch (Exception e)
			{
			}
		}
	}
}
