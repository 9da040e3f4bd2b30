/*
 * Builds the media fixtures the media tests share: it writes files under the test content server's
 * data folder and returns their http addresses, makes sound and PNG byte arrays, writes chapter
 * config and extra rows into a book's database file, and tells Robolectric's ShadowMediaPlayer how
 * long given media last. Durations are known either by exact path (media) or by file content
 * (mediaOf). Content matches are kept in two parallel static lists, which livePlayer() empties
 * before each test. waitFor and sameBytes let tests wait on the running app and compare the files
 * it wrote.
 */
package com.evdario.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import java.lang.reflect.Field;

import javax.imageio.ImageIO;


import com.evdario.bean.CatalogItem;
import com.evdario.bean.D1;
import com.evdario.bean.Section;
import com.evdario.bean.U8;
import com.evdario.woo.Database;
import com.evdario.woo.Storage;
import com.evdario.woo.StorageFactory;

import java.util.ArrayList;
import java.util.List;


import me.misavex.library.newconceptuu.AppRun;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Media test data made at test time: server files, sounds, pictures, and what the host player knows of them. */
public final class MediaData {

    /** Writes data at the content server's files/path; returns its http address. */
    public static String put(String path, byte[] data) throws Exception {
        // AppRun.server() is called before AppRun.serverData is read, and its result is not used
        // here. The parent folders are created so that nested paths such as "lessons/l1.mp3" can
        // be written.
        AppRun.server();
        File f = new File(AppRun.serverData, "files/" + path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return url(path);
    }

    /**
     * Joins the host that AppRun.server() reports with the same relative path that put() writes
     * under files/. A path that was never put therefore gives an address the server holds no file
     * for, which the missing-file tests use.
     */
    public static String url(String path) throws Exception {
        return "http://" + AppRun.server().getHost() + "/" + path;
    }

    /** Some bytes standing for an encoded sound (the host player is told its length by media()). */
    public static byte[] sound(int n) {
        // n must be at least 3, because the first three bytes are always written. The rest count
        // up from 3 and wrap as bytes, so arrays of different lengths differ in content. mediaOf
        // relies on this to tell sounds apart.
        byte[] b = new byte[n];
        b[0] = 'I'; b[1] = 'D'; b[2] = '3';
        for (int i = 3; i < n; i++) b[i] = (byte) i;
        return b;
    }

    /** A real PNG picture of w x h pixels. */
    public static byte[] png(int w, int h) throws Exception {
        // A new TYPE_INT_RGB image starts all zero, and one pixel is set so the picture is not
        // blank. Tests read back only its size: png(40, 30) decodes to a bitmap 40 pixels wide.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * Parallel lists: sounds.get(i) lasts lengths.get(i) milliseconds. Both grow only in mediaOf
     * and are emptied only by livePlayer().
     */
    private static final List<byte[]> sounds = new ArrayList<byte[]>();
    private static final List<Integer> lengths = new ArrayList<Integer>();

    /** Tells the host media player that the file at path lasts durationMs. */
    public static void media(String path, int durationMs) {
        // Registered by exact path string, so the path must match the one the app later hands its
        // player, for example AppConfig.rootPath + "lessons/l1.mp3".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /**
     * Tells the host media player that any file holding these bytes lasts durationMs, for files
     * the app names itself (temporary and cache files).
     */
    public static void mediaOf(byte[] data, int durationMs) {
        // Each call installs a fresh provider, but every provider reads the same static lists, so
        // all sounds registered so far stay known. The provider reads DataSource's private
        // dataSource field by reflection to get a path, then compares that file's whole content
        // with each array in turn. The first match wins, so registering the same bytes twice keeps
        // the earlier length. On any exception, or with no match, it returns null and the media
        // stays unknown.
        sounds.add(data);
        lengths.add(durationMs);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource ds) {
                try {
                    Field f = DataSource.class.getDeclaredField("dataSource");
                    f.setAccessible(true);
                    String path = (String) f.get(ds);
                    for (int i = 0; i < sounds.size(); i++) {
                        if (sameBytes(new File(path), sounds.get(i))) return new ShadowMediaPlayer.MediaInfo(lengths.get(i), 0);
                    }
                } catch (Exception e) {
                }
                return null;
            }
        });
    }

    /** Writes into a book file: every chapter's feature config (CatalogItem u3) if not null, and more rows. */
    public static void addToBook(File book, String config, Object... rows) {
        Storage s = StorageFactory.getInstance().createStorage();
        s.open(book.getPath(), 524288L);
        Database db = new Database(s, true);
        // The config changes and the new rows all go into one transaction, which is committed
        // before the storage is closed.
        db.beginTransaction();
        if (config != null) {
            // "id>0" selects every catalog item with a positive id. Each one gets the same config
            // string in u3 and is saved with modify().
            for (CatalogItem c : db.select(CatalogItem.class, "id>0", true)) {
                c.u3 = config;
                c.modify();
            }
        }
        // The tests pass U8 entries, Section and D1 records here. They pass none when only the
        // config changes.
        for (Object r : rows) db.addRecord(r);
        db.commitTransaction();
        s.close();
    }

    /** A file stored in a book (what a zip= source names). */
    public static U8 entry(String name, byte[] data) {
        U8 e = new U8();
        e.id = name;
        e.u1 = data;
        return e;
    }

    /** A lesson section starting at fromMs. */
    public static Section section(long id, long fromMs, String title) {
        Section s = new Section();
        s.id = id;
        s.u1 = fromMs;
        s.u2 = "";
        s.u3 = title;
        return s;
    }

    /** A scene line of a unit: kind 1 picture scene, speaker, start time, media (zip=...). */
    public static D1 line(long id, long unit, int order, String en, String cn, int speaker, int startMs, int offsetMs, String media) {
        D1 d = new D1();
        d.id = id;
        d.u1 = unit;
        d.u2 = order;
        d.u3 = 1;
        d.u4 = en;
        d.u5 = cn;
        d.u6 = speaker;
        d.u7 = startMs;
        d.u8 = offsetMs;
        d.u9 = media;
        d.u10 = "";
        d.u11 = "";
        d.u15 = "";
        return d;
    }

    /** A live, reset player (AppRun.livePlayer) and no media known by content yet. */
    public static void livePlayer() throws Exception {
        // Emptying the lists first means sounds registered by an earlier test no longer match any
        // file.
        sounds.clear();
        lengths.clear();
        AppRun.livePlayer();
    }

    /** Runs the app (main looper and workers) until the condition holds, up to 15 s of clock time. */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // The limit is 15000 ms. The result is whatever AppRun.until reports, and callers assert
        // that it is true.
        return AppRun.until(15000, done);
    }

    public static boolean sameBytes(File f, byte[] data) throws Exception {
        // A missing path or a folder gives false rather than an exception. Otherwise the whole
        // file is read and compared byte for byte with data.
        return f.isFile() && java.util.Arrays.equals(java.nio.file.Files.readAllBytes(f.toPath()), data);
    }
}
