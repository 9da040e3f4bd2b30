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
    private Activity house;

    @Before
    public void setUp() throws Exception {
        house = AppRun.launch();
        MediaData.livePlayer();
    }

    private static int row(ListView list, int position) {
        View b = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.lreadBtn);
        return shadowOf(b.getBackground()).getCreatedFromResId();
    }

    /** J41: the lesson file names the audio and the section times; the audio is fetched, played, rows follow it, a tap seeks. */
    @Test
    public void lessonPlayerPlaysSectionBySection() throws Exception {
        byte[] sound = MediaData.sound(300);
        String mp3 = MediaData.put("lessons/l1.mp3", sound);
        String ref = MediaData.put("lessons/l1.json", ("{\"wooid\":7,\"url\":\"" + mp3 + "\",\"local\":\"/sdcard/evdario.com/lessons/l1.mp3\","
                + "\"woos\":[{\"from\":0},{\"from\":4000},{\"from\":9000}]}").getBytes("UTF-8"));
        String local = AppConfig.rootPath + "lessons/l1.mp3";
        MediaData.media(local, 12000);
        LessonDialog dialog = new LessonDialog(house, ref);
        dialog.show();
        AppRun.idle(500);
        assertTrue(MediaData.sameBytes(new File(local), sound));
        assertTrue(AudioPlayer.getInstance().isPlaying());
        assertEquals(12000, AudioPlayer.getInstance().getDuration());
        ListView list = (ListView) dialog.findViewById(R.id.lessonListView);
        assertEquals(3, list.getAdapter().getCount());
        AppRun.idle(4500);
        assertEquals(R.drawable.read2, row(list, 1));
        list.performItemClick(list.getChildAt(2), 2, 0);
        AppRun.idle(400);
        int at = AudioPlayer.getInstance().getPosition();
        assertTrue("at " + at, at >= 9000 && at < 9600);
        assertEquals(R.drawable.read2, row(list, 2));
        assertEquals(R.drawable.read1, row(list, 1));
        dialog.findViewById(R.id.lessonCloseBtn).performClick();
        assertFalse(AudioPlayer.getInstance().isPlaying());
    }

    /** J44: the sentence's audio is fetched and played after the dialog opens; the user records and plays the recording. */
    @Test
    public void oralPracticePlaysTheSentenceAndTheRecording() throws Exception {
        byte[] sound = MediaData.sound(200);
        String url = MediaData.put("oral/s1.mp3", sound);
        String cached = StoragePaths.getOralFilePath(url, AppState.bookId);
        MediaData.media(cached, 3000);
        OralDialog dialog = new OralDialog(house, "Good morning.", "早上好。", url);
        dialog.show();
        AppRun.idle(800);
        assertTrue(MediaData.sameBytes(new File(cached), sound));
        assertTrue(AudioPlayer.getInstance().isPlaying());
        assertEquals(3000, AudioPlayer.getInstance().getDuration());

        TextView hint = (TextView) dialog.findViewById(R.id.oralRTextView);
        dialog.findViewById(R.id.oralRecordBtn).performClick();
        dialog.findViewById(R.id.oralRStartBtn).performClick();
        assertEquals("正在录音...", hint.getText().toString());
        dialog.findViewById(R.id.oralRStartBtn).performClick();
        assertEquals("已经停止录音。", hint.getText().toString());
        MediaData.media(StoragePaths.getRecordTempPath(), 1500);
        dialog.findViewById(R.id.oralRPlayBtn).performClick();
        assertEquals("正在播放录音...", hint.getText().toString());
        AppRun.idle(2000);
        assertEquals("播放录音结束。", hint.getText().toString());
    }

    /** J46: the video named by the uri extra plays from the download host; prepared hides the spinner; BACK closes. */
    @Test
    public void videoViewerPlaysTheUri() throws Exception {
        Intent intent = new Intent(house, VideoViewer.class).putExtra("uri", "http://203.0.113.10/video/a.mp4");
        VideoViewer viewer = AppRun.start(intent);
        VideoView video = (VideoView) viewer.findViewById(R.id.videoVV);
        assertEquals("http://" + AppConfig.downloadHost + "/video/a.mp4", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, viewer.findViewById(R.id.videoPB).getVisibility());
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(viewer.isFinishing());
    }

    /** J47: pictures from the server are shown one by one; auto slides every 3 s. */
    @Test
    public void picturesAreShownAndSlide() throws Exception {
        String a = MediaData.put("pics/a.png", MediaData.png(40, 30));
        String b = MediaData.put("pics/b.png", MediaData.png(20, 10));
        ImageViewDialog dialog = new ImageViewDialog(house, new String[] { a, b });
        dialog.show();
        AppRun.idle(500);
        ImageView view = (ImageView) dialog.findViewById(R.id.picIV);
        assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        dialog.findViewById(R.id.autoIBtn).performClick();
        AppRun.idle(200);
        assertEquals(20, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        AppRun.idle(3000);
        assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    /**
     * J48: a picture on the server is fetched for the wallpaper. The host's WallpaperManager cannot
     * load under this Robolectric (its shadow needs android.app.wallpaper.WallpaperDescription, absent
     * from API 35), so the job is followed up to that boundary: the picture fetched into the wallpaper cache.
     */
    @Test
    public void pictureIsFetchedForTheWallpaper() throws Exception {
        byte[] png = MediaData.png(64, 48);
        String url = MediaData.put("pics/wall.png", png);
        try {
            WallpaperUtils.applyWallpaper(house, url);
        } catch (NoClassDefFoundError hostHasNoWallpaperManager) {
        }
        assertTrue(MediaData.sameBytes(new File(StoragePaths.buildCachePath(url, "wallpaper")), png));
    }
}
