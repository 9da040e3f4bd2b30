/*
 * Shows a sentence and its meaning, plays the sentence's MP3 through the shared AudioPlayer, and
 * gives two practice pads: one records the user's voice and plays it back, the other offers a text
 * box for reciting. onCreate wires the buttons and queues loadTask on the handler 600 ms later.
 * loadTask plays a cached file at once, or downloads it on a worker thread and posts the result
 * back. Recording and playback of the recording share one temp file from StoragePaths, and the
 * recording and playing flags keep them from running together. onStop frees the recorder and
 * player and drops queued handler work.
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

public class OralDialog extends Dialog
{
	private Activity activity;
	/**
	 * Plays only the user's own recording; the lesson audio goes through the AudioPlayer singleton
	 * instead.
	 */
	private MediaPlayer player = null;
	private MediaRecorder recorder = null;
	/**
	 * recording and playing are each set on start and cleared on stop; each practice button
	 * refuses to start while the other flag is set.
	 */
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
	/**
	 * Stays null when no audio was given, and loadTask then does nothing.
	 */
	private String mp3Url = null;

	/**
	 * The handler is bound to the looper of the thread that builds the dialog, so loadTask runs on
	 * that thread; only its download runs in the background.
	 */
	private DialogHandler handler = new DialogHandler(this);
	/**
	 * Plays the cached MP3 of the current book (AppState.bookId) if there is one; otherwise it fetches the URL and hands it to playIfAvailable.
	 * It does nothing when mp3Url is null.
	 */
	Runnable loadTask = new Runnable()
	{
		public void run()
		{
			if (mp3Url != null)
			{
				if (StoragePaths.hasOralFile(mp3Url, AppState.bookId))
				{
					AudioPlayer.getInstance().setSingleSource(StoragePaths.getOralFilePath(mp3Url, AppState.bookId));
					AudioPlayer.getInstance().playNext();
					// The read2 icon marks lesson audio as playing and read1 marks it idle; every
					// handler that changes playback sets one of them.
					playButton.setImageResource(R.drawable.read2);
				}
				else
				{
					meaningView.setText("正在下载MP3文件。。。");
					// The download runs on a worker thread; playing the cached file comes back
					// through the handler.
					new Thread()
					{
						public void run()
						{
							final boolean fetched = NetworkUtils.fetchAudio(activity, mp3Url, AppState.bookId) != null;
							handler.post(new Runnable()
							{
								public void run()
								{
									// A dialog closed during the download plays nothing.
									if (!OralDialog.this.isShowing())
										return;
									if (fetched)
										AudioPlayer.getInstance().playIfAvailable(activity, mp3Url, AppState.bookId);
									meaningView.setText(meaning);
									if (AudioPlayer.getInstance().isPlaying())
										playButton.setImageResource(R.drawable.read2);
									else
										playButton.setImageResource(R.drawable.read1);
								}
							});
						}
					}.start();
				}
			}
		}

	};

	public OralDialog(Activity activity, String sentence, String meaning, String mp3Url)
	{
		super(activity, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.activity = activity;
		this.sentence = sentence;
		this.meaning = meaning;
		this.mp3Url = mp3Url;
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
				// Pressing play while lesson audio plays stops it; otherwise loadTask runs again
				// and either plays the cached file or starts a download.
				if (AudioPlayer.getInstance().isPlaying())
				{
					AudioPlayer.getInstance().reset();
					playButton.setImageResource(R.drawable.read1);
				}
				else
				{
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
				// reset has just run, so the playing check decides the icon shown as the dialog
				// closes.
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
							// If prepare fails, start throws IllegalStateException and the outer
							// catch frees the recorder.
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
						playing = true;
						// While playing, the button shows str_record5 and the start button refuses
						// to record; str_record4 is the idle label.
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

		// The first load waits 600 ms after onCreate; onStop drops it if the dialog closes first.
		handler.postDelayed(loadTask, 600);
	}

	@Override
	protected void onStop()
	{
		try
		{
			// If a recording is still running when the dialog stops, it is stopped and freed here.
			// If stop throws, the catch still frees it.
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
			// A null token removes every pending callback and message, including a queued loadTask
			// and a download result not yet run.
			handler.removeCallbacksAndMessages(null);
		}
		catch (Exception e)
		{
		}

		super.onStop();
	}

	/**
	 * The handler is static and holds the dialog weakly, so queued messages do not keep the dialog
	 * alive. It handles no message codes.
	 */
	private static class DialogHandler extends Handler
	{
		WeakReference<OralDialog> ref = null;

		DialogHandler(OralDialog dialog)
		{
			ref = new WeakReference<OralDialog>(dialog);
		}

		/**
		 * Every message is read and dropped; the dialog's work reaches this handler only as posted
		 * Runnables.
		 */
		public void handleMessage(Message msg)
		{
			try
			{
				OralDialog dialog = ref.get();
				if (dialog == null)
					return;

				switch (msg.what)
				{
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
