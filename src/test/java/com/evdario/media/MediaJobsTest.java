/*
 * Runs each listening, speaking and media job end to end from where the user starts it: the lesson
 * section player, oral practice, the video viewer, picture slides, wallpaper, the reader's read
 * button, the playlist screen, a page's timed sound and the scene dialogue. Each test builds its
 * data with MediaData and BookData, opens the screen, and advances the clock only through
 * AppRun.idle. It then checks the shared AudioPlayer, view states and files on disk. The static
 * helpers unitFile, openChapter and face are reused by MediaRulesTest.
 */
package com.evdario.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.evdario.courses.AppConfig;
import com.evdario.util.AppState;
import com.evdario.util.AudioPlayer;
import com.evdario.util.StoragePaths;
import com.evdario.util.WallpaperUtils;
import com.evdario.view.ImageViewDialog;
import com.evdario.view.LessonDialog;
import com.evdario.view.OralDialog;
import com.evdario.view.VideoViewer;

import java.io.File;

import com.evdario.BookData;
import com.evdario.bean.U5;
import com.evdario.util.JsBridge;
import com.evdario.view.Chapter;
import com.evdario.view.ChapterTwo;
import com.evdario.view.LessonPlayerDialog;
import com.evdario.view.MideoDialog;
import com.evdario.view.MideoSetupDialog;
import com.evdario.view.ReadList;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import me.misavex.library.newconceptuu.AppRun;
import me.misavex.library.newconceptuu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** One test a job of group D (listening, speaking, media), each from where the user starts it. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * The launched activity on which every dialog and intent in these tests is built.
     */
    private Activity house;

    @Before
    public void setUp() throws Exception {
        // Book data is prepared before the app launches. The player is reset last, so nothing from
        // the launch or from an earlier test is still playing or matched by content.
        BookData.prepare();
        house = AppRun.launch();
        MediaData.livePlayer();
    }

    private static int row(ListView list, int position) {
        // getChildAt counts only rows on screen, so the adapter position is shifted by the first
        // visible position, and the row must be on screen. The result is the resource id the row's
        // read button background was created from. As the assertions show, read2 marks the row
        // being played and read1 marks the others.
        View b = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.lreadBtn);
        return shadowOf(b.getBackground()).getCreatedFromResId();
    }

    /** J41: the lesson file names the audio and the section times; the audio is fetched, played, rows follow it, a tap seeks. */
    @Test
    public void lessonPlayerPlaysSectionBySection() throws Exception {
        // The 300 bytes are only content. The 12000 ms length comes from the media registration
        // below.
        byte[] sound = MediaData.sound(300);
        String mp3 = MediaData.put("lessons/l1.mp3", sound);
        // The lesson file names the audio's address and three sections starting at 0, 4000 and
        // 9000 ms. The test expects the fetched audio at AppConfig.rootPath plus "lessons/l1.mp3".
        String ref = MediaData.put("lessons/l1.json", ("{\"wooid\":7,\"url\":\"" + mp3 + "\",\"local\":\"/sdcard/evdario.com/lessons/l1.mp3\","
                + "\"woos\":[{\"from\":0},{\"from\":4000},{\"from\":9000}]}").getBytes("UTF-8"));
        String local = AppConfig.rootPath + "lessons/l1.mp3";
        // Registered before the dialog opens, because the dialog fetches and starts the file
        // within the first idle.
        MediaData.media(local, 12000);
        LessonDialog dialog = new LessonDialog(house, ref);
        dialog.show();
        AppRun.idle(500);
        assertTrue(MediaData.sameBytes(new File(local), sound));
        assertTrue(AudioPlayer.getInstance().isPlaying());
        assertEquals(12000, AudioPlayer.getInstance().getDuration());
        ListView list = (ListView) dialog.findViewById(R.id.lessonListView);
        assertEquals(3, list.getAdapter().getCount());
        // After 500 + 4500 ms, playback is about 5000 ms in. That falls inside the section from
        // 4000 to 9000, so row 1 is the marked row.
        AppRun.idle(4500);
        assertEquals(R.drawable.read2, row(list, 1));
        // Tapping row 2 seeks to its start of 9000 ms. 400 ms later the position must lie in
        // [9000, 9600), and the mark moves from row 1 to row 2.
        list.performItemClick(list.getChildAt(2), 2, 0);
        AppRun.idle(400);
        int at = AudioPlayer.getInstance().getPosition();
        assertTrue("at " + at, at >= 9000 && at < 9600);
        assertEquals(R.drawable.read2, row(list, 2));
        assertEquals(R.drawable.read1, row(list, 1));
        // Close stops the shared player at once, with no idle needed.
        dialog.findViewById(R.id.lessonCloseBtn).performClick();
        assertFalse(AudioPlayer.getInstance().isPlaying());
    }

    /** J44: the sentence's audio is fetched and played after the dialog opens; the user records and plays the recording, whose player is freed at its end. */
    @Test
    public void oralPracticePlaysTheSentenceAndTheRecording() throws Exception {
        byte[] sound = MediaData.sound(200);
        String url = MediaData.put("oral/s1.mp3", sound);
        // The cached copy's path depends on the address and on the current AppState.bookId. Its
        // length is registered there before the dialog fetches the file.
        String cached = StoragePaths.getOralFilePath(url, AppState.bookId);
        MediaData.media(cached, 3000);
        OralDialog dialog = new OralDialog(house, "Good morning.", "早上好。", url);
        dialog.show();
        AppRun.idle(800);
        assertTrue(MediaData.sameBytes(new File(cached), sound));
        assertTrue(AudioPlayer.getInstance().isPlaying());
        assertEquals(3000, AudioPlayer.getInstance().getDuration());

        TextView hint = (TextView) dialog.findViewById(R.id.oralRTextView);
        // The record button comes first. After it, successive presses of the start button first
        // start and then stop the recording, and the hint text changes on each press.
        dialog.findViewById(R.id.oralRecordBtn).performClick();
        dialog.findViewById(R.id.oralRStartBtn).performClick();
        assertEquals("正在录音...", hint.getText().toString());
        dialog.findViewById(R.id.oralRStartBtn).performClick();
        assertEquals("已经停止录音。", hint.getText().toString());
        // The recording's length is registered by its temp path only after stopping, and just
        // before it is played.
        MediaData.media(StoragePaths.getRecordTempPath(), 1500);
        dialog.findViewById(R.id.oralRPlayBtn).performClick();
        assertEquals("正在播放录音...", hint.getText().toString());
        // The dialog's private player field is read right after play, while it still holds the
        // recording's player. 2000 ms is past the 1500 ms recording, so that player must then be
        // in END, that is, released.
        java.lang.reflect.Field pf = OralDialog.class.getDeclaredField("player");
        pf.setAccessible(true);
        android.media.MediaPlayer take = (android.media.MediaPlayer) pf.get(dialog);
        AppRun.idle(2000);
        assertEquals("播放录音结束。", hint.getText().toString());
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(take).getState());
    }

    /** J46: the video named by the uri extra plays from the download host; prepared (or a failure) hides the spinner; BACK closes. */
    @Test
    public void videoViewerPlaysTheUri() throws Exception {
        // The host in the extra is replaced by AppConfig.downloadHost, and the path /video/a.mp4
        // is kept, as the next assertion checks.
        Intent intent = new Intent(house, VideoViewer.class).putExtra("uri", "http://203.0.113.10/video/a.mp4");
        VideoViewer viewer = AppRun.start(intent);
        VideoView video = (VideoView) viewer.findViewById(R.id.videoVV);
        assertEquals("http://" + AppConfig.downloadHost + "/video/a.mp4", shadowOf(video).getVideoURIString());
        // The video is already in START right after creation, so the viewer starts it without
        // waiting for preparation.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // The test fires the prepared listener itself, with a null player that the viewer's
        // handler does not need here. This must hide the progress spinner.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, viewer.findViewById(R.id.videoPB).getVisibility());
        // The key event goes straight to onKeyDown, and BACK must finish the activity.
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(viewer.isFinishing());

        // a video the player cannot play: the spinner goes and the video view tells the error
        VideoViewer failed = AppRun.start(intent);
        // A second viewer on the same intent gets the error listener fired directly with what 1
        // and extra 0. The spinner must be hidden just as after preparation.
        shadowOf((VideoView) failed.findViewById(R.id.videoVV)).getOnErrorListener().onError(null, 1, 0);
        assertEquals(View.GONE, failed.findViewById(R.id.videoPB).getVisibility());
    }

    /** J47: pictures from the server are shown one by one; auto slides every 3 s. */
    @Test
    public void picturesAreShownAndSlide() throws Exception {
        String a = MediaData.put("pics/a.png", MediaData.png(40, 30));
        String b = MediaData.put("pics/b.png", MediaData.png(20, 10));
        // The two server pictures have widths 40 and 20, so the width of the shown bitmap tells
        // which picture is on screen.
        ImageViewDialog dialog = new ImageViewDialog(house, new String[] { a, b });
        dialog.show();
        AppRun.idle(500);
        ImageView view = (ImageView) dialog.findViewById(R.id.picIV);
        assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        // Auto moves to the next picture within 200 ms. 3000 ms later it has moved again and
        // wrapped from the last picture back to the first.
        dialog.findViewById(R.id.autoIBtn).performClick();
        AppRun.idle(200);
        assertEquals(20, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        AppRun.idle(3000);
        assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    /** J48: a picture on the server becomes the wallpaper. */
    @Test
    public void pictureBecomesTheWallpaper() throws Exception {
        byte[] png = MediaData.png(64, 48);
        String url = MediaData.put("pics/wall.png", png);
        // No idle follows, so the download, the cache copy, the wallpaper and the toast are all
        // done by the time applyWallpaper returns.
        WallpaperUtils.applyWallpaper(house, url);
        // The downloaded bytes are kept under the cache path built from the address and the
        // "wallpaper" name.
        assertTrue(MediaData.sameBytes(new File(StoragePaths.buildCachePath(url, "wallpaper")), png));
        // The wallpaper is read back from the shadow WallpaperManager's system slot. Its 64 x 48
        // size matches the PNG's.
        Bitmap wall = shadowOf(WallpaperManager.getInstance(house)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(wall);
        assertEquals(64, wall.getWidth());
        assertEquals(48, wall.getHeight());
        assertEquals("新壁纸设置成功！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** A unit's MP3 in the book's folder (where the readers look first). */
    static File unitFile(U5 book, int index, byte[] data) throws Exception {
        // Unit files are named u0.mp3, u1.mp3 and so on, by 0-based index, in the book's folder
        // under AppConfig.rootPath.
        File f = new File(AppConfig.rootPath + book.getDirName() + "/u" + index + ".mp3");
        BookData.write(f, data);
        return f;
    }

    static Chapter openChapter(Activity house, U5 book) throws Exception {
        // Opening a book starts an activity instead of returning one. The started intent is taken,
        // checked to name Chapter, and started. Callers then get 1200 ms of idle for loading
        // before they look at its views.
        AppState.openBook(house, book);
        Intent intent = AppRun.nextStarted();
        assertEquals(Chapter.class.getName(), intent.getComponent().getClassName());
        Chapter chapter = AppRun.start(intent);
        AppRun.idle(1200);
        return chapter;
    }

    static int face(View v) {
        // Same lookup as row(), for any view whose background came from a resource.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** J40: the reader's read button plays the lesson's MP3 from the book folder; a second press stops it. */
    @Test
    public void readButtonPlaysTheLessonMp3() throws Exception {
        U5 book = BookData.textBook(7001, "Media Book", "Lesson 1", "Lesson 2");
        // The "UUM" config is written into every chapter. With value 1 the read button is visible
        // and plays the unit's MP3 directly.
        MediaData.addToBook(BookData.localBookFile(7001), "{\"UUM\":1}");
        File unit = unitFile(book, 0, MediaData.sound(100));
        MediaData.media(unit.getPath(), 5000);
        Chapter chapter = openChapter(house, book);
        Button read = (Button) chapter.findViewById(R.id.readBtn);
        assertEquals(View.VISIBLE, read.getVisibility());
        // One press starts and the next stops, with no idle between. The face switches to btn_mp3b
        // while playing and back to btn_mp3a when stopped.
        read.performClick();
        assertTrue(AudioPlayer.getInstance().isPlaying());
        assertEquals(5000, AudioPlayer.getInstance().getDuration());
        assertEquals(R.drawable.btn_mp3b, face(read));
        read.performClick();
        assertFalse(AudioPlayer.getInstance().isPlaying());
        assertEquals(R.drawable.btn_mp3a, face(read));
    }

    /** J41 from the reader: in subtitle mode the read button opens the section player on the unit's MP3 and the book's sections; in record mode a chosen row plays. */
    @Test
    public void subtitleModeOpensTheSectionPlayer() throws Exception {
        U5 book = BookData.textBook(7002, "Subtitle Book", "Lesson 1");
        // With "UUM" 2 the read button opens the section player instead. The three Section rows
        // start at 0, 3000 and 6000 ms.
        MediaData.addToBook(BookData.localBookFile(7002), "{\"UUM\":2}",
                MediaData.section(1, 0, "First"), MediaData.section(2, 3000, "Second"), MediaData.section(3, 6000, "Third"));
        File unit = unitFile(book, 0, MediaData.sound(100));
        MediaData.media(unit.getPath(), 9000);
        Chapter chapter = openChapter(house, book);
        Button read = (Button) chapter.findViewById(R.id.readBtn);
        read.performClick();
        // The button face turns to btn_subtitle2 as the section player opens.
        assertEquals(R.drawable.btn_subtitle2, face(read));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LessonPlayerDialog);
        AppRun.idle(400);
        assertTrue(AudioPlayer.getInstance().isPlaying());
        assertEquals(9000, AudioPlayer.getInstance().getDuration());
        ListView list = (ListView) dialog.findViewById(R.id.lessonListView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Second", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        // After 400 + 3500 ms, playback is about 3900 ms into the 9000 ms audio. That falls inside
        // the section from 3000 to 6000, so row 1 is marked.
        AppRun.idle(3500);
        assertEquals(R.drawable.read2, row(list, 1));
        // in record mode a chosen row plays on from its start
        dialog.findViewById(R.id.lessonRecordBtn).performClick();
        // In record mode a tapped row plays on from its own start, here 6000 ms, and becomes the
        // marked row.
        list.performItemClick(list.getChildAt(2), 2, 0);
        AppRun.idle(400);
        assertTrue(AudioPlayer.getInstance().isPlaying());
        assertEquals(R.drawable.read2, row(list, 2));
        // Hiding the dialog leaves the audio playing, unlike the close button in the lesson test.
        dialog.findViewById(R.id.lessonHideBtn).performClick();
        assertTrue(AudioPlayer.getInstance().isPlaying());
    }

    /** J42: the chosen units of a book are played in reverse order; a missing unit file is warned of first. */
    @Test
    public void readListPlaysTheChosenUnits() throws Exception {
        U5 book = BookData.textBook(7003, "Read Book", "Unit A", "Unit B", "Unit C");
        // Only units 0 and 1 get files. Unit C has none, which is what raises the warning below.
        MediaData.media(unitFile(book, 0, MediaData.sound(50)).getPath(), 1000);
        MediaData.media(unitFile(book, 1, MediaData.sound(60)).getPath(), 2000);
        ReadList list = AppRun.start(new Intent(house, ReadList.class));
        AppRun.idle(200);
        ((android.widget.Spinner) list.findViewById(R.id.readwaySpinner)).setSelection(1);
        // With readwaySpinner at position 1, select all picks the three units. Reading then finds
        // unit C's file missing and warns before anything plays.
        list.findViewById(R.id.bt_selectall).performClick();
        list.findViewById(R.id.readlistReadBtn).performClick();
        AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(warn);
        assertEquals(house.getString(R.string.msg_mp3lack), shadowOf(warn).getMessage().toString());
        // Confirming the warning finishes the screen and starts playing in reverse order. Unit 1
        // (2000 ms) plays first, then unit 0 (1000 ms), and unit C is skipped. With no repeat,
        // nothing plays after 2000 + 1000 ms.
        warn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(10);
        assertTrue(list.isFinishing());
        assertTrue(AudioPlayer.getInstance().isPlaying());
        assertEquals(2000, AudioPlayer.getInstance().getDuration());
        AppRun.idle(2000);
        assertTrue(AudioPlayer.getInstance().isPlaying());
        assertEquals(1000, AudioPlayer.getInstance().getDuration());
        AppRun.idle(1000);
        assertFalse(AudioPlayer.getInstance().isPlaying());

        // every chosen unit has its MP3: no warning, playing starts at once
        MediaData.media(unitFile(book, 2, MediaData.sound(70)).getPath(), 3000);
        // Clearing the shadow's latest alert makes the null check below prove that no new warning
        // was shown.
        ShadowAlertDialog.reset();
        // A fresh screen, with its spinner left at the starting position, now that all three units
        // have files.
        list = AppRun.start(new Intent(house, ReadList.class));
        AppRun.idle(200);
        list.findViewById(R.id.bt_selectall).performClick();
        list.findViewById(R.id.readlistReadBtn).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(list.isFinishing());
        assertTrue(AudioPlayer.getInstance().isPlaying());
    }

    /** J43: a page asks to play a time range of a book's sound; it loops over the range until asked again. */
    @Test
    public void pagePlaysATimeRangeInALoop() throws Exception {
        // This book type number makes openBook start ChapterTwo rather than Chapter, as the
        // assertion checks.
        U5 book = BookData.localBook(BookData.book(7004, "Page Book", 31010095), "Page 1");
        byte[] sound = MediaData.sound(120);
        // The sound exists only as an entry inside the book. Its length is therefore registered by
        // content, because the app copies it to a file it names itself.
        MediaData.addToBook(BookData.localBookFile(7004), null, MediaData.entry("audio/p1.mp3", sound));
        MediaData.mediaOf(sound, 10000);
        AppState.openBook(house, book);
        Intent intent = AppRun.nextStarted();
        assertEquals(ChapterTwo.class.getName(), intent.getComponent().getClassName());
        ChapterTwo page = AppRun.start(intent);
        // Loops 2000 to 3000 ms. After 300 ms the position is about 2300. After 1000 ms more it
        // would be about 3300, past the range end, so finding it again in [2000, 2500) shows it
        // looped.
        JsBridge.startPaymentAt(page, "zip=audio/p1.mp3", 2000, 3000);
        AppRun.idle(300);
        assertTrue(AudioPlayer.getInstance().isPlaying());
        int at = AudioPlayer.getInstance().getPosition();
        assertTrue("at " + at, at >= 2000 && at < 2500);
        AppRun.idle(1000);
        at = AudioPlayer.getInstance().getPosition();
        assertTrue("at " + at, at >= 2000 && at < 2500);
        // The same call again stops the loop, and 1500 ms later nothing plays.
        JsBridge.startPaymentAt(page, "zip=audio/p1.mp3", 2000, 3000);
        AppRun.idle(1500);
        assertFalse(AudioPlayer.getInstance().isPlaying());
    }

    /** J45: the scene button loads the unit's timed lines; setup starts the scene, which plays each line and advances by the timings. */
    @Test
    public void sceneDialoguePlaysLineByLine() throws Exception {
        U5 book = BookData.textBook(7005, "Scene Book", "Lesson 1");
        byte[] sound = MediaData.sound(150);
        MediaData.addToBook(BookData.localBookFile(7005), "{\"UUD\":1}", MediaData.entry("scene/s1.mp3", sound),
                MediaData.line(1, 1, 1, "Hello, Tom.", "你好，汤姆。", 1, 0, 0, "zip=scene/s1.mp3"),
                MediaData.line(2, 1, 2, "Hi, Ann.", "你好，安。", 2, 2000, 2000, "zip=scene/s1.mp3"));
        MediaData.mediaOf(sound, 6000);
        Chapter chapter = openChapter(house, book);
        chapter.findViewById(R.id.sceneBtn).performClick();
        Dialog setup = ShadowDialog.getLatestDialog();
        assertTrue(setup instanceof MideoSetupDialog);
        ((android.widget.RadioButton) setup.findViewById(R.id.mideoNextTimer)).setChecked(true);
        // With mideoNextTimer checked just before, the scene advances by the line timings. Start
        // replaces the setup dialog with the scene dialog.
        setup.findViewById(R.id.mideoStartBtn).performClick();
        Dialog scene = ShadowDialog.getLatestDialog();
        assertTrue(scene instanceof MideoDialog);
        AppRun.idle(200);
        // The in-book sound is copied to evdario_cache.mp3 in the cache folder before it plays.
        assertTrue(MediaData.sameBytes(new File(StoragePaths.getCacheDir() + "evdario_cache.mp3"), sound));
        TextView cn = (TextView) scene.findViewById(R.id.cnDTV);
        assertEquals("你好，汤姆。", cn.getText().toString());
        assertEquals("正在朗读。。。", ((TextView) scene.findViewById(R.id.hintDTV)).getText().toString());
        AppRun.idle(2000);
        assertEquals("你好，安。", cn.getText().toString());
        // Starting the scene stores the setup under a key made from the book id, one digit per
        // option. The expected string is what the default options plus the timer choice give.
        assertEquals("2131321", com.evdario.util.BookDataStore.getKeyValue(house, "PREF_MIDEO_7005"));
    }
}
