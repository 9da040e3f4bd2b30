/*
 * A full-screen dialog that plays a lesson's audio through the shared AudioPlayer singleton, lists
 * the lesson's sections, and keeps the highlighted row in step with playback. The constructor sets
 * the audio source, and onCreate wires the buttons and starts playback. It then posts
 * startProgressTask, which hands off to updateProgressTask; every 300 ms that task moves the seek
 * bar and calls syncHighlight, which maps the position to a row through
 * StringUtils.sectionStartTimes. The field mode picks the play, record or recite pad, and in
 * record and recite modes playback pauses when it crosses into a new section. The user's own
 * recording uses a private MediaRecorder and MediaPlayer on one temp path, guarded by the
 * recording and playing flags, and onStop frees both and cancels every posted task.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import com.evdario.util.AppState;
import com.evdario.util.AudioPlayer;
import com.evdario.util.StoragePaths;
import com.evdario.util.WordRepository;
import me.misavex.library.newconceptuu.R;
import com.evdario.util.StringUtils;

public class LessonPlayerDialog extends Dialog {

	private Activity activity;
	private long lessonId;
	private ListView lessonList;
	private LessonAdapter adapter;
	private List<Map<String, Object>> lessons;
	private Button selectedReadButton;
	private Button readButton;
	private SeekBar seekBar;
	/**
	 * Row currently highlighted, -1 before the first highlight; highlightRow compares against it
	 * so repeated positions inside one section do not redraw the list.
	 */
	private int selectedIndex = -1;

	private LinearLayout playPad;
	private LinearLayout recordPad;
	private LinearLayout recitePad;
	private TextView recordStatusView;
	private EditText reciteEditText;

	/**
	 * 0 is play, 1 is record and 2 is recite, set by the three pad buttons; syncHighlight reads it
	 * to decide whether crossing a section boundary pauses playback.
	 */
	private byte mode = 0;
	private MediaPlayer mediaPlayer = null;
	private MediaRecorder mediaRecorder = null;
	/**
	 * These two flags are toggles for the record and play-recording buttons, and each button
	 * refuses to act while the other flag is set.
	 */
	private boolean recording = false;
	private boolean playing = false;

	/**
	 * Created with the no-argument Handler constructor, so it binds to the looper of the thread
	 * building the dialog, and the progress tasks posted to it run there.
	 */
	private PlayerHandler handler = new PlayerHandler(this);

	@SuppressWarnings("deprecation")
	public LessonPlayerDialog(Activity activity, String audioUrl) {
		// The dialog style is picked by API level, with levels above 6 getting dialog1.
		super(activity, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);

		this.activity = activity;
		if (AppState.fullScreen) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		this.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		if (AppState.chapters != null && AppState.chapters.size() >= 1) {
			// Math.abs maps a negative pageIndex to its positive row. If no courses are loaded,
			// lessonId stays 0 and no audio source is set.
			this.lessonId = AppState.chapters.get(Math.abs(AppState.pageIndex)).getId();
			try {
				// Any exception while setting the source is swallowed, so the dialog still opens.
				AudioPlayer.getInstance().setSingleSource(audioUrl);
			} catch (Exception e) {

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A window feature must be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (AppState.fullScreen) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		this.setContentView(R.layout.lesson);

		readButton = (Button) this.findViewById(R.id.lessonReadBtn);
		readButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				mode = 0;
				playPad.setVisibility(View.VISIBLE);
				recordPad.setVisibility(View.GONE);
				recitePad.setVisibility(View.GONE);

				// The button toggles playback, and its text names the next action. Resuming also
				// refreshes the seek bar maximum and restarts the progress loop.
				if (AudioPlayer.getInstance().isPlaying()) {
					AudioPlayer.getInstance().pause();
					readButton.setText(R.string.str_readit);
				} else {
					AudioPlayer.getInstance().resume();
					seekBar.setMax(AudioPlayer.getInstance().getDuration());
					handler.post(startProgressTask);
					readButton.setText(R.string.str_pause);
				}
			}
		});

		Button hideButton = (Button) this.findViewById(R.id.lessonHideBtn);
		hideButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismisses without pausing the shared player, so audio keeps playing after the
				// dialog closes.
				mode = 0;
				if (AudioPlayer.getInstance().isPlaying()) {
					readButton.setText(R.string.str_readit);
				} else {
					readButton.setText(R.string.str_pause);
				}

				LessonPlayerDialog.this.dismiss();
			}
		});

		Button closeButton = (Button) this.findViewById(R.id.lessonCloseBtn);
		closeButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The shared player is reset only when it is currently playing, and the dialog is
				// then dismissed.
				if (AudioPlayer.getInstance().isPlaying()) {
					AudioPlayer.getInstance().reset();
				}

				mode = 0;
				if (AudioPlayer.getInstance().isPlaying()) {
					readButton.setText(R.string.str_readit);
				} else {
					readButton.setText(R.string.str_pause);
				}

				LessonPlayerDialog.this.dismiss();
			}
		});

		seekBar = (SeekBar) this.findViewById(R.id.lessonSeeker);
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The seek is applied only when the thumb is released. The highlight follows the
				// chosen position at once instead of waiting for the next 300 ms tick.
				AudioPlayer.getInstance().seekTo(seekBar.getProgress());
				syncHighlight(seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		});

		playPad = (LinearLayout) this.findViewById(R.id.lessonMPad);
		recordPad = (LinearLayout) this.findViewById(R.id.lessonRPad);
		recitePad = (LinearLayout) this.findViewById(R.id.lessonCPad);
		recordStatusView = (TextView) this.findViewById(R.id.lessonRTextView);
		reciteEditText = (EditText) this.findViewById(R.id.lessonCEditText);

		Button recordButton = (Button) this.findViewById(R.id.lessonRecordBtn);
		recordButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Record mode shows only the record pad. syncHighlight then pauses playback at
				// each section boundary.
				mode = 1;

				readButton.setText(R.string.str_readit);
				recordStatusView.setText(R.string.msg_recordhint);

				playPad.setVisibility(View.GONE);
				recordPad.setVisibility(View.VISIBLE);
				recitePad.setVisibility(View.GONE);
			}
		});

		Button reciteButton = (Button) this.findViewById(R.id.lessonReciteBtn);
		reciteButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				mode = 2;

				readButton.setText(R.string.str_readit);
				reciteEditText.setText(R.string.msg_recitehint);

				playPad.setVisibility(View.GONE);
				recordPad.setVisibility(View.GONE);
				recitePad.setVisibility(View.VISIBLE);
			}
		});

		final Button startRecordButton = (Button) this.findViewById(R.id.lessonRStartBtn);
		startRecordButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Recording is refused while the user's recording is playing back.
				if (playing) {
					recordStatusView.setText("\u8bf7\u5148\u505c\u6b62\u64ad\u653e\u518d\u5f00\u59cb\u5f55\u97f3\u3002");
				} else {
					recording = !recording;
					if (recording) {
						startRecordButton.setText(R.string.str_record3);
						recordStatusView.setText("\u6b63\u5728\u5f55\u97f3...");
						// The temp file is deleted first, so each recording replaces the last one
						// at the same path.
						StoragePaths.deleteRecordTemp();
						try {
							mediaRecorder = new MediaRecorder();
							mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
							// MediaRecorder needs this order: source, then output format, then
							// output file and encoder, then prepare, then start.
							mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
							mediaRecorder.setOutputFile(StoragePaths.getRecordTempPath());
							mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
							// An IOException from prepare is swallowed. start on an unprepared
							// recorder then throws IllegalStateException, which reaches the outer
							// catch.
							try {
								mediaRecorder.prepare();
							} catch (IOException e) {

							}
							mediaRecorder.start();
						} catch (Exception e) {
							// Nothing records when prepare or start fails: the recorder is freed and the
							// button offers recording again.
							mediaRecorder.release();
							mediaRecorder = null;
							recording = false;
							startRecordButton.setText(R.string.str_record2);
							recordStatusView.setText("\u65e0\u6cd5\u5f55\u97f3\uff0c\u8bf7\u91cd\u8bd5\u3002");
						}
					} else {
						startRecordButton.setText(R.string.str_record2);
						recordStatusView.setText("\u5df2\u7ecf\u505c\u6b62\u5f55\u97f3\u3002");
						try {
							mediaRecorder.stop();
							mediaRecorder.release();
							mediaRecorder = null;
						} catch (Exception e) {
							// stop throws when nothing was recorded; the recorder is freed all the same.
							mediaRecorder.release();
							mediaRecorder = null;
						}
					}
				}
			}
		});

		final Button playRecordButton = (Button) this.findViewById(R.id.lessonRPlayBtn);
		playRecordButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Playback of the recording is refused while recording is in progress.
				if (recording) {
					recordStatusView.setText("\u8bf7\u5148\u505c\u6b62\u5f55\u97f3\u518d\u5f00\u59cb\u64ad\u653e\u3002");
				} else {
					playing = !playing;
					if (playing) {
						playRecordButton.setText(R.string.str_record5);
						recordStatusView.setText("\u6b63\u5728\u64ad\u653e\u5f55\u97f3...");
						try {
							mediaPlayer = new MediaPlayer();
							try {
								mediaPlayer.setDataSource(StoragePaths.getRecordTempPath());
								mediaPlayer.prepare();
								mediaPlayer.start();
							} catch (IOException e) {

							}
							mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mp) {
									// Resets the toggle so the next click starts playback again
									// instead of running the stop branch; the finished player is freed.
									mp.release();
									mediaPlayer = null;
									playing = false;
									playRecordButton.setText(R.string.str_record4);
									recordStatusView.setText("\u64ad\u653e\u5f55\u97f3\u7ed3\u675f\u3002");
								}
							});
						} catch (Exception e) {

						}

					} else {
						playRecordButton.setText(R.string.str_record4);
						recordStatusView.setText("\u5df2\u7ecf\u505c\u6b62\u64ad\u653e\u5f55\u97f3\u3002");
						try {

							// release ends playback without a separate stop call, and the null
							// lets onStop skip an already freed player.
							mediaPlayer.release();
							mediaPlayer = null;
						} catch (Exception e) {

						}
					}

				}
			}
		});

		Button clearButton = (Button) this.findViewById(R.id.lessonCClearBtn);
		clearButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				reciteEditText.setText("");
				// Empties the recite box and moves focus to it for new typing.
				reciteEditText.requestFocus();
			}
		});

		lessonList = (ListView) this.findViewById(R.id.lessonListView);
		// A zero cache color hint makes the list's scrolling cache transparent, so the custom
		// background shows while the list scrolls.
		lessonList.setCacheColorHint(0);
		setupList();

		// Playback starts as soon as the dialog is built, and the button therefore shows the pause
		// label.
		AudioPlayer.getInstance().playNext();
		seekBar.setMax(AudioPlayer.getInstance().getDuration());
		handler.post(startProgressTask);
		readButton.setText(R.string.str_pause);
	}

	@Override
	protected void onStop() {

		try {
			if (mediaRecorder != null) {
				// stop throws if the recorder never started, so the catch still releases it.
				mediaRecorder.stop();
				mediaRecorder.release();
				mediaRecorder = null;
			}
		} catch (Exception e) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
		try {
			// Frees the player of the recording, playing or finished.
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e) {

		}
		try {
			// Clears every pending post, which ends the updateProgressTask loop that otherwise
			// reposts itself forever.
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {

		}
		super.onStop();
	}

	private void setupList() {
		loadLessons();

		lessonList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				playLesson(position);
			}
		});
	}

	private void loadLessons() {
		// Each row map is read by the adapter under the keys lindex, title and info. On null, an
		// error is shown and adapter stays null, and highlightRow's catch absorbs the resulting
		// exception.
		lessons = WordRepository.loadSections(activity, lessonId);
		if (lessons == null) {
			AppState.showMessage(activity, R.string.msg_hint, R.string.msg_classerror);
		} else {
			adapter = new LessonAdapter(activity);
			lessonList.setAdapter(adapter);
		}
	}

	/**
	 * Caches a row's child views on the row itself, so a recycled row skips the findViewById
	 * lookups.
	 */
	private final class RowHolder {
		public TextView indexView;
		public TextView titleView;
		public TextView infoView;
		public Button readButton;
	}

	private class LessonAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		/**
		 * Position drawn with the highlighted read button, or -1 for none.
		 */
		private int highlightedRow = -1;

		public LessonAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		public void setHighlightedRow(int row) {
			highlightedRow = row;
			// Rebinds the visible rows, so getView moves the highlight drawable to the new row.
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return lessons.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read from lessons by position directly, so neither an item nor an id is
			// needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowHolder rowHolder = null;

			// A new row is inflated only when no recycled view is offered. Otherwise the holder
			// stored in its tag is reused.
			if (convertView == null) {
				rowHolder = new RowHolder();
				convertView = this.inflater.inflate(R.layout.row_lesson, null);
				rowHolder.indexView = (TextView) convertView.findViewById(R.id.lindex);
				rowHolder.titleView = (TextView) convertView.findViewById(R.id.title);
				rowHolder.infoView = (TextView) convertView.findViewById(R.id.info);
				rowHolder.readButton = (Button) convertView.findViewById(R.id.lreadBtn);
				convertView.setTag(rowHolder);
			} else {
				rowHolder = (RowHolder) convertView.getTag();
			}

			rowHolder.indexView.setText((String) lessons.get(position).get("lindex"));
			rowHolder.titleView.setText((String) lessons.get(position).get("title"));
			rowHolder.infoView.setText((String) lessons.get(position).get("info"));

			// Because views are recycled, every bind sets the drawable explicitly. The highlighted
			// row first clears the button that held the highlight before, and every other row is
			// reset to read1 so stale highlights do not linger.
			if (highlightedRow == position) {
				if (selectedReadButton != null) {
					selectedReadButton.setBackgroundResource(R.drawable.read1);
				}
				Button button = rowHolder.readButton;
				button.setBackgroundResource(R.drawable.read2);
				selectedReadButton = button;
			} else {
				rowHolder.readButton.setBackgroundResource(R.drawable.read1);
			}

			// The listener is set again on each bind because a recycled button may now stand for a
			// different position. A click marks the button and plays that row.
			rowHolder.readButton.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (selectedReadButton != null) {
						selectedReadButton.setBackgroundResource(R.drawable.read1);
					}
					Button button = (Button) v;
					button.setBackgroundResource(R.drawable.read2);
					selectedReadButton = button;

					playLesson(position);
				}
			});

			return convertView;
		}
	}

	private static class PlayerHandler extends Handler {
		/**
		 * A weak reference lets the dialog be collected even while posts to this handler are still
		 * queued.
		 */
		WeakReference<LessonPlayerDialog> dialogRef = null;

		PlayerHandler(LessonPlayerDialog dialog) {
			this.dialogRef = new WeakReference<LessonPlayerDialog>(dialog);
		}

		@Override
		public void handleMessage(Message message) {
			try {
				LessonPlayerDialog dialog = dialogRef.get();
				if (dialog != null) {
					int code = message.what;
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Only while audio is playing does this refresh the seek bar maximum and start the update
	 * loop.
	 */
	Runnable startProgressTask = new Runnable() {

		@Override
		public void run() {
			if (AudioPlayer.getInstance().isPlaying()) {
				seekBar.setMax(AudioPlayer.getInstance().getDuration());
				handler.post(updateProgressTask);
			}
		}
	};

	/**
	 * Reposts itself every 300 ms whether or not audio is playing. Only while playing does it move
	 * the seek bar and call syncHighlight, so the loop idles through pauses and picks up again on
	 * resume.
	 */
	Runnable updateProgressTask = new Runnable() {

		@Override
		public void run() {
			if (AudioPlayer.getInstance().isPlaying()) {
				seekBar.setProgress(AudioPlayer.getInstance().getPosition());
				syncHighlight(AudioPlayer.getInstance().getPosition());
			}
			handler.postDelayed(updateProgressTask, 300);
		}
	};

	/**
	 * Acts only when the row changes, and scrolls only when the row is off screen. For example,
	 * with rows 3 to 8 visible, index 10 calls setSelection(10), while index 5 just redraws.
	 * Exceptions, such as those from a null adapter, are swallowed.
	 */
	private void highlightRow(int index) {
		try {
			if (index != selectedIndex) {
				selectedIndex = index;

				adapter.setHighlightedRow(selectedIndex);
				if (lessonList.getFirstVisiblePosition() > selectedIndex
						|| lessonList.getLastVisiblePosition() < selectedIndex)
					lessonList.setSelection(selectedIndex);
			}
		} catch (Exception e) {

		}
	}

	private void syncHighlight(long position) {
		int i = 0;

		for (i = 0; i < StringUtils.sectionStartTimes.length; ++i) {
			// Finds the first line starting after the position, then steps back one. With
			// start times {0, 4000, 9000}, position 5000 stops at index 2 and gives row 1. A
			// position exactly equal to a start time maps to that row, a position past
			// every start gives the last row, and an empty array gives -1, clamped to 0.
			if (StringUtils.sectionStartTimes[i] > position) { // find index
				break;
			}
		}
		i--;
		if (i < 0)
			i = 0;

		// In record or recite mode, reaching a new section while playing pauses the audio and
		// returns before moving the highlight. The user thus hears one section at a time, and the
		// row stays on the section just finished.
		if (mode == 1 && i != selectedIndex) {
			if (AudioPlayer.getInstance().isPlaying()) {
				AudioPlayer.getInstance().pause();
				readButton.setText(R.string.str_readit);
				return;
			}
		} else if (mode == 2 && i != selectedIndex) {
			if (AudioPlayer.getInstance().isPlaying()) {
				AudioPlayer.getInstance().pause();
				readButton.setText(R.string.str_readit);
				return;
			}
		}

		highlightRow(i);
	}

	private void playLesson(int position) {
		try {
			// The row is highlighted before seeking to its start time. On the next tick
			// syncHighlight then sees the same index and does not pause playback in record or
			// recite mode.
			highlightRow(position);
			// The row position indexes both the lessons list and sectionStartTimes, so the two must
			// stay aligned. An out-of-range row is swallowed by the catch.
			AudioPlayer.getInstance().seekTo((int) StringUtils.sectionStartTimes[position]);
			// Resumes from the section start, restarts the progress loop and sets the button to
			// show pause.
			AudioPlayer.getInstance().resume();
			handler.post(startProgressTask);
			readButton.setText(R.string.str_pause);
		} catch (Exception e) {

		}
	}

}
