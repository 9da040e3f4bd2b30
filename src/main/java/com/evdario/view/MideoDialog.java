/*
 * Plays a book's listening material inside a full-width dialog, stepping through an ordered list
 * of sentence entries, each of which may carry an audio or video clip, a translation, and a
 * picture, scene video or web page. The constructor decodes a packed decimal flags value into mode
 * fields. onCreate builds the views and calls next(), and next() and prev() move the shared index
 * and hand over to playCurrent(), which shows the text, seeks the shared audio or video player to
 * the entry's offset and swaps the scene view. Timing runs on delayed messages to a
 * weak-referenced handler: one advances to the following entry in auto mode, two pause audio or
 * video at a sentence's end in manual mode, and one hides the word action pad. Reaching the end
 * opens a prompt that can replay from the start, play back a speech recording taken over the whole
 * session, or release every player and dismiss.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.evdario.bean.D1;
import com.evdario.bean.JsAgent;
import com.evdario.module.PageTextView;
import com.evdario.util.AdManager;
import com.evdario.util.AppState;
import com.evdario.util.ArchiveLoader;
import com.evdario.util.DisplayUtil;
import com.evdario.util.NetworkUtils;
import com.evdario.util.StoragePaths;
import com.evdario.util.WallpaperUtils;
import com.evdario.util.WebPageLoader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.misavex.library.newconceptuu.R;
import com.evdario.util.StringUtils;

/**
 * 对话框中直接播放音视频数据文件
 */
public class MideoDialog extends Dialog {

    /**
     * Packed as decimal digits, one setting per digit. parseFlags() reads them once in the
     * constructor, and playCurrent() reads the millions digit again as its practice pause length.
     */
    private int flags;    //设置相关参数，如是否复读、录音等。
    /**
     * Entries are read only through the shared index field; onStop sets this reference to null
     * before release() runs.
     */
    private ArrayList<D1> chapters;    //视听过程中所需的由若干章节构成的音视视听辅助数据文件
    private Activity activity;    //当前显示对话框的UI父视图
    private LinearLayout videoLayout;    //放置用于视频播放的VideoView，方便在视频的切频过程中替换
    private LinearLayout enLayout;    //放置用于显示英文语句或文本的TextView，方便在内容切换过程中替换
    /**
     * Positioned by margins in the sentence view's touch listener, and hidden again by handler
     * message 1 or by any of its three buttons.
     */
    private LinearLayout clickPad;    //当在enLayout中单指点击单词时，在点击的位置周围显示点击面板
    private LinearLayout mediaLayout;    //放置用于显示图片、场景视频和嵌入式网页等非主要内容的控件，方便在图片、场景切换的过程中替换
    private TextView translationView;    //用于显示中文译文或语句注释的TextView
    private TextView hintView;    //用于显示软件用法提示、声音来源反馈的TextView
    private VideoView videoView;    //用于播放音视听文件中的视频，多个章节或单个阶段中只需实例化一次，切换播放过程中视频地址
    private VideoView sceneVideoView;    //用于播放单个章节中的环境视频，有时可能基于音视听文件实例化、有时通过相应的URL地址实例化
    private WebView webView;    //用于显示嵌入式网页
    private ImageView imageView;    //用于显示当前章节中的静态图片
    private ImageButton soundButton;    //点击按钮重新播放当前语句
    private ImageButton screenButton;    //点击按钮，切换横竖屏显示
    private ImageButton prevButton;    //点击按钮，加载上一段内容
    private ImageButton nextButton;    //点击按钮，加载下一段内容，如已到末尾即弹出结束提示
    private ImageButton closeButton;    //点击按钮关闭对话框，退出播放视听内容
    /**
     * Milliseconds before HideTask fires. Message 1 hides the pad only when at least hideDelay
     * minus 200 ms has passed since lastTapTime, so a timer left over from an earlier tap cannot
     * hide a pad shown by a later one.
     */
    private int hideDelay = 8000;    //延迟隐藏点击面板的时间间隔
    /**
     * Set in System.currentTimeMillis() units each time the pad is shown, and compared in the
     * handler's message 1.
     */
    private long lastTapTime = 0;    //上次点击单词的时间
    /**
     * Starts one before the first entry, so the next() call in onCreate and the one in replay()
     * both land on entry 0. next() pulls it back to the last entry when it runs past the end.
     */
    private int index = -1;    //当前显示的语句章节序号
    /**
     * Compared with each entry's getSpeaker(). In record mode, entries whose speaker equals it are
     * the user's own lines: they stay silent and are shown by recordMode instead of readMode.
     */
    private int userRole;    //用于标示当前用户的身份
    private String selectedWord = "";    //当前选择的单词
    private PageTextView textView;    //展示或滚动播放语句的TextView
    /**
     * One player is reused across entries that share a media file. It is rebuilt from the cached
     * mp3 copy when null, and a video entry sets it to null.
     */
    private MediaPlayer audioPlayer = null;    //用于播放音频音乐
    /**
     * Created only in speech record mode by setupViews(); it records for the whole session until
     * showEndDialog() or release() stops it.
     */
    private MediaRecorder recorder = null;    //用于录音
    /**
     * Derived from bookId in the constructor and passed together with it to ArchiveLoader, which
     * pulls media out of the book's archive.
     */
    private String bookName = null;    //音视听文件所在的图书目录名称
    /**
     * Book identifier used for the book name, for archive loading and for the web base URL of
     * kind-3 entries.
     */
    private long bookId;
    private boolean recordEnabled = false;    //是复读为false，是录音为true

    /**
     * When true, the prev and next buttons are hidden and handler message 2 advances entries by
     * timing. Otherwise messages 33 and 35 only pause playback at a sentence end, and the user
     * moves on by hand.
     */
    private boolean autoMode = false;    //自动播放，缺省为手动方式
    /**
     * Takes effect only together with recordEnabled: one microphone recording then runs from
     * setupViews() until the end prompt.
     */
    private boolean speechMode = false;    //演讲录音模式
    private JsAgent jsAgent;    //传给嵌入式网页的JS接口对象
    private int readMode;    //朗读时的语句显示设置：1 显示英文，2 显示中文，3 两者都显示
    /**
     * Used instead of readMode on the user's own lines: 1 shows the English sentence, 2 the
     * translation, 3 both, 0 neither.
     */
    private int recordMode;    //录音模式下，练习时的语句显示设置，数值分别为0，1，2，3
    private int delaySeconds;    //练习环节的延迟时间（秒）
    /**
     * Loaded from the asset font in onCreate, before setupViews() applies it to the sentence view.
     */
    private Typeface typeface;    //因展示的英文语句对视觉效果要求较高，使用指定的字体来显示

    /**
     * 对话框通过图书ID、视听内容章节数据列表、视听模式等参数、出错时显示其错误的UI父视图构造
     *
     * @param activity
     * @param bookId
     * @param chapters
     * @param flags
     */
    public MideoDialog(Activity activity, final long bookId,
                       final ArrayList<D1> chapters, final int flags) {
        // The dialog theme depends on the API level reported by AppState: one style above 6, the
        // other otherwise. Field initializers, including the handler and the ad runnable, have run
        // by the time the body below executes.
        super(activity, (AppState.getApiLevel() > 6 ? R.style.dialog1
                : R.style.dialog0));
        this.activity = activity;
        this.chapters = chapters;
        this.flags = flags;
        this.bookId = bookId;
        // Resolved once here, so every later archive load uses the same book directory name.
        bookName = StoragePaths.getBookNameOrDefault(bookId);
        // Full screen follows the app-wide setting only as it stands at construction time.
        if (AppState.fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Width fills the parent and height wraps the content; onCreate sets the same layout again
        // after its window feature request.
        getWindow().setLayout(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        // Must run before onCreate, because setupViews() hides buttons and decides on recording
        // from the fields set here.
        parseFlags();

    }

    /**
     * 对话框缺省初始化。
     *
     * @param savedInstanceState 保持上次退出的状态
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before any content view is set, or the window
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        // This setup layout is replaced right away when setupViews() sets the player layout.
        setContentView(R.layout.mideo_setup);
        // Refreshes the screen size that the touch listener uses to keep the word pad on screen.
        AppState.updateScreenSize(activity);
        typeface = Typeface.createFromAsset(activity.getAssets(), "segoeui.ttf");
        this.setupViews();
        // With index at -1 this moves to entry 0 and starts playing it; an empty entry list goes
        // straight to the end prompt.
        this.next();
    }

    /**
     * 对话框关闭、退出时进行一些必要的释放或资源回收。
     */
    @Override
    protected void onStop() {
        // Resets the app-wide screen mode, then drops the references to the activity and the entry
        // list before release() frees the players and dismisses.
        AppState.screenMode = 0;
        activity = null;
        chapters = null;
        this.release();
        super.onStop();
    }

    /**
     * 切换当前显示的横屏或是竖屏模式。
     */
    private void toggleOrientation() {

        // Only the two plain orientations are swapped; any other configuration value leaves the
        // requested orientation unchanged, though the screen size is still refreshed afterwards.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        AppState.updateScreenSize(activity);

    }

    /**
     * 由构造中的flags参数提取设置，分别为是否录音模式，是否自动播放，
     * 是否是演讲模式，用户身份，是否显示中文，以及延迟时间等
     */
    private void parseFlags() {
        // Digits from the right: units 2 enables recording, tens 2 enables auto play, hundreds is
        // readMode, thousands is userRole, ten-thousands is recordMode, hundred-thousands 1
        // enables speech mode and millions is the delay in seconds. For example, flags 3121322
        // gives recording on, auto on, readMode 3, userRole 1, recordMode 2, speech mode on and a
        // delay of 3.
        if (flags % 10 == 2) {
            recordEnabled = true;
        } else {
            recordEnabled = false;
        }
        // Any tens digit other than 2, including 0 or 1, leaves the dialog in manual mode.
        if ((flags % 100) / 10 == 2) {
            autoMode = true;
        } else {
            autoMode = false;
        }
        if ((flags % 1000000) / 100000 == 1) {
            speechMode = true;
        } else {
            speechMode = false;
        }
        readMode = (flags % 1000) / 100;
        recordMode = (flags % 100000) / 10000;
        userRole = (flags % 10000) / 1000;
        // The modulo keeps only the lowest seven digits, so any digit above the millions place is
        // ignored.
        delaySeconds = (flags % 10000000) / 1000000;

    }

    /**
     * 释放音视频、语音播放器等，退出对话框
     */
    private void release() {
        // Each resource is freed in its own try block, so a failure on one still lets the others
        // and the dismiss run.
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
        } catch (Exception error) {
            // stop throws when nothing was recorded; the recorder is freed all the same.
            recorder.release();
            recorder = null;
        }
        try {
            if (audioPlayer != null) {
                // The audio player is released outright, so any later use must build a new one;
                // the null checks in playCurrent() and the sound button do that.
                audioPlayer.release();
                audioPlayer = null;
            }
        } catch (Exception error) {
        }
        try {
            if (videoView != null) {
                // Both video views are only paused, and then their references are dropped.
                videoView.pause();
                videoView = null;
            }
        } catch (Exception error) {
        }
        try {
            if (sceneVideoView != null) {
                sceneVideoView.pause();
                sceneVideoView = null;
            }
        } catch (Exception e) {

        }
        try {
            // Dismissing is what ends the session, both from the close button and from the end
            // prompt's quit button.
            this.dismiss();
        } catch (Exception error) {
            AppState.showMessage(activity, R.string.msg_hint, R.string.msg_servererror);
        }
    }

    /**
     * 重新复读或是练习，由结束时的提示框触发或调用
     */
    private void replay() {
        try {
            // next() then shows entry 0, which always reloads its media file because the first
            // entry is never compared with a previous one.
            this.index = -1;
            this.next();
        } catch (Exception error) {
            AppState.showMessage(activity, R.string.msg_hint, R.string.msg_servererror);
        }

    }

    /**
     * 初始化播放界面的控件及其事件，演讲录音模式下开始录音
     */
    private void setupViews() {
        try {
            // Replaces the setup layout from onCreate; every view looked up below comes from this
            // player layout.
            this.setContentView(R.layout.mideo_player);
            videoLayout = (LinearLayout) findViewById(R.id.mideoVideoLL);
            clickPad = (LinearLayout) findViewById(R.id.clickMideoPad);
            // The word pad starts hidden and appears only after a touch picks a word.
            clickPad.setVisibility(View.GONE);
            mediaLayout = (LinearLayout) findViewById(R.id.mideoMediaLL);
            final Button searchBtn = (Button) findViewById(R.id.searchWordMideoBtn);
            searchBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickPad.setVisibility(View.GONE);
                    // The search runs as a task posted to the activity's UI thread after the pad
                    // has been hidden.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            AppState.searchWord(activity, selectedWord);
                        }
                    });
                }
            });
            final Button practiceBtn = (Button) findViewById(R.id.pracWordMideoBtn);
            practiceBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickPad.setVisibility(View.GONE);
                    // Each pad button acts on selectedWord, the word last picked by the touch
                    // listener.
                    AppState.practiceWord(activity, selectedWord);
                }
            });
            final Button oraltestBtn = (Button) findViewById(R.id.oralWordMideoBtn);
            oraltestBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickPad.setVisibility(View.GONE);
                    AppState.oralWord(activity, selectedWord);
                }
            });
            enLayout = (LinearLayout) findViewById(R.id.mideoEnLL);
            // The sentence view is built in code so that it can use the loaded typeface and the
            // app-wide text size.
            enLayout.removeAllViews();
            textView = new PageTextView(activity);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(AppState.textSize);
            textView.setTypeface(typeface);
            enLayout.addView(textView, new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            textView.requestFocus();
            textView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // The pad's own layout params object is edited in place on ACTION_DOWN and
                    // applied on ACTION_UP or ACTION_MOVE, so the pad moves only once a word has
                    // been found.
                    ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) clickPad
                            .getLayoutParams();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // An empty sentence view, as when English is hidden, ignores the touch
                            // and leaves the pad alone.
                            if (textView.getText().toString().trim().length() < 1) {
                                return false;
                            }
                            try {
                                // The pad's left edge starts at the touch x plus the layout's left
                                // edge, and is pulled back so that the 144 dp wide pad ends 20 px
                                // before the screen edge. On a 1080 px screen at 3x density the
                                // pad is 432 px wide, so a touch at x 800 gives 800 + 432 > 1060
                                // and the margin becomes 1080 - 20 - 432 = 628.
                                layout.leftMargin = (int) (event.getX() + enLayout
                                        .getLeft());
                                if (layout.leftMargin
                                        + DisplayUtil.dpToPx(activity, 144.0f) > AppState.screenWidth - 20) {
                                    layout.leftMargin = AppState.screenWidth - 20 - DisplayUtil.dpToPx(activity, 144.0f);
                                }
                                // The pad goes one text line above the touch. If that leaves less
                                // than one text size of room at the top, it goes one text size
                                // below the touch instead. With text size 60, a 150 px pad, a
                                // touch at y 100 and the layout top at 0, the margin would be
                                // -110, so it becomes 160.
                                layout.topMargin = (int) (event.getY()
                                        - clickPad.getHeight()
                                        - textView.getTextSize() + enLayout
                                        .getTop());
                                if (layout.topMargin < textView
                                        .getTextSize()) {
                                    layout.topMargin = (int) (event.getY() + textView
                                            .getTextSize());
                                }
                            } catch (Exception error) {
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_UP:
                            if (textView.getText().toString().trim().length() < 1) {
                                return false;
                            }
                            // The word is looked up in the entry's sentence at the view's
                            // selection start, so it relies on the view showing that same
                            // sentence.
                            selectedWord = AppState.wordAt(chapters.get(index).getSentence(),
                                    textView.getSelectionStart());
                            try {
                                if (selectedWord.equals("")) {
                                    clickPad.setVisibility(View.GONE);
                                } else {
                                    clickPad.setVisibility(View.VISIBLE);
                                    clickPad.setLayoutParams(layout);
                                    clickPad.requestLayout();
                                    clickPad.invalidate();
                                    // Each tap gets a new timer for HideTask; the timestamp
                                    // recorded next lets timers from older taps see that a newer
                                    // tap happened.
                                    Timer timer = new Timer();
                                    lastTapTime = System.currentTimeMillis();
                                    timer.schedule(new HideTask(),
                                            hideDelay);
                                }

                            } catch (Exception err) {
                            }
                            break;
                    }
                    // Returning false leaves the touch to the text view itself, whose selection
                    // handling supplies the selection start read above.
                    return false;
                }
            });
            translationView = (TextView) findViewById(R.id.cnDTV);
            translationView.setText("");
            hintView = (TextView) findViewById(R.id.hintDTV);
            hintView.setText("");
            soundButton = (ImageButton) findViewById(R.id.soundDIB);
            soundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sound button works only in manual mode. While audio plays it pauses
                    // playback; otherwise it replays the current sentence from its offset. This
                    // applies only to .mp3 media and never to the user's own lines in record mode.
                    if (!autoMode) {
                        if (audioPlayer != null && audioPlayer.isPlaying()) {
                            audioPlayer.pause();
                        } else {
                            try {
                                if (!chapters.get(index).getMediaUrl().trim().toLowerCase()
                                        .endsWith(".mp3")) {
                                    return;
                                }
                                if (recordEnabled
                                        && chapters.get(index).getSpeaker() == userRole) {
                                    return;
                                }
                                // When no player exists, one is built on the cached mp3 copy that
                                // playCurrent() extracted for this entry's file, then moved to the
                                // entry's offset in milliseconds.
                                if (audioPlayer == null) {
                                    audioPlayer = new MediaPlayer();
                                    audioPlayer.setDataSource(StoragePaths
                                            .getCacheDir()
                                            + "evdario_cache.mp3");
                                    audioPlayer.prepare();
                                    audioPlayer.start();
                                    audioPlayer.pause();
                                    audioPlayer.seekTo(chapters.get(index)
                                            .getOffset());
                                    audioPlayer.start();
                                } else {
                                    audioPlayer.seekTo(chapters.get(index)
                                            .getOffset());
                                    audioPlayer.start();
                                }
                            } catch (Exception error) {
                            }
                        }
                    }
                }
            });
            screenButton = (ImageButton) findViewById(R.id.screenDIB);
            screenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleOrientation();
                }
            });
            prevButton = (ImageButton) findViewById(R.id.prevDIB);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Going back from the first entry opens the end prompt instead of moving.
                    if (index - 1 > -1) {
                        prev();
                    } else {
                        showEndDialog();
                    }
                }
            });
            // Backward moves are off while auto playing or recording; playCurrent() shows the
            // button again on the last entry, but only outside record mode.
            if (autoMode || recordEnabled) {
                prevButton.setVisibility(View.GONE);
            }
            nextButton = (ImageButton) findViewById(R.id.nextDIB);
            nextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Pending pause messages for the current sentence are dropped first, so they
                    // cannot pause the next sentence's playback.
                    handler.removeMessages(33);
                    handler.removeMessages(35);
                    // On the last entry the button opens the end prompt rather than calling
                    // next().
                    if (index + 1 < chapters.size()) {
                        next();
                    } else {
                        showEndDialog();
                    }
                }
            });
            // In auto mode handler message 2 advances the entries, so the button stays hidden
            // until the last entry.
            if (autoMode) {
                nextButton.setVisibility(View.GONE);
            }
            closeButton = (ImageButton) findViewById(R.id.closeDIB);
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    release();
                }
            });
            // Only speech record mode goes on to the recorder setup below, and the old temp
            // recording is deleted first so the new one starts fresh. Every other mode returns
            // here.
            if (recordEnabled && speechMode) {
                StoragePaths.deleteRecordTemp();
            } else {
                return;
            }
        } catch (Exception error) {
            AppState.showMessage(activity, R.string.msg_hint, R.string.msg_servererror);
            return;
        }
        try {
            // MediaRecorder needs this order: audio source, then output format, then output file
            // and encoder, then prepare() and start().
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setOutputFile(StoragePaths.getRecordTempPath());
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            try {
                // A failed prepare is swallowed here; start() then throws, and the outer catch
                // frees the recorder.
                recorder.prepare();
            } catch (IOException e) {
            }
            recorder.start();
        } catch (Exception error) {
            // Nothing records when prepare or start fails, so the recorder is freed at once.
            recorder.release();
            recorder = null;
        }
    }

    /**
     * 返回前一章节
     */
    private void prev() {
        try {
            // prev() is called only from the prev button while index is above 0, so the step back
            // lands on a valid entry and plays it again.
            index--;
            if (index < 0) {
                Toast.makeText(activity,
                        "", Toast.LENGTH_SHORT).show();
            } else {
                playCurrent();
            }
        } catch (Exception error) {
            AppState.showMessage(activity, R.string.msg_hint, R.string.msg_servererror);
        }
    }

    /**
     * 进入下一章节
     */
    private void next() {
        try {
            index++;
            // Running past the last chapter opens the end dialog and leaves index on the last
            // chapter, which stays shown; replay() resets it.
            if (index >= chapters.size()) {
                index = chapters.size() - 1;
                showEndDialog();
            } else {
                // Each valid step hands the entry to playCurrent(), which in auto mode also
                // schedules the step after it.
                playCurrent();
            }
        } catch (Exception error) {
            AppState.showMessage(activity, R.string.msg_hint, R.string.msg_servererror);
        }
    }

    /**
     * 播放或显示当前阶段和章节的内容，包括必要的提示
     */
    private void playCurrent() {
        try {
            // The same millions digit as delaySeconds, in seconds. It is added as period * 1000 ms
            // to every delay on the user's own lines, which leaves the user time to speak. With
            // period 3 and a 2500 ms gap, the wait is 5500 ms.
            int period = (flags % 10000000) / 1000000;
            D1 chapter = chapters.get(index);
            boolean showEN = false;
            boolean showCN = false;
            // On the user's own lines in record mode, recordMode picks what is shown and the
            // button turns into a microphone. Every other line uses readMode, and its icon tells
            // whether the entry has media.
            if (recordEnabled) {
                if (userRole == chapter.getSpeaker()) {
                    if (recordMode == 1 || recordMode == 3) {
                        showEN = true;
                    }
                    if (recordMode == 2 || recordMode == 3) {
                        showCN = true;
                    }
                    soundButton.setImageResource(R.drawable.microphone);
                    hintView.setText("用户练习。。。");
                } else {
                    if (readMode == 1 || readMode == 3) {
                        showEN = true;
                    }
                    if (readMode == 2 || readMode == 3) {
                        showCN = true;
                    }
                    // An entry whose media URL is null or shorter than 7 characters counts as
                    // having no media: it gets the plain reading icon and no hint.
                    if (chapter.getMediaUrl() == null
                            || chapter.getMediaUrl().length() < 7) {
                        soundButton.setImageResource(R.drawable.read1);
                        hintView.setText("");
                    } else {
                        soundButton.setImageResource(R.drawable.read2);
                        hintView.setText("正在朗读。。。");
                    }
                }
            } else {

                if (readMode == 1 || readMode == 3) {
                    showEN = true;
                }
                if (readMode == 2 || readMode == 3) {
                    showCN = true;
                }
                if (chapter.getMediaUrl() == null
                        || chapter.getMediaUrl().length() < 7) {
                    soundButton.setImageResource(R.drawable.read1);
                    hintView.setText("");
                } else {
                    soundButton.setImageResource(R.drawable.read2);
                    hintView.setText("正在朗读。。。");
                }
            }

            // Hidden text is cleared rather than left over from the previous entry.
            if (showEN) {
                textView.setText(chapter.getSentence());
            } else {
                textView.setText("");
            }
            if (showCN) {
                translationView.setText(chapter.getTranslation());
            } else {
                translationView.setText("");
            }
            // 播放语音或视频
            boolean userTurn = false;
            // userTurn keeps the player paused on the user's line and adds the practice pause to
            // every delay scheduled below.
            if (recordEnabled && chapter.getSpeaker() == userRole) {
                userTurn = true;
            }
            if (chapter.getMediaUrl() != null
                    && chapter.getMediaUrl().trim().length() > 6) { // 包含语音或视频数据

                // The media file is reloaded for the first entry, after an entry whose flag is -1,
                // or when the URL differs from the previous entry's in list order. Otherwise the
                // cached copy and the existing player are reused and only seeked, so consecutive
                // entries sharing one mp3 load it once.
                boolean shouldLoad;
                if (index == 0) {
                    shouldLoad = true;
                } else {
                    if (chapters.get(index - 1).getFlag() == -1) {
                        shouldLoad = true;
                    } else {
                        shouldLoad = !chapters.get(index - 1).getMediaUrl()
                                .trim().equals(chapter.getMediaUrl().trim());
                    }
                }
                try {
                    // The first four characters, the length of the zip= prefix, are dropped, and
                    // the extension of the rest chooses the audio path or the video path. An
                    // extension that is none of mp3, mp4 or 3gp plays nothing and schedules
                    // nothing.
                    String mediaUrl = chapter.getMediaUrl().trim()
                            .substring("zip=".length());
                    if (mediaUrl.toLowerCase().endsWith(".mp3")) {

                        // 首先对音频数据进行加载
                        if (shouldLoad) {
                            // 新的音频文件加载
                            StoragePaths.deleteCacheFile("evdario_cache.mp3");
                            // The clip is extracted from the book archive into one fixed cache
                            // file, deleted first. The sound button and later entries of the same
                            // file read that copy too.
                            File file = ArchiveLoader.loadFile(activity,
                                    bookName, mediaUrl,
                                    StoragePaths.getCacheDir()
                                            + "evdario_cache.mp3", bookId);
                            file.deleteOnExit();
                            try {
                                // A playing player is reset and reused; otherwise a new player
                                // replaces it, including when none exists yet.
                                if (audioPlayer != null && audioPlayer.isPlaying()) {
                                    audioPlayer.reset();
                                } else {
                                    audioPlayer = new MediaPlayer();
                                }
                                if (file != null) {
                                    audioPlayer.setDataSource(file
                                            .getAbsolutePath());
                                    audioPlayer.prepare();
                                    audioPlayer.start();
                                    audioPlayer.pause();
                                    // On the user's line the player is left paused after prepare;
                                    // otherwise it seeks to the entry's offset in milliseconds and
                                    // plays from there.
                                    if (userTurn) {
                                        if (audioPlayer != null) {
                                            audioPlayer.pause();
                                        }
                                    } else {
                                        audioPlayer
                                                .seekTo(chapter.getOffset());
                                        audioPlayer.start();
                                    }
                                }


                            } catch (Exception error) {
                            }

                        } else {
                            // 音频文件数据保持不变
                            if (userTurn) {
                                if (audioPlayer != null) {
                                    audioPlayer.pause();
                                }
                            } else {
                                // A player dropped by a video entry or by release is rebuilt on
                                // the cached mp3 copy before seeking.
                                if (audioPlayer == null) {
                                    audioPlayer = new MediaPlayer();
                                    audioPlayer.setDataSource(StoragePaths
                                            .getCacheDir()
                                            + "evdario_cache.mp3");
                                    audioPlayer.prepare();
                                    audioPlayer.start();
                                    audioPlayer.pause();
                                    audioPlayer
                                            .seekTo(chapter.getOffset());
                                    audioPlayer.start();
                                } else {
                                    audioPlayer.seekTo(chapter.getOffset());
                                    audioPlayer.start();
                                }
                            }
                        }

                        // Scheduling needs a following entry; the gaps below are millisecond
                        // differences between this entry and the next.
                        if (index + 1 < chapters.size()) {

                            //按照时间来切换阶段
                            int timeGap = chapters.get(index + 1).getStartTime() - chapter.getStartTime();
                            // Auto mode posts message 2, which calls next(). It waits for the
                            // start-time gap when that is positive; otherwise, for flag 0, the
                            // offset gap when positive; otherwise the whole clip's duration. Start
                            // times 10000 and 12500 give 2500 ms, or 5500 ms on the user's line
                            // with period 3.
                            if (autoMode) {
                                if (timeGap > 0) {
                                    handler.sendEmptyMessageDelayed(2,
                                            timeGap
                                                    + (userTurn ? period * 1000
                                                    : 0));
                                } else if (chapter.getFlag() == 0) {
                                    int offsetGap = chapters.get(index + 1).getOffset()
                                            - chapter.getOffset();
                                    if (offsetGap > 0) {
                                        handler.sendEmptyMessageDelayed(
                                                2,
                                                offsetGap
                                                        + (userTurn ? period * 1000
                                                        : 0));
                                    } else {
                                        handler.sendEmptyMessageDelayed(
                                                2,
                                                audioPlayer
                                                        .getDuration()
                                                        + (userTurn ? period * 1000
                                                        : 0));
                                    }
                                } else {
                                    handler.sendEmptyMessageDelayed(
                                            2,
                                            audioPlayer.getDuration()
                                                    + (userTurn ? period * 1000
                                                    : 0));
                                }
                            } else if (chapter.getFlag() == 0) {
                                // In manual mode only entries with flag 0 are cut off: message 33
                                // pauses the audio after the offset gap, or after the start-time
                                // gap when the offsets do not increase. Entries with other flags
                                // let the clip play on.
                                int offsetGap = chapters.get(index + 1).getOffset()
                                        - chapter.getOffset();
                                if (offsetGap > 0) {
                                    handler.sendEmptyMessageDelayed(
                                            33,
                                            offsetGap
                                                    + (userTurn ? period * 1000
                                                    : 0));
                                } else if (timeGap > 0) {
                                    handler.sendEmptyMessageDelayed(
                                            33,
                                            timeGap
                                                    + (userTurn ? period * 1000
                                                    : 0));
                                }
                            }
                        } else {
                            // On the last chapter, the hidden buttons are shown again; prev stays
                            // hidden in record mode. When the file ends, next() opens the end
                            // dialog.
                            if (!recordEnabled) {
                                prevButton.setVisibility(View.VISIBLE);
                            }
                            nextButton.setVisibility(View.VISIBLE);
                            // Only the last entry attaches this listener; earlier entries rely on
                            // the handler messages or the buttons to move on.
                            audioPlayer
                                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                        @Override
                                        public void onCompletion(
                                                MediaPlayer mp) {
                                            next();
                                        }
                                    });
                        }
                    } else if ((mediaUrl.toLowerCase().endsWith(".mp4")) || (mediaUrl.toLowerCase().endsWith(".3gp"))) {
                        // Switching to video stops any playing audio and drops the audio player,
                        // so the next mp3 entry builds a new one.
                        if (audioPlayer != null && audioPlayer.isPlaying()) {
                            audioPlayer.reset();
                        }
                        audioPlayer = null;
                        if (shouldLoad) {
                            // 新的视频文件加载
                            File file;
                            // A cache file is picked by extension: mp4 clips go to one name and
                            // everything else to the 3gp name, which the unchanged-file path below
                            // uses to find the same copy again.
                            if (chapter.getMediaUrl().trim().endsWith(".mp4")) {
                                StoragePaths.deleteCacheFile("evdario_cache.mp4");
                                file = ArchiveLoader.loadFile(activity, bookName, mediaUrl,
                                        StoragePaths.getCacheDir()
                                                + "evdario_cache.mp4", bookId);
                            } else {
                                StoragePaths.deleteCacheFile("evdario_cache.3gp");
                                file = ArchiveLoader.loadFile(activity, bookName, mediaUrl,
                                        StoragePaths.getCacheDir()
                                                + "evdario_cache.3gp", bookId);
                            }
                            file.deleteOnExit();
                            try {
                                // A playing video view is paused and reused. Otherwise the video
                                // area is cleared, and a fresh full-width view with media controls
                                // is added.
                                if (videoView != null && videoView.isPlaying()) {
                                    videoView.pause();
                                } else {
                                    videoLayout.removeAllViews();
                                    videoView = new VideoView(activity);
                                    videoView
                                            .setMediaController(new MediaController(activity));
                                    LayoutParams params = new LayoutParams(
                                            LayoutParams.FILL_PARENT,
                                            LayoutParams.WRAP_CONTENT);
                                    videoLayout.addView(videoView, params);
                                }
                                // After the new URI is set, the view is started and paused once,
                                // then either left paused on the user's line or moved to the
                                // entry's offset and played.
                                videoView.setVideoURI(Uri.parse(file
                                        .getAbsolutePath()));
                                videoView.requestFocus();
                                videoView.start();
                                videoView.pause();
                                if (userTurn) {
                                    if (videoView != null) {
                                        videoView.pause();
                                    }
                                } else {
                                    videoView.seekTo(chapter.getOffset());
                                    videoView.start();
                                }
                            } catch (Exception error) {
                            }

                        } else {
                            // 视频文件保持不变
                            if (userTurn) {
                                if (videoView != null) {
                                    videoView.pause();
                                }
                            } else {
                                // A video view dropped by release is rebuilt on the cached copy
                                // whose name matches the URL's extension.
                                if (videoView == null) {
                                    videoLayout.removeAllViews();
                                    videoView = new VideoView(activity);
                                    videoView
                                            .setMediaController(new MediaController(activity));
                                    LayoutParams params = new LayoutParams(
                                            LayoutParams.FILL_PARENT,
                                            LayoutParams.WRAP_CONTENT);
                                    videoLayout.addView(videoView, params);
                                    try {
                                        String path;
                                        if (chapter.getMediaUrl().trim()
                                                .endsWith(".mp4")) {
                                            path = StoragePaths.getCacheDir()
                                                    + "evdario_cache.mp4";
                                        } else {
                                            path = StoragePaths.getCacheDir()
                                                    + "evdario_cache.3gp";
                                        }
                                        videoView.setVideoURI(Uri
                                                .parse(path));
                                        videoView.requestFocus();
                                        videoView.start();
                                        videoView.pause();
                                        videoView
                                                .seekTo(chapter.getOffset());
                                        videoView.start();
                                    } catch (Exception error) {
                                    }
                                } else {
                                    videoView.seekTo(chapter.getOffset());
                                    videoView.start();
                                }
                            }
                        }

                        // Scheduling follows the audio rules above. The video view's duration is
                        // the last fallback in auto mode, and message 35 pauses the video in
                        // manual mode.
                        if (index + 1 < chapters.size()) {
                            // 按照时间来切换内容
                            int timeGap = chapters.get(index + 1).getStartTime() - chapter.getStartTime();
                            if (autoMode) {
                                if (timeGap > 0) {
                                    handler.sendEmptyMessageDelayed(2,
                                            timeGap
                                                    + (userTurn ? period * 1000
                                                    : 0));
                                } else if (chapter.getFlag() == 0) {
                                    int offsetGap = chapters.get(index + 1)
                                            .getOffset()
                                            - chapter.getOffset();
                                    if (offsetGap > 0) {
                                        handler.sendEmptyMessageDelayed(
                                                2,
                                                offsetGap
                                                        + (userTurn ? period * 1000
                                                        : 0));
                                    } else {
                                        handler.sendEmptyMessageDelayed(
                                                2,
                                                videoView.getDuration()
                                                        + (userTurn ? period * 1000
                                                        : 0));
                                    }
                                } else {
                                    handler.sendEmptyMessageDelayed(
                                            2,
                                            videoView.getDuration()
                                                    + (userTurn ? period * 1000
                                                    : 0));
                                }
                            } else if (chapter.getFlag() == 0) {
                                int offsetGap = chapters.get(index + 1)
                                        .getOffset()
                                        - chapter.getOffset();
                                if (offsetGap > 0) {
                                    handler.sendEmptyMessageDelayed(
                                            35,
                                            offsetGap
                                                    + (userTurn ? period * 1000
                                                    : 0));
                                } else if (timeGap > 0) {
                                    handler.sendEmptyMessageDelayed(
                                            35,
                                            timeGap
                                                    + (userTurn ? period * 1000
                                                    : 0));
                                }
                            }

                        } else {
                            if (!recordEnabled) {
                                prevButton.setVisibility(View.VISIBLE);
                            }
                            nextButton.setVisibility(View.VISIBLE);
                            // As with audio, the last entry calls next() when the video ends, and
                            // next() then opens the end prompt.
                            videoView
                                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                        @Override
                                        public void onCompletion(
                                                MediaPlayer mp) {
                                            next();
                                        }
                                    });
                        }

                    }
                } catch (Exception error) {
                }
            } else {
                // Entries without media advance only in auto mode: after the start-time gap, else
                // the offset gap, else a fixed 5000 ms, each plus the practice pause on the user's
                // line.
                if (autoMode) {
                    if (index + 1 < chapters.size()) {
                        if (chapters.get(index + 1).getStartTime()
                                - chapter.getStartTime() > 0) {
                            handler.sendEmptyMessageDelayed(
                                    2,
                                    chapters.get(index + 1).getStartTime()
                                            - chapter.getStartTime()
                                            + (userTurn ? period * 1000
                                            : 0));
                        } else {
                            if (chapters.get(index + 1).getOffset()
                                    - chapter.getOffset() > 0) {
                                handler.sendEmptyMessageDelayed(
                                        2,
                                        chapters.get(index + 1).getOffset()
                                                - chapter.getOffset()
                                                + (userTurn ? period * 1000
                                                : 0));
                            } else {
                                handler.sendEmptyMessageDelayed(
                                        2,
                                        5000
                                                + (userTurn ? period * 1000
                                                : 0));
                            }
                        }
                    } else {
                        // On the last media-less entry the hidden buttons come back, and the user
                        // ends the session with the next button.
                        if (!recordEnabled) {
                            prevButton.setVisibility(View.VISIBLE);
                        }
                        nextButton.setVisibility(View.VISIBLE);
                    }
                }
            }
            // 显示图片或视频类场景或嵌入式网页
            int prevKind = -1;
            // Scene views are kept only when this chapter's kind matches that of the chapter
            // before it in list order and that view is still shown (going back from another kind
            // dropped it). prevKind -1 on the first chapter forces a fresh view, and kinds 0 and 1
            // both count as an image.
            if (index > 0) {
                prevKind = chapters.get(index - 1).getKind();
            }
            if (chapter.getKind() <= 1) { // 显示图片类场景
                // Kinds 0 and 1 share the image view. It is rebuilt when the previous entry was
                // not an image or no image view exists, and rebuilding clears the scene video and
                // the web view.
                if ((prevKind != 1) && (prevKind != 0) || imageView == null) { // 上一次未采用图片显示
                    mediaLayout.removeAllViews();
                    imageView = null;
                    if (sceneVideoView != null && sceneVideoView.isPlaying()) {
                        sceneVideoView.pause();
                    }
                    sceneVideoView = null;
                    webView = null;
                    imageView = new ImageView(activity);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setAdjustViewBounds(true);
                    LayoutParams params = new LayoutParams(
                            LayoutParams.FILL_PARENT,
                            LayoutParams.FILL_PARENT);
                    mediaLayout.addView(imageView, params);
                }
                if (chapter.getImageUrl() != null
                        && chapter.getImageUrl().trim().length() > 6) { // 图片文件已设置
                    Bitmap pic = WallpaperUtils
                            .loadPicture(activity, chapter.getImageUrl());
                    // A picture that fails to load shows the app's default drawable.
                    if (pic == null) {
                        imageView.setImageResource(R.drawable.evdario);
                    } else {
                        // The media area is sized to the screen width with the picture's aspect
                        // ratio: a 1080 px wide screen and an 800 x 600 picture give a height of
                        // 1080 * 600 / 800 = 810.
                        int width = activity.getWindowManager().getDefaultDisplay()
                                .getWidth();
                        LayoutParams params = new LayoutParams(width,
                                width * pic.getHeight() / pic.getWidth());
                        mediaLayout.setLayoutParams(params);
                        imageView.setImageBitmap(pic);
                    }
                } else {
                    // Without an image URL the two banners alternate by entry parity: even entries
                    // show the first, odd entries the second.
                    if (index % 2 == 0) {
                        imageView.setImageResource(R.drawable.woo_banner1);
                    } else {
                        imageView.setImageResource(R.drawable.woo_banner2);
                    }
                }

            } else if (chapter.getKind() == 2) { // 显示视频类场境
                // The scene video view is kept across consecutive kind-2 entries; otherwise the
                // area is cleared and a new view with media controls is added.
                if (prevKind != 2 || sceneVideoView == null) { // 上一次采用图片或网页显示
                    mediaLayout.removeAllViews();
                    imageView = null;
                    if (sceneVideoView != null && sceneVideoView.isPlaying()) {
                        sceneVideoView.pause();
                    }
                    sceneVideoView = null;
                    webView = null;
                    sceneVideoView = new VideoView(activity);
                    sceneVideoView
                            .setMediaController(new MediaController(activity));
                    LayoutParams params = new LayoutParams(
                            LayoutParams.FILL_PARENT,
                            LayoutParams.WRAP_CONTENT);
                    mediaLayout.addView(sceneVideoView, params);
                }
                try {
                    // A zip= URL is extracted from the book archive into a scene cache file kept
                    // apart from the main clip's file. mp4 selects one name and anything else the
                    // 3gp name. Any other URL is handed to the video view as it is.
                    if (chapter.getImageUrl().trim().startsWith("zip=")) {
                        String url = chapter.getImageUrl().trim()
                                .substring("zip=".length());
                        File file;
                        if (chapter.getImageUrl().trim().endsWith(".mp4")) {
                            StoragePaths.deleteCacheFile("evdario_scene.mp4");
                            file = ArchiveLoader.loadFile(activity, bookName, url,
                                    StoragePaths.getCacheDir()
                                            + "evdario_scene.mp4", bookId);
                        } else {
                            StoragePaths.deleteCacheFile("evdario_scene.3gp");
                            file = ArchiveLoader.loadFile(activity, bookName, url,
                                    StoragePaths.getCacheDir()
                                            + "evdario_scene.3gp", bookId);
                        }
                        file.deleteOnExit();
                        sceneVideoView.setVideoURI(Uri.parse(file
                                .getAbsolutePath()));
                    } else {
                        sceneVideoView.setVideoURI(Uri.parse(chapter.getImageUrl()));
                    }
                    sceneVideoView.requestFocus();
                    // The scene video plays at once, independent of the main player and of
                    // userTurn.
                    sceneVideoView.start();
                } catch (Exception error) {
                }
            } else if (chapter.getKind() == 3) { // 显示嵌入式网页
                // The web view is kept for consecutive kind-3 entries. Each newly created one is
                // set up with the JS interface object, and the app notice is shown.
                if (prevKind != 3 || webView == null) { // 上一次采用图像或视频显示
                    mediaLayout.removeAllViews();
                    imageView = null;
                    if (sceneVideoView != null && sceneVideoView.isPlaying()) {
                        sceneVideoView.pause();
                    }
                    sceneVideoView = null;
                    webView = null;
                    webView = new WebView(activity);
                    WebPageLoader.setupWebView(activity, webView, jsAgent);
                    LayoutParams params = new LayoutParams(
                            LayoutParams.FILL_PARENT,
                            LayoutParams.WRAP_CONTENT);
                    mediaLayout.addView(webView, params);
                    AppState.showNotice(activity, AppState.noticeMessage);
                }
                if (chapter.getImageUrl().startsWith("http://")) {
                    webView.loadUrl(chapter.getImageUrl());
                } else {
                    webView.loadUrl(NetworkUtils.getBaseUrl(bookId)
                            + StringUtils.replace(
                            chapter.getImageUrl(), "zip=", ""));
                }
            }
        } catch (Exception error) {
            // A failure that escapes the inner try blocks shows the generic error message; the
            // inner media catches stay silent.
            AppState.showMessage(activity, R.string.msg_hint, R.string.msg_servererror);
        }
    }

    /**
     * 显示视听结束对话框，询问是否重复听视或是退出对话框窗口
     */
    private void showEndDialog() {
        try {
            // In speech record mode the session recording is stopped and released before the
            // prompt, so its temp file is finished before playback. If stop fails, the recorder is
            // still released.
            if (recordEnabled && speechMode) {
                try {
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                } catch (Exception error) {
                    if (recorder != null) {
                        recorder.release();
                        recorder = null;
                    }
                }
            }
            // The prompt differs by mode. Speech recording offers playback, replay and quit; plain
            // recording offers replay and quit; reading offers cancel and quit.
            if (recordEnabled) {
                if (speechMode) {
                    (new AlertDialog.Builder(activity))
                            .setIcon(R.drawable.microphone)
                            .setTitle(R.string.mideo_dialog_title)
                            .setMessage(R.string.mideo_dialog_msg)
                            .setNeutralButton(R.string.mideo_dialog_playrec,
                                    new OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Playback of the recording leaves the player dialog
                                            // open, still showing its last entry.
                                            playRecording();
                                        }

                                    })
                            .setNegativeButton(R.string.mideo_dialog_again,
                                    new OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Replay starts again from entry 0 through next().
                                            replay();
                                        }

                                    })
                            .setPositiveButton(R.string.app_quit,
                                    new OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            release();
                                        }

                                    }).create().show();
                } else {
                    (new AlertDialog.Builder(activity))
                            .setIcon(R.drawable.oral)
                            .setTitle(R.string.mideo_dialog_title)
                            .setMessage(R.string.mideo_dialog_msg)
                            .setNegativeButton(R.string.mideo_dialog_again,
                                    new OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            replay();
                                        }

                                    })
                            .setPositiveButton(R.string.app_quit,
                                    new OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            release();
                                        }

                                    }).create().show();
                }
            } else {
                (new AlertDialog.Builder(activity))
                        .setIcon(R.drawable.openbook)
                        .setTitle(R.string.mideo_dialog_title)
                        .setMessage(R.string.mideo_dialog_msg)
                        .setNegativeButton(R.string.str_cancel,
                                new OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // Cancel only closes the prompt; the player stays on its
                                        // current entry.
                                        dialog.dismiss();
                                    }

                                })
                        .setPositiveButton(R.string.app_quit,
                                new OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // Quit releases every player and dismisses the player
                                        // dialog, while the alert closes itself on the button
                                        // press.
                                        release();
                                    }

                                }).create().show();

            }
        } catch (Exception error) {
            AppState.showMessage(activity, R.string.msg_hint, R.string.msg_servererror);
        }
    }

    /**
     * 将录音数据进行回放。
     */
    private void playRecording() {
        // The current player, playing or done, is released and replaced by a player on the
        // recorded temp file.
        try {
            if (audioPlayer != null) {
                audioPlayer.release();
            }
            audioPlayer = new MediaPlayer();
            try {
                // Plays the temp file written by the speech recorder; if that file cannot be read,
                // the new player is left unstarted.
                audioPlayer.setDataSource(StoragePaths.getRecordTempPath());
                audioPlayer.prepare();
                audioPlayer.start();
            } catch (IOException e) {

            }

            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });
        } catch (Exception error) {

        }
    }

    /**
     * 定时隐藏点击单词后弹出的操作面板。
     */
    private class HideTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's background thread, so it only posts message 1 and lets the
            // handler change the pad on the handler's own thread.
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }

    /**
     * 通过弱引用持有对话框，处理面板隐藏、切换语句、暂停播放及广告显示等消息
     */
    private static class PlaybackHandler extends Handler {

        /**
         * A weak reference keeps delayed messages still in the queue from holding on to a closed
         * dialog; messages for a collected dialog are dropped.
         */
        WeakReference<MideoDialog> owner = null;

        PlaybackHandler(MideoDialog dialog) {
            // The no-argument Handler constructor binds to the looper of the current thread, which
            // here is the thread constructing the dialog, since the field initializer runs then.
            super();
            owner = new WeakReference<MideoDialog>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            MideoDialog dialog = null;
            try {
                dialog = owner.get();
                if (dialog == null) {
                    return;
                }
                // A handler thread that has been interrupted ignores further messages.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                try {
                    switch (msg.what) {
                        case 1:
                            // The pad is hidden only when the latest tap is older than hideDelay
                            // minus 200 ms. Taps at 0 and 5000 ms set timers for 8000 and 13000:
                            // the first sees 3000 ms and leaves the pad, the second sees 8000 ms
                            // and hides it.
                            if ((System.currentTimeMillis() - dialog.lastTapTime)
                                    > (dialog.hideDelay - 200)) {
                                dialog.clickPad.setVisibility(View.GONE);
                            }
                            break;
                        case 2:
                            // Message 2 is the auto-mode step that playCurrent() schedules from
                            // the entry timings.
                            dialog.next();
                            break;
                        case 6:
                            // Message 6 shows an ad now and reschedules itself after
                            // AdManager.adCounter plus 120 seconds, for example 150000 ms when the
                            // counter is 30.
                            dialog.handler.post(dialog.adRunnable);
                            dialog.handler.sendEmptyMessageDelayed(6,
                                    (AdManager.adCounter + 120) * 1000);
                            break;
                        case 33:
                            // Messages 33 and 35 end a sentence in manual mode by pausing
                            // whichever player is still playing; the next button removes both
                            // before it moves on.
                            if (dialog.audioPlayer != null && dialog.audioPlayer.isPlaying()) {
                                dialog.audioPlayer.pause();
                            }
                            break;
                        case 35:
                            if (dialog.videoView != null && dialog.videoView.isPlaying()) {
                                dialog.videoView.pause();
                            }
                            break;
                    }
                } catch (Exception error) {

                }
            } catch (Exception error) {
            }
        }
    }

    /**
     * 显示广告
     */
    private Runnable adRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler's thread when message 6 posts it, using the dialog's activity
            // and the ad type kept in AppState.
            AppState.showAdOfType(activity, AppState.adType);
        }
    };

    /**
     * 处理对话框延时消息的Handler
     */
    private PlaybackHandler handler = new PlaybackHandler(this);
}
