/*
 * Builds test fixtures through the app's own classes. prepare resets static app state and the
 * shelf store for a test, and book and localBook create shelf records. writeBookFile, putValue and
 * putFile fill woo store files through Storage and Database. serverBook, serverBookFile and
 * serverFile place data under AppRun.serverData for the test content server. prepare must run
 * first, since the record and file helpers rely on the app context and storage root it sets.
 */
package com.evdario;

import android.content.Context;

import com.evdario.bean.CatalogItem;
import com.evdario.bean.Question;
import com.evdario.bean.U5;
import com.evdario.bean.U8;
import com.evdario.courses.BookApi;
import com.evdario.util.AppState;
import com.evdario.util.BookDataStore;
import com.evdario.util.ItemQueue;
import com.evdario.util.StoragePaths;
import com.evdario.util.StringUtils;
import com.evdario.view.Download;
import com.evdario.woo.Database;
import com.evdario.woo.KeyValue;
import com.evdario.woo.Storage;
import com.evdario.woo.StorageFactory;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import me.misavex.library.newconceptuu.AppRun;

/**
 * Test books, stored the way the app stores them: the shelf record (U5 in local.woo, through
 * BookDataStore), the book file (a woo store with CatalogItem + Question rows) and the server side
 * (AppRun.serverData books/<id>.json for queryBook, files/books/u<id/500>/u<id>.jet to download).
 */
public final class BookData {
    /** Type codes (TYPE_BOOK = last digit): 1 text (Chapter), 2 bilingual, 5 ChapterTwo, 7 zip. */
    public static final int TEXT = 31010091;
    public static final int BILINGUAL = 31010092;

    private BookData() { }

    /** Per test, before any other call: device id (as AppRun.launch), app context, device key,
     *  storage root of this test's data dir, a fresh shelf store (the last test's is closed), the
     *  content server started (AppRun.server()). */
    public static Context prepare() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppRun.server();
        AppRun.setDeviceId("robolectric-device-01");
        StringUtils.appContext = app;
        AppState.deviceKey = AppState.getSecretKey(app);
        StoragePaths.initRootPath();
        // Closes any shelf store left open, so the next use of the shelf opens one under this
        // test's storage root.
        resetStore();
        BookDataStore.listBooks(app);
        // Static fields survive from one test to the next, so the queued items, the download
        // target and the current book, chapters and page are cleared here.
        ItemQueue.getInstance().drainAll();
        Download.returnTarget = 0;
        AppState.books = null;
        AppState.chapters = null;
        AppState.currentBook = null;
        AppState.bookId = 0;
        AppState.pageIndex = 0;
        return app;
    }

    /** Closes and forgets the shelf store (call after a test: its folder goes with the test). */
    public static void resetStore() throws Exception {
        BookDataStore.commitAndClose();
        AppRun.forgetStore();
    }

    /** A shelf record as parseBookInfo makes it (not saved): version 1, price 0, kind 1. */
    public static U5 book(long id, String name, int typeCode) {
        U5 b = new U5();
        b.setId(id);
        b.setU1(name);
        b.setU2(name + " EN");
        b.setU3(typeCode);
        b.setU4(1);
        b.setU5(0);
        // One above the current maximum sort key, so records made in turn get rising keys.
        b.setU6(BookDataStore.getMaxSortKey() + 1);
        b.setU7(1);
        b.setU11("");
        b.setU12("");
        b.setU13("");
        b.setU14("{\"desc\":\"\",\"ad\":0,\"url\":\"\"}");
        b.setU15(0);
        return b;
    }

    /** A local text book: record saved on the shelf and its book file written with the chapters
     *  (default "Lesson 1", "Lesson 2"). Returns the stored record (name decrypted). */
    public static U5 textBook(long id, String name, String... chapters) throws Exception {
        return localBook(book(id, name, TEXT), chapters);
    }

    public static U5 localBook(U5 b, String... chapters) throws Exception {
        BookDataStore.saveBook(StringUtils.appContext, b);
        writeBookFile(localBookFile(b.getId()), chapters);
        // Returns the record read back from the shelf rather than b, so the caller sees what the
        // app stored.
        return AppState.findBook(b.getId());
    }

    /** Where the app looks for a book's file (data/u<id>.woo under the storage root). */
    public static File localBookFile(long id) {
        return new File(StoragePaths.getTypeDir(id, 1) + StoragePaths.getBookFileName(id));
    }

    /** Writes a book file: chapter i (1-based) is CatalogItem id i, u1 title, u2 title + " EN",
     *  u4 order; its Question (id i) holds "Text of <title>." (u1) and "<title> translation." (u2). */
    public static void writeBookFile(File f, String... chapters) {
        if (chapters.length == 0) chapters = new String[] {"Lesson 1", "Lesson 2"};
        // The old file is deleted first because Storage.open reuses an existing store, and
        // addRecord would add these rows beside the old ones.
        f.getParentFile().mkdirs();
        f.delete();
        Storage s = StorageFactory.getInstance().createStorage();
        s.open(f.getPath(), 524288L);
        Database db = new Database(s, true);
        // All rows go in one transaction, committed before the store is closed.
        db.beginTransaction();
        for (int i = 0; i < chapters.length; i++) {
            CatalogItem c = new CatalogItem();
            c.id = i + 1;
            c.u1 = chapters[i];
            c.u2 = chapters[i] + " EN";
            c.u3 = "";
            // Example: chapters {"A","B"} give CatalogItem 1 "A" with u4 0 and CatalogItem 2 "B"
            // with u4 1, each followed by its Question with the same id.
            c.u4 = i;
            db.addRecord(c);
            Question q = new Question();
            q.id = i + 1;
            q.u1 = "Text of " + chapters[i] + ".";
            q.u2 = chapters[i] + " translation.";
            q.u3 = "";
            q.u4 = "";
            db.addRecord(q);
        }
        db.commitTransaction();
        s.close();
    }

    /** Adds a KeyValue entry (e.g. "UU_HTML_COVER") to a book file. */
    public static void putValue(File bookFile, String key, String value) {
        KeyValue kv = new KeyValue();
        kv.key = key;
        kv.value = value;
        add(bookFile, kv);
    }

    /** Adds an embedded file (U8: id = path, u1 empty, u2 = the bytes) to a book file. */
    public static void putFile(File bookFile, String path, byte[] data) {
        U8 f = new U8();
        f.id = path;
        f.u1 = new byte[0];
        f.u2 = data;
        add(bookFile, f);
    }

    private static void add(File bookFile, Object record) {
        // Opens the existing book file without clearing it, so the record is added to the rows
        // already there; the record's table is made on first use.
        Storage s = StorageFactory.getInstance().createStorage();
        s.open(bookFile.getPath(), 524288L);
        Database db = new Database(s, true);
        db.beginTransaction();
        db.addRecord(record);
        db.commitTransaction();
        s.close();
    }

    /** Server record for queryBook (books/<id>.json), in parseBookInfo's format; woo packs
     *  u15, u7 (kind), u5 (price), ad, u10 in the order the book's id and flag select. */
    public static String serverBook(long id, String name, int typeCode, int version, int price) throws Exception {
        int[][] order = {{0, 1, 2, 3, 4}, {2, 0, 1, 4, 3}, {2, 3, 4, 0, 1}, {3, 4, 1, 2, 0}, {3, 2, 0, 1, 4}, {0, 1, 4, 3, 2}};
        long[] slots = {0, 1, price, 0, 0};
        // Example: id 9501 with TEXT gives 47505/3 = 15835 plus 62020182/3 = 20673394, a sum of
        // 20689229, and 20689229 % 6 = 5, which selects the permutation {0,1,4,3,2}.
        int c = (int) ((5L * id / 3L + typeCode * 2 / 3) % 6L);
        String[] parts = new String[5];
        // slots[i] goes to position order[c][i]. With c = 5 and price 0 the parts read
        // "0;1;0;0;0", and a price of 3 would sit in the last place. c is negative only for
        // negative inputs.
        for (int i = 0; i < 5; i++) parts[order[c < 0 ? 0 : c][i]] = "" + slots[i];
        JSONObject j = new JSONObject();
        j.put("id", id).put("flag", typeCode).put("woo", String.join(";", parts));
        j.put("bookName", name).put("bookName2", name + " EN").put("version", version);
        j.put("href", "").put("file", "").put("desc", "about " + name).put("url", "");
        // The same JSON text is also returned to the caller.
        write(new File(AppRun.serverData, "books/" + id + ".json"), j.toString().getBytes("UTF-8"));
        return j.toString();
    }

    /** The downloadable book file on the server (files/books/u<id/500>/u<id>.jet), same format. */
    public static File serverBookFile(long id, String... chapters) {
        File f = new File(AppRun.serverData, "files/" + BookApi.getBookDir(id) + "/u" + id + ".jet");
        writeBookFile(f, chapters);
        return f;
    }

    /** A server file under files/ (path relative to it). */
    public static File serverFile(String path, byte[] data) throws Exception {
        File f = new File(AppRun.serverData, "files/" + path);
        write(f, data);
        return f;
    }

    public static void write(File f, byte[] data) throws Exception {
        // Parent folders are created and an existing file is overwritten; the stream is closed
        // even if the write fails.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
