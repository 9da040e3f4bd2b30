package com.evdario.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import android.media.MediaPlayer;

import com.evdario.util.AudioPlayer;

import me.misavex.library.newconceptuu.AppRun;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Media test data made at test time: server files, sounds, pictures, and what the host player knows of them. */
public final class MediaData {

    /** Writes data at the content server's files/path; returns its http address. */
    public static String put(String path, byte[] data) throws Exception {
        AppRun.server();
        File f = new File(AppRun.serverData, "files/" + path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return url(path);
    }

    public static String url(String path) throws Exception {
        return "http://" + AppRun.server().getHost() + "/" + path;
    }

    /** Some bytes standing for an encoded sound (the host player is told its length by media()). */
    public static byte[] sound(int n) {
        byte[] b = new byte[n];
        b[0] = 'I'; b[1] = 'D'; b[2] = '3';
        for (int i = 3; i < n; i++) b[i] = (byte) i;
        return b;
    }

    /** A real PNG picture of w x h pixels. */
    public static byte[] png(int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Tells the host media player that the file at path lasts durationMs. */
    public static void media(String path, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /**
     * The app's one player, live and reset, as in a new process: a test that ended the app
     * (AppState.exitApp releases the player for good) leaves it null for the tests after it.
     */
    public static void livePlayer() throws Exception {
        AudioPlayer p = AudioPlayer.getInstance();
        Field f = AudioPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        if (f.get(p) == null) {
            MediaPlayer mp = new MediaPlayer();
            Constructor<?> c = Class.forName("com.evdario.util.AudioPlayer$1").getDeclaredConstructor(AudioPlayer.class);
            c.setAccessible(true);
            mp.setOnCompletionListener((MediaPlayer.OnCompletionListener) c.newInstance(p));
            f.set(p, mp);
        }
        p.reset();
    }

    public static boolean sameBytes(File f, byte[] data) throws Exception {
        return f.isFile() && java.util.Arrays.equals(java.nio.file.Files.readAllBytes(f.toPath()), data);
    }
}
