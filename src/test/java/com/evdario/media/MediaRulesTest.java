/*
 * Pins down the rules the media jobs rest on. Each test sets up one rule, then checks what the
 * shared AudioPlayer, the dialogs' own players and recorders, the views and the toasts show
 * afterwards. Chapters are opened through MediaJobsTest.openChapter, and the clock moves only
 * through AppRun.idle, so every timing check can be traced in milliseconds. Durations double as
 * identities: each sound is registered with its own length, so when playing() returns 2000 it
 * names the file that plays. Some tests read private fields by reflection to inspect the players
 * and recorders that dialogs own.
 */
package com.evdario.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.evdario.BookData;
import com.evdario.bean.U5;
import com.evdario.courses.AppConfig;
import com.evdario.util.AppState;
import com.evdario.util.AudioPlayer;
import com.evdario.util.BookDataStore;
import com.evdario.util.JsBridge;
import com.evdario.util.StoragePaths;
import com.evdario.util.WallpaperUtils;
import com.evdario.view.Chapter;
import com.evdario.view.DownloadNowDialog;
import com.evdario.view.ImageViewDialog;
import com.evdario.view.LessonDialog;
import com.evdario.view.MideoDialog;
import com.evdario.view.MideoSetupDialog;
import com.evdario.view.PicDialog;
import com.evdario.view.SegmentPlayDialog;
import com.evdario.view.VideoViewer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.misavex.library.newconceptuu.AppRun;
import me.misavex.library.newconceptuu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the media jobs rest on: the one player's states, source choice by prefix, timings, setup digits, error paths. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
    /**
     * Host activity for dialogs and intents, launched fresh in setUp before each test.
     */
    private Activity house;

    @Before
    public void setUp() throws Exception {
        BookData.prepare();
        house = AppRun.launch();
        MediaData.livePlayer();
    }

    private static File local(String name, int ms, int size) throws Exception {
        // Files go under AppConfig.rootPath + "test/". Each is registered by path with its own
        // length in ms, and size only varies the content.
        File f = new File(AppConfig.rootPath + "test/" + name);
        BookData.write(f, MediaData.sound(size));
        MediaData.media(f.getPath(), ms);
        return f;
    }

    private static int playing() {
        // Returns the current item's duration while playing and 0 otherwise, so one int tells both
        // whether something plays and what it is.
        return AudioPlayer.getInstance().isPlaying() ? AudioPlayer.getInstance().getDuration() : 0;
    }

    /** A dialog's own MediaPlayer, read from its field. */
    private static android.media.MediaPlayer playerField(Object dialog, String name) throws Exception {
        // The field is looked up on the object's runtime class with getDeclaredField, so it must
        // be declared there and not in a superclass. Otherwise NoSuchFieldException ends the test.
        java.lang.reflect.Field f = dialog.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (android.media.MediaPlayer) f.get(dialog);
    }

    /** The one player: in order with repeat wraps round; reversed; shuffled keeps every item once; a single item stops at its end unless repeating. */
    @Test
    public void playlistOrdersAndRepeat() throws Exception {
        String a = local("a.mp3", 1000, 10).getPath(), b = local("b.mp3", 2000, 11).getPath(), c = local("c.mp3", 3000, 12).getPath();
        AudioPlayer p = AudioPlayer.getInstance();
        // Mode 0 with repeat on. Each idle is 50 ms longer than the item it waits out, so the
        // heard order is a (1000), b (2000), c (3000), then a again after wrapping.
        p.setRepeat(true);
        p.setPlaylist(new ArrayList<String>(Arrays.asList(a, b, c)), 0);
        p.playNext();
        List<Integer> heard = new ArrayList<Integer>();
        heard.add(playing());
        AppRun.idle(1050); heard.add(playing());
        AppRun.idle(2050); heard.add(playing());
        AppRun.idle(3050); heard.add(playing());
        assertEquals(Arrays.asList(1000, 2000, 3000, 1000), heard);

        p.reset();
        p.setRepeat(false);
        // Mode 1 starts from the last item: c (3000), b (2000), a (1000). With repeat off, nothing
        // plays after a ends.
        p.setPlaylist(new ArrayList<String>(Arrays.asList(a, b, c)), 1);
        p.playNext();
        assertEquals(3000, playing());
        AppRun.idle(3050); assertEquals(2000, playing());
        AppRun.idle(2050); assertEquals(1000, playing());
        AppRun.idle(1050); assertEquals(0, playing());

        p.reset();
        List<String> chosen = new ArrayList<String>(Arrays.asList(a, b, c));
        // Mode 2 shuffles. The caller's list must keep its order, which the next assertion checks.
        p.setPlaylist(chosen, 2);
        assertEquals("the caller's list stays whole", Arrays.asList(a, b, c), chosen);
        List<Integer> shuffled = new ArrayList<Integer>();
        p.playNext();
        // Each pass waits out the current item's own length plus 50 ms. Sorting the three heard
        // durations must give each one exactly once.
        for (int i = 0; i < 3; i++) {
            int d = playing();
            shuffled.add(d);
            AppRun.idle(d + 50);
        }
        java.util.Collections.sort(shuffled);
        assertEquals(Arrays.asList(1000, 2000, 3000), shuffled);

        // A single source with repeat off ends after its 1000 ms. With repeat on, it is playing
        // again 1050 ms later.
        p.setSingleSource(a);
        p.playNext();
        AppRun.idle(1050);
        assertEquals(0, playing());
        p.setRepeat(true);
        p.playNext();
        AppRun.idle(1050);
        assertEquals(1000, playing());
        p.reset();
    }

    /** A page's source by prefix: http and wolib= are fetched into the book's oral file, zip= comes from the book, a kept file is not fetched again, a missing one plays nothing. */
    @Test
    public void pageSourceIsChosenByPrefix() throws Exception {
        U5 book = BookData.textBook(7101, "Source Book", "Lesson 1");
        byte[] inBook = MediaData.sound(90);
        MediaData.addToBook(BookData.localBookFile(7101), null, MediaData.entry("audio/z.mp3", inBook));
        // The oral file paths below depend on AppState.bookId, so it is set before any call.
        AppState.bookId = book.getId();
        byte[] sound = MediaData.sound(80);
        String http = MediaData.put("audio/h.mp3", sound);
        MediaData.put("audio/w.mp3", sound);
        // Both sounds are registered by content, because the app saves them under names it
        // chooses. Their lengths of 80 and 90 bytes keep the two contents apart.
        MediaData.mediaOf(sound, 4000);
        MediaData.mediaOf(inBook, 5000);

        // No idle follows, so the fetch and the start finish within the call. The 4000 ms sound
        // plays at once and its bytes are already in the oral file.
        JsBridge.startPayment(house, http);
        assertEquals(4000, playing());
        assertTrue(MediaData.sameBytes(new File(StoragePaths.getOralFilePath(http, book.getId())), sound));
        JsBridge.startPayment(house, http);
        assertEquals("a second call stops", 0, playing());
        // The server's request count is taken before the third call. An unchanged count afterwards
        // shows that the kept oral file played without a new fetch.
        int asked = AppRun.server().getRequests().size();
        JsBridge.startPayment(house, http);
        assertEquals(4000, playing());
        assertEquals("kept file played without asking the server", asked, AppRun.server().getRequests().size());
        AudioPlayer.getInstance().reset();

        // "wolib=" names a server path, and audio/w.mp3 was put there above. Its oral file is
        // keyed by the whole "wolib=..." string.
        JsBridge.startPayment(house, "wolib=audio/w.mp3");
        assertEquals(4000, playing());
        assertTrue(MediaData.sameBytes(new File(StoragePaths.getOralFilePath("wolib=audio/w.mp3", book.getId())), sound));
        AudioPlayer.getInstance().reset();

        // "zip=" reads the entry from the current book, which is the 5000 ms sound.
        JsBridge.startPayment(house, "zip=audio/z.mp3");
        assertEquals(5000, playing());
        AudioPlayer.getInstance().reset();

        String missing = MediaData.url("audio/none.mp3");
        // An address with no file on the server plays nothing and leaves no oral file behind.
        JsBridge.startPayment(house, missing);
        assertEquals(0, playing());
        assertFalse(new File(StoragePaths.getOralFilePath(missing, book.getId())).exists());
    }

    /** The read button's source by prefix when the unit has no MP3 of its own: zip= plays from the book, http asks, downloads, and plays on the next press, nothing reachable is told. */
    @Test
    public void readSourceIsChosenByPrefix() throws Exception {
        U5 book = BookData.textBook(7102, "Mp3 Book", "Lesson 1");
        byte[] inBook = MediaData.sound(70);
        // The in-book entry is ready. The read source itself is set per case through the chapter's
        // u3 further down.
        MediaData.addToBook(BookData.localBookFile(7102), "{\"UUM\":1}", MediaData.entry("audio/l1.mp3", inBook));
        MediaData.mediaOf(inBook, 6000);
        Chapter chapter = MediaJobsTest.openChapter(house, book);

        // The chapter's u3 is replaced after opening, so its "UMU" key names the read source.
        // startPurchase is the read action, called directly.
        AppState.chapters.get(0).setU3("{\"UUM\":1,\"UMU\":\"zip=audio/l1.mp3\"}");
        JsBridge.startPurchase(chapter);
        assertEquals(6000, playing());
        JsBridge.startPurchase(chapter);
        assertEquals(0, playing());

        byte[] sound = MediaData.sound(60);
        String http = MediaData.put("audio/l2.mp3", sound);
        AppState.chapters.get(0).setU3("{\"UUM\":1,\"UMU\":\"" + http + "\"}");
        // An http source not yet on disk asks first. Confirming starts a download shown in a
        // DownloadNowDialog, and the test waits until the expected toast text shows.
        JsBridge.startPurchase(chapter);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(house.getString(R.string.msg_downloadconfirm), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(MediaData.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadNowDialog));
        // The download lands at the book file path for this book and this chapter's id.
        final File unit = new File(StoragePaths.getBookFilePath(book.getId(), AppState.chapters.get(0).getId()));
        assertTrue(MediaData.waitFor(() -> "下载已经完成，请再次点击打开或继续使用。".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(MediaData.sameBytes(unit, sound));
        // The length is registered only once the file exists. The next press plays it and the
        // press after stops it. The file is then deleted so the last case finds no local MP3.
        MediaData.mediaOf(sound, 7000);
        JsBridge.startPurchase(chapter);
        assertEquals("the downloaded file plays on the next press", 7000, playing());
        JsBridge.startPurchase(chapter);
        unit.delete();

        AppState.chapters.get(0).setU3("{\"UUM\":1,\"UMU\":\"wolib=audio/none.mp3\"}");
        // A wolib= path the server lacks: after confirming, the server is asked for
        // /audio/none.mp3 and a new alert shows the expected message.
        JsBridge.startPurchase(chapter);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(MediaData.waitFor(() -> "没有找到可用的MP3文件下载地址。".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        assertTrue(AppRun.server().getRequests().toString().contains("/audio/none.mp3"));
    }

    /** A priced book's audio needs access: the read call tells so and plays nothing. */
    @Test
    public void pricedBookAudioNeedsAccess() throws Exception {
        U5 b = BookData.book(7103, "Priced Book", BookData.TEXT);
        // A u5 of 100 prices the book. The unit file exists and is registered, so only access
        // keeps it from playing.
        b.setU5(100);
        U5 book = BookData.localBook(b, "Lesson 1");
        MediaData.addToBook(BookData.localBookFile(7103), "{\"UUM\":1}");
        MediaData.media(MediaJobsTest.unitFile(book, 0, MediaData.sound(40)).getPath(), 3000);
        Chapter chapter = MediaJobsTest.openChapter(house, book);
        // Read plays nothing and shows the msg_needvip alert instead.
        chapter.findViewById(R.id.readBtn).performClick();
        assertEquals(0, playing());
        assertEquals(house.getString(R.string.msg_needvip), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Section player: in record mode playback halts where the next section starts; the recording's players are freed; a missing lesson or audio file closes the dialog with a message. */
    @Test
    public void lessonRecordModeHaltsAtSectionsAndMissingFilesClose() throws Exception {
        String mp3 = MediaData.put("lessons/r.mp3", MediaData.sound(100));
        // Sections at 0, 2000 and 5000 ms, in an audio registered as 8000 ms at AppConfig.rootPath
        // + "lessons/r.mp3".
        String ref = MediaData.put("lessons/r.json", ("{\"url\":\"" + mp3 + "\",\"local\":\"/sdcard/evdario.com/lessons/r.mp3\","
                + "\"woos\":[{\"from\":0},{\"from\":2000},{\"from\":5000}]}").getBytes("UTF-8"));
        MediaData.media(AppConfig.rootPath + "lessons/r.mp3", 8000);
        LessonDialog dialog = new LessonDialog(house, ref);
        dialog.show();
        AppRun.idle(300);
        // After 300 ms of playing, read pauses. 500 ms later read resumes at the very position
        // where it paused.
        dialog.findViewById(R.id.lessonReadBtn).performClick();
        assertFalse(AudioPlayer.getInstance().isPlaying());
        int paused = AudioPlayer.getInstance().getPosition();
        AppRun.idle(500);
        dialog.findViewById(R.id.lessonReadBtn).performClick();
        assertTrue(AudioPlayer.getInstance().isPlaying());
        assertEquals("read toggles pause and resume in place", paused, AudioPlayer.getInstance().getPosition());
        // In record mode playback halts where the next section starts. About 300 ms in plus 2500
        // ms would be about 2800 ms, but it stops at the 2000 boundary, checked as [2000, 2400).
        dialog.findViewById(R.id.lessonRecordBtn).performClick();
        AppRun.idle(2500);
        assertFalse(AudioPlayer.getInstance().isPlaying());
        int at = AudioPlayer.getInstance().getPosition();
        assertTrue("at " + at, at >= 2000 && at < 2400);
        // the recording plays to its end and again; closing while it plays frees the player
        MediaData.media(StoragePaths.getRecordTempPath(), 500);
        // The recording is registered as 500 ms just above. Start is pressed twice, to record and
        // then to stop, and play follows.
        dialog.findViewById(R.id.lessonRStartBtn).performClick();
        dialog.findViewById(R.id.lessonRStartBtn).performClick();
        dialog.findViewById(R.id.lessonRPlayBtn).performClick();
        // The first play's player is taken from the private field. After 700 ms, past its 500 ms
        // end, a second play puts a new player in the field. Closing while that one plays must
        // leave both players in END.
        android.media.MediaPlayer first = playerField(dialog, "player");
        AppRun.idle(700);
        dialog.findViewById(R.id.lessonRPlayBtn).performClick();
        android.media.MediaPlayer second = playerField(dialog, "player");
        dialog.findViewById(R.id.lessonCloseBtn).performClick();
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(second).getState());

        // No lesson file exists at this address: within 300 ms the dialog toasts and closes
        // itself.
        LessonDialog none = new LessonDialog(house, MediaData.url("lessons/none.json"));
        none.show();
        AppRun.idle(300);
        assertEquals("无法获取课程文件，请重试。", ShadowToast.getTextOfLatestToast());
        assertFalse(none.isShowing());

        // The lesson file exists but names audio the server lacks, so a different toast shows and
        // the dialog also closes.
        String ref2 = MediaData.put("lessons/q.json", ("{\"url\":\"" + MediaData.url("lessons/none.mp3")
                + "\",\"local\":\"/sdcard/evdario.com/lessons/q.mp3\",\"woos\":[{\"from\":0}]}").getBytes("UTF-8"));
        LessonDialog noAudio = new LessonDialog(house, ref2);
        noAudio.show();
        AppRun.idle(300);
        assertEquals("文件没有正确下载，请重试。", ShadowToast.getTextOfLatestToast());
        assertFalse(noAudio.isShowing());
    }

    /** Segment practice: the segment [start,end] repeats; an end below 0 means the end of the file; back stops it as close does. */
    @Test
    public void segmentLoopsOverItsRange() throws Exception {
        byte[] sound = MediaData.sound(77);
        String url = MediaData.put("oral/seg.mp3", sound);
        MediaData.mediaOf(sound, 6000);
        // A segment from 1000 to 2000 ms of a 6000 ms sound fetched from the server. The length is
        // registered by content because the app names the downloaded file.
        SegmentPlayDialog seg = new SegmentPlayDialog(house, "It is late.", "很晚了。", url, 1000, 2000);
        seg.show();
        AppRun.idle(700);
        assertTrue(AudioPlayer.getInstance().isPlaying());
        AppRun.idle(900);
        int at = AudioPlayer.getInstance().getPosition();
        // At this check the position must lie in the first half of the range. Close then stops the
        // shared player.
        assertTrue("at " + at, at >= 1000 && at < 1500);
        seg.findViewById(R.id.oralCloseBtn).performClick();
        assertFalse(AudioPlayer.getInstance().isPlaying());

        // An end of -1 runs the segment to the file's end at 6000. 600 ms in, the position lies in
        // [4000, 4400). 2000 ms later it would be past 6000 without looping, so finding it again
        // in [4000, 4400) shows it wrapped.
        SegmentPlayDialog toEnd = new SegmentPlayDialog(house, "It is late.", "很晚了。", url, 4000, -1);
        toEnd.show();
        AppRun.idle(600);
        at = AudioPlayer.getInstance().getPosition();
        assertTrue("at " + at, at >= 4000 && at < 4400);
        AppRun.idle(2000);
        at = AudioPlayer.getInstance().getPosition();
        assertTrue("at " + at, at >= 4000 && at < 4400);
        toEnd.findViewById(R.id.oralCloseBtn).performClick();

        // back (cancel) ends the segment as close does
        SegmentPlayDialog back = new SegmentPlayDialog(house, "It is late.", "很晚了。", url, 1000, 2000);
        back.show();
        AppRun.idle(700);
        // Back goes through the dialog's cancel path and must stop playback just as close does.
        back.onBackPressed();
        assertFalse(AudioPlayer.getInstance().isPlaying());
    }

    /** Scene setup packs one digit per option; in record mode the user's own line waits the chosen delay on top of the timing. */
    @Test
    public void sceneSetupDigitsAndUserLineDelay() throws Exception {
        U5 book = BookData.textBook(7104, "Scene Two", "Lesson 1");
        byte[] sound = MediaData.sound(130);
        MediaData.addToBook(BookData.localBookFile(7104), "{\"UUD\":1}", MediaData.entry("scene/t.mp3", sound),
                MediaData.line(1, 1, 1, "Are you ready?", "准备好了吗？", 1, 0, 0, "zip=scene/t.mp3"),
                MediaData.line(2, 1, 2, "Yes.", "好了。", 2, 1000, 1000, "zip=scene/t.mp3"));
        MediaData.mediaOf(sound, 5000);
        Chapter chapter = MediaJobsTest.openChapter(house, book);

        chapter.findViewById(R.id.sceneBtn).performClick();
        Dialog setup = ShadowDialog.getLatestDialog();
        assertTrue(setup instanceof MideoSetupDialog);
        // The options chosen are user mode, timer advance, mideoPlayerEnCB unchecked, actor A,
        // mideoActorCnCB unchecked, no recording and a 3 s delay. Start then stores one digit for
        // each.
        check(setup, R.id.mideoModelUser);
        check(setup, R.id.mideoNextTimer);
        ((android.widget.CheckBox) setup.findViewById(R.id.mideoPlayerEnCB)).setChecked(false);
        check(setup, R.id.mideoActorA);
        ((android.widget.CheckBox) setup.findViewById(R.id.mideoActorCnCB)).setChecked(false);
        check(setup, R.id.mideoRecNo);
        check(setup, R.id.mideoSec3);
        setup.findViewById(R.id.mideoStartBtn).performClick();
        assertEquals("3211222", BookDataStore.getKeyValue(house, "PREF_MIDEO_7104"));
        Dialog scene = ShadowDialog.getLatestDialog();
        assertTrue(scene instanceof MideoDialog);
        TextView cn = (TextView) scene.findViewById(R.id.cnDTV);
        AppRun.idle(200);
        assertEquals("用户练习。。。", ((TextView) scene.findViewById(R.id.hintDTV)).getText().toString());
        assertEquals("", cn.getText().toString());
        AppRun.idle(1500);
        assertEquals("still the user's line: 1 s timing + 3 s delay", "", cn.getText().toString());
        AppRun.idle(2500);
        assertEquals("好了。", cn.getText().toString());
    }

    /** Speech mode records the whole scene; at the end the user may play the recording back. */
    @Test
    public void sceneSpeechModeRecordsAndOffersTheRecording() throws Exception {
        U5 book = BookData.textBook(7105, "Scene Three", "Lesson 1");
        byte[] sound = MediaData.sound(140);
        MediaData.addToBook(BookData.localBookFile(7105), "{\"UUD\":1}", MediaData.entry("scene/u.mp3", sound),
                MediaData.line(1, 1, 1, "Good night.", "晚安。", 1, 0, 0, "zip=scene/u.mp3"),
                MediaData.line(2, 1, 2, "Good night, Ann.", "晚安，安。", 2, 1000, 1000, "zip=scene/u.mp3"));
        MediaData.mediaOf(sound, 3000);
        // The recording's 2500 ms is registered at its temp path before the scene starts, because
        // the end prompt plays it back.
        MediaData.media(StoragePaths.getRecordTempPath(), 2500);
        Chapter chapter = MediaJobsTest.openChapter(house, book);
        chapter.findViewById(R.id.sceneBtn).performClick();
        Dialog setup = ShadowDialog.getLatestDialog();
        check(setup, R.id.mideoModelUser);
        check(setup, R.id.mideoNextTimer);
        // With mideoSec0 in user mode, the scene records the whole dialogue. The recorder field is
        // set and writes to the temp record path.
        check(setup, R.id.mideoSec0);
        setup.findViewById(R.id.mideoStartBtn).performClick();
        Dialog scene = ShadowDialog.getLatestDialog();
        assertTrue(scene instanceof MideoDialog);
        java.lang.reflect.Field rf = MideoDialog.class.getDeclaredField("recorder");
        rf.setAccessible(true);
        android.media.MediaRecorder recorder = (android.media.MediaRecorder) rf.get(scene);
        assertNotNull(recorder);
        assertEquals(StoragePaths.getRecordTempPath(), shadowOf(recorder).getOutputPath());
        AppRun.idle(1200);
        assertEquals("晚安，安。", ((TextView) scene.findViewById(R.id.cnDTV)).getText().toString());
        // At 1200 + 2200 = 3400 ms the 3000 ms sound has ended. The end alert shows and the
        // recorder field has been cleared to null.
        AppRun.idle(2200);
        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(house.getString(R.string.mideo_dialog_msg), shadowOf(end).getMessage().toString());
        assertNull(rf.get(scene));
        // The neutral button plays the recording through the scene's own audioPlayer, 2500 ms long
        // as registered.
        end.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppRun.idle(100);
        android.media.MediaPlayer player = playerField(scene, "audioPlayer");
        assertTrue(player.isPlaying());
        assertEquals(2500, player.getDuration());
    }

    /** The scene area follows each line's kind (a picture, a video, a web page of the book); a line's .mp4 media plays as video from its offset. */
    @Test
    public void sceneAreaFollowsTheLineKind() throws Exception {
        U5 book = BookData.textBook(7106, "Scene Four", "Lesson 1");
        // The video bytes are only content, and no duration is registered for them.
        byte[] video = MediaData.sound(33);
        com.evdario.bean.D1 pic = MediaData.line(1, 1, 1, "Look.", "看。", 2, 0, 2500, "zip=scene/v.mp4");
        pic.u10 = "zip=scene/p.png";
        com.evdario.bean.D1 film = MediaData.line(2, 1, 2, "Watch.", "看视频。", 2, 0, 0, "");
        film.u3 = 2;
        film.u10 = "zip=scene/v.mp4";
        com.evdario.bean.D1 page = MediaData.line(3, 1, 3, "Read.", "读。", 2, 0, 0, "");
        page.u3 = 3;
        page.u10 = "zip=page/1.html";
        MediaData.addToBook(BookData.localBookFile(7106), "{\"UUD\":1}", MediaData.entry("scene/p.png", MediaData.png(50, 25)),
                MediaData.entry("scene/v.mp4", video), pic, film, page);
        Chapter chapter = MediaJobsTest.openChapter(house, book);
        chapter.findViewById(R.id.sceneBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mideoStartBtn).performClick();
        Dialog scene = ShadowDialog.getLatestDialog();
        AppRun.idle(200);
        android.view.ViewGroup area = (android.view.ViewGroup) scene.findViewById(R.id.mideoMediaLL);
        // For kind 1, the picture (50 pixels wide) is shown in the media area. Its .mp4 media
        // plays as a video in the separate video area, from evdario_cache.mp4, started at offset
        // 2500.
        assertEquals(50, ((BitmapDrawable) ((ImageView) area.getChildAt(0)).getDrawable()).getBitmap().getWidth());
        android.widget.VideoView media = (android.widget.VideoView) ((android.view.ViewGroup) scene.findViewById(R.id.mideoVideoLL)).getChildAt(0);
        assertEquals(StoragePaths.getCacheDir() + "evdario_cache.mp4", shadowOf(media).getVideoURIString());
        assertEquals(2500, media.getCurrentPosition());
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(media).getCurrentVideoState());
        scene.findViewById(R.id.nextDIB).performClick();
        AppRun.idle(200);
        android.widget.VideoView vv = (android.widget.VideoView) area.getChildAt(0);
        assertEquals(StoragePaths.getCacheDir() + "evdario_scene.mp4", shadowOf(vv).getVideoURIString());
        assertTrue(MediaData.sameBytes(new File(StoragePaths.getCacheDir() + "evdario_scene.mp4"), video));
        scene.findViewById(R.id.nextDIB).performClick();
        AppRun.idle(200);
        android.webkit.WebView web = (android.webkit.WebView) area.getChildAt(0);
        assertEquals(com.evdario.util.NetworkUtils.getBaseUrl(7106) + "page/1.html", shadowOf(web).getLastLoadedUrl());
    }

    /** A zip-book page (Spinner) plays a range of a book sound in a loop too; asking again stops it. */
    @Test
    public void zipPagePlaysARangeInALoop() throws Exception {
        // This book type opens the com.evdario.view.Spinner activity instead of a reader.
        U5 book = BookData.localBook(BookData.book(7107, "Zip Book", 31010097), "Page 1");
        byte[] sound = MediaData.sound(125);
        MediaData.addToBook(BookData.localBookFile(7107), null, MediaData.entry("audio/s1.mp3", sound));
        MediaData.mediaOf(sound, 8000);
        AppState.openBook(house, book);
        Intent intent = AppRun.nextStarted();
        assertEquals(com.evdario.view.Spinner.class.getName(), intent.getComponent().getClassName());
        Activity page = AppRun.start(intent);
        // Range 1000 to 2000 ms. 1300 ms after the call, unlooped playback would be near 2300, so
        // a position in [1000, 1500) shows the wrap. The second call stops it.
        JsBridge.startPaymentAt(page, "zip=audio/s1.mp3", 1000, 2000);
        AppRun.idle(1300);
        assertTrue(AudioPlayer.getInstance().isPlaying());
        int at = AudioPlayer.getInstance().getPosition();
        assertTrue("at " + at, at >= 1000 && at < 1500);
        JsBridge.startPaymentAt(page, "zip=audio/s1.mp3", 1000, 2000);
        AppRun.idle(1200);
        assertFalse(AudioPlayer.getInstance().isPlaying());
    }

    /** Manual scene: a line's audio pauses where the next line's offset begins; next plays the next line from its offset. */
    @Test
    public void manualScenePausesAtTheNextOffset() throws Exception {
        U5 book = BookData.textBook(7108, "Scene Five", "Lesson 1");
        byte[] sound = MediaData.sound(135);
        // Three lines with offsets 0, 1500 and 4000 ms. The setup is started with its default
        // options.
        MediaData.addToBook(BookData.localBookFile(7108), "{\"UUD\":1}", MediaData.entry("scene/m.mp3", sound),
                MediaData.line(1, 1, 1, "One.", "一。", 2, 0, 0, "zip=scene/m.mp3"),
                MediaData.line(2, 1, 2, "Two.", "二。", 2, 0, 1500, "zip=scene/m.mp3"),
                MediaData.line(3, 1, 3, "Three.", "三。", 2, 0, 4000, "zip=scene/m.mp3"));
        MediaData.mediaOf(sound, 6000);
        Chapter chapter = MediaJobsTest.openChapter(house, book);
        chapter.findViewById(R.id.sceneBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mideoStartBtn).performClick();
        Dialog scene = ShadowDialog.getLatestDialog();
        AppRun.idle(1000);
        android.media.MediaPlayer player = playerField(scene, "audioPlayer");
        assertTrue(player.isPlaying());
        AppRun.idle(1000);
        assertFalse(player.isPlaying());
        int at = player.getCurrentPosition();
        assertTrue("at " + at, at >= 1400 && at < 1700);
        assertEquals("一。", ((TextView) scene.findViewById(R.id.cnDTV)).getText().toString());
        scene.findViewById(R.id.nextDIB).performClick();
        AppRun.idle(100);
        assertEquals("二。", ((TextView) scene.findViewById(R.id.cnDTV)).getText().toString());
        assertTrue(player.isPlaying());
        at = player.getCurrentPosition();
        assertTrue("at " + at, at >= 1500 && at < 1700);
    }

    /** Manual scene: the sound button pauses and replays; back from a page to a picture line shows a picture; after the end prompt is cancelled a word tap still works. */
    @Test
    public void manualSceneSoundBackAndEndPrompt() throws Exception {
        U5 book = BookData.textBook(7109, "Scene Six", "Lesson 1");
        byte[] sound = MediaData.sound(145);
        com.evdario.bean.D1 page = MediaData.line(3, 1, 3, "Read it.", "读。", 2, 0, 2000, "zip=scene/w.mp3");
        page.u3 = 3;
        page.u10 = "zip=page/2.html";
        MediaData.addToBook(BookData.localBookFile(7109), "{\"UUD\":1}", MediaData.entry("scene/w.mp3", sound),
                MediaData.line(1, 1, 1, "One.", "一。", 2, 0, 0, "zip=scene/w.mp3"),
                MediaData.line(2, 1, 2, "Two.", "二。", 2, 0, 1000, "zip=scene/w.mp3"), page);
        MediaData.mediaOf(sound, 3000);
        Chapter chapter = MediaJobsTest.openChapter(house, book);
        chapter.findViewById(R.id.sceneBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mideoStartBtn).performClick();
        Dialog scene = ShadowDialog.getLatestDialog();
        AppRun.idle(300);
        android.media.MediaPlayer player = playerField(scene, "audioPlayer");
        // Sets the shadow's invalid-state behavior to EMULATE before the sound button is pressed,
        // so calls made in a wrong player state are handled by emulation.
        shadowOf(player).setInvalidStateBehavior(org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The first sound press pauses and the second replays.
        scene.findViewById(R.id.soundDIB).performClick();
        assertFalse(player.isPlaying());
        scene.findViewById(R.id.soundDIB).performClick();
        assertTrue(player.isPlaying());
        AppRun.idle(1000);
        scene.findViewById(R.id.nextDIB).performClick();
        AppRun.idle(1200);
        scene.findViewById(R.id.nextDIB).performClick();
        AppRun.idle(100);
        scene.findViewById(R.id.soundDIB).performClick();
        scene.findViewById(R.id.prevDIB).performClick();
        assertTrue(((android.view.ViewGroup) scene.findViewById(R.id.mideoMediaLL)).getChildAt(0) instanceof ImageView);
        // Next returns to the last line. After 1300 ms the end prompt shows, and its negative
        // button cancels it.
        scene.findViewById(R.id.nextDIB).performClick();
        AppRun.idle(1300);
        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(house.getString(R.string.mideo_dialog_msg), shadowOf(end).getMessage().toString());
        end.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The first word view of the English line. An ACTION_UP touch on it must leave the scene
        // showing after the prompt was cancelled.
        TextView text = (TextView) ((android.view.ViewGroup) scene.findViewById(R.id.mideoEnLL)).getChildAt(0);
        assertEquals("Read it.", text.getText().toString());
        text.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(scene.isShowing());
    }

    /** Playlist choice: a tap and invert pick the units; for an MP3 book (type 1000) unit 0 is never read; repeat replays. */
    @Test
    public void readListSelectionRulesAndRepeat() throws Exception {
        // This type number makes an MP3 book, in which unit 0 ("Intro") has a file but is never
        // read.
        U5 book = BookData.localBook(BookData.book(7110, "Mp3 Units", 31011091), "Intro", "Unit 1", "Unit 2");
        MediaData.media(MediaJobsTest.unitFile(book, 0, MediaData.sound(51)).getPath(), 1000);
        MediaData.media(MediaJobsTest.unitFile(book, 1, MediaData.sound(52)).getPath(), 2000);
        MediaData.media(MediaJobsTest.unitFile(book, 2, MediaData.sound(53)).getPath(), 3000);
        com.evdario.view.ReadList list = AppRun.start(new Intent(house, com.evdario.view.ReadList.class));
        AppRun.idle(200);
        android.widget.ListView units = (android.widget.ListView) list.findViewById(R.id.readListView);
        assertEquals(3, units.getAdapter().getCount());
        // Tapping row 1 selects one unit. bt_deselectall then inverts the choice, leaving rows 0
        // and 2.
        units.performItemClick(units.getChildAt(1), 1, 0);
        TextView count = (TextView) list.findViewById(R.id.readlistTextView);
        assertEquals("已选中1项", count.getText().toString());
        list.findViewById(R.id.bt_deselectall).performClick();
        assertEquals("已选中2项", count.getText().toString());
        ((android.widget.CheckBox) list.findViewById(R.id.readlistCheckBox)).setChecked(true);
        // With readlistCheckBox checked just before, reading starts. A warning is confirmed if one
        // shows.
        list.findViewById(R.id.readlistReadBtn).performClick();
        AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
        if (warn != null && warn.isShowing()) {
            warn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.idle(10);
        }
        // Unit 0 skipped and unit 1 inverted away leave unit 2 at 3000 ms. 3050 ms later it plays
        // again because repeat is on.
        assertEquals("unit 0 is skipped, unit 1 was inverted away", 3000, playing());
        AppRun.idle(3050);
        assertEquals("repeat", 3000, playing());
        assertTrue(list.isFinishing());
    }

    /** A second playlist screen showing a shorter book leaves the first screen's rows readable. */
    @Test
    public void readListBesideAShorterOneKeepsItsRows() throws Exception {
        BookData.textBook(7111, "Two Units", "D", "E");
        BookData.textBook(7112, "Three Units", "A", "B", "C");
        // Two playlist screens. The first shows the three-unit book, and the second switches its
        // readlistSpinner to position 1.
        com.evdario.view.ReadList first = AppRun.start(new Intent(house, com.evdario.view.ReadList.class));
        AppRun.idle(200);
        com.evdario.view.ReadList second = AppRun.start(new Intent(house, com.evdario.view.ReadList.class));
        AppRun.idle(200);
        ((android.widget.Spinner) second.findViewById(R.id.readlistSpinner)).setSelection(1);
        AppRun.idle(200);
        android.widget.ListView units = (android.widget.ListView) first.findViewById(R.id.readListView);
        // The first screen's adapter must still build row 2 as "C" and unchecked after the second
        // screen changed book.
        View row = units.getAdapter().getView(2, null, units);
        assertEquals("C", ((TextView) row.findViewById(R.id.item_tv)).getText().toString());
        assertFalse(((android.widget.CheckBox) row.findViewById(R.id.item_cb)).isChecked());
    }

    /**
     * setChecked runs the radio button's change listeners without a click.
     */
    private static void check(Dialog d, int id) {
        ((android.widget.RadioButton) d.findViewById(id)).setChecked(true);
    }

    /** One picture: a tap switches between fit and actual size; captions go with their pictures; a missing picture closes the viewer. */
    @Test
    public void pictureViewersSizeCaptionAndMissing() throws Exception {
        String a = MediaData.put("pics/one.png", MediaData.png(30, 20));
        String b = MediaData.put("pics/two.png", MediaData.png(16, 12));
        ImageViewDialog one = new ImageViewDialog(house, a);
        one.show();
        AppRun.idle(400);
        ImageView view = (ImageView) one.findViewById(R.id.picIV);
        assertEquals(30, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        // Taps alternate the scale type: CENTER_INSIDE, then CENTER, then CENTER_INSIDE again.
        view.performClick();
        assertEquals(ScaleType.CENTER_INSIDE, view.getScaleType());
        view.performClick();
        assertEquals(ScaleType.CENTER, view.getScaleType());
        view.performClick();
        assertEquals(ScaleType.CENTER_INSIDE, view.getScaleType());
        // The screen button requests landscape on the host activity.
        one.findViewById(R.id.screenIBtn).performClick();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, house.getRequestedOrientation());
        one.dismiss();

        // The caption is given with a backslash and an n as two characters, and the dialog shows a
        // real line break there. The second picture has no caption, so the caption view is empty
        // for it.
        PicDialog pics = new PicDialog(house, new String[] { a, b }, new String[] { "First\\nline" });
        pics.show();
        AppRun.idle(400);
        TextView caption = (TextView) pics.findViewById(R.id.sentenceTV);
        assertEquals("First\nline", caption.getText().toString());
        pics.findViewById(R.id.NextIBtn).performClick();
        assertEquals(16, ((BitmapDrawable) ((ImageView) pics.findViewById(R.id.picIV)).getDrawable()).getBitmap().getWidth());
        assertEquals("", caption.getText().toString());
        pics.dismiss();

        // A picture missing on the server makes the viewer toast and close.
        ImageViewDialog none = new ImageViewDialog(house, MediaData.url("pics/none.png"));
        none.show();
        AppRun.idle(400);
        assertEquals("获取图片失败，请重试。", ShadowToast.getTextOfLatestToast());
        assertFalse(none.isShowing());
    }

    /** A wallpaper from the current book (zip=); error paths: a wallpaper missing on the server, a video without an address. */
    @Test
    public void bookWallpaperAndMissingMediaAreTold() throws Exception {
        // zip= reads the picture from the current book, so AppState.bookId is set before the call.
        U5 book = BookData.textBook(7109, "Picture Book", "Lesson 1");
        MediaData.addToBook(BookData.localBookFile(7109), null, MediaData.entry("pics/w2.png", MediaData.png(20, 10)));
        AppState.bookId = book.getId();
        // No idle follows. The 20-pixel-wide wallpaper and the toast are in place when the call
        // returns.
        WallpaperUtils.applyWallpaper(house, "zip=pics/w2.png");
        android.graphics.Bitmap wall = shadowOf(android.app.WallpaperManager.getInstance(house))
                .getBitmap(android.app.WallpaperManager.FLAG_SYSTEM);
        assertEquals(20, wall.getWidth());
        assertEquals("新壁纸设置成功！", ShadowToast.getTextOfLatestToast());

        // A server picture that does not exist leaves its own toast.
        WallpaperUtils.applyWallpaper(house, MediaData.url("pics/nowall.png"));
        assertEquals("壁纸文件下载失败，请重试。", ShadowToast.getTextOfLatestToast());
        // A VideoViewer started without a uri extra toasts instead of playing.
        AppRun.start(new Intent(house, VideoViewer.class));
        assertEquals("播放网址为空。", ShadowToast.getTextOfLatestToast());
    }
}
