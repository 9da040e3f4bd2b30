/*
 * Builds test books on disk in the form the app reads. paperBook saves a shelf record through
 * BookDataStore, then writes a fresh book file through the storage and Database classes. That file
 * holds two chapter rows plus whatever rows the caller passes. question and part fill ExamQuestion
 * and Bookmark rows field by field, and standardPaper puts one header, one part and four questions
 * together for paperBook.
 */
package com.evdario.tests;

import com.evdario.BookData;
import com.evdario.bean.Bookmark;
import com.evdario.bean.CatalogItem;
import com.evdario.bean.ExamQuestion;
import com.evdario.bean.U5;
import com.evdario.util.AppState;
import com.evdario.util.BookDataStore;
import com.evdario.util.StringUtils;
import com.evdario.woo.Database;
import com.evdario.woo.Storage;
import com.evdario.woo.StorageFactory;

import java.io.File;

/**
 * A book with a chapter test, stored as the app stores it: the shelf record and a book file whose
 * chapters (CatalogItem) carry "UUT" (the reader's test button), the test's parts (Bookmark: the
 * paper header with u7 0, then the parts) and their questions (ExamQuestion, u1 = part id).
 * WordRepository reads every Bookmark/ExamQuestion row of the file, so a file holds one paper.
 */
public final class Papers {
    /** TYPE_BOOK 3: the multimedia reader (Weber), whose test button reads "UUT". */
    public static final int WEB = 31010093;

    /** Paper of chapter 1: header 100, its one part 101. */
    public static final long HEADER = 100, PART = 101;

    private Papers() { }

    /** One question: type 0 single, 1 multi, 2 fill-in, 3 essay. */
    public static ExamQuestion question(long id, long part, int order, int type, int count, String answer, String reference, float weight) {
        // Fields not passed in are fixed: every question gets the same explanation text and a
        // title built from its id (id 3 gives "Question 3"), and u10 repeats the order.
        ExamQuestion q = new ExamQuestion();
        q.id = id;
        q.u1 = part;
        q.u2 = order;
        q.u5 = type;
        q.u6 = count;
        q.u7 = 0;
        q.u8 = answer;
        q.u9 = "Because.";
        q.u10 = order;
        q.u12 = weight;
        q.u14 = reference;
        q.u15 = "Question " + id;
        return q;
    }

    public static Bookmark part(long id, long chapter, int order, int kind, String title, int seconds, String text) {
        // u6 repeats the order, u8 is empty and u11 is always 10, whatever is passed.
        Bookmark p = new Bookmark();
        p.id = id;
        p.u1 = chapter;
        p.u2 = order;
        p.u3 = title;
        p.u5 = seconds;
        p.u6 = order;
        p.u7 = kind;
        p.u8 = "";
        p.u9 = text;
        p.u11 = 10;
        return p;
    }

    /** The book file's only paper (the app reads every paper and question row of the file): a header
     *  (paperSeconds for the whole paper) and one part (partSeconds) with a question of each type. */
    public static Object[] standardPaper(int paperSeconds, int partSeconds) {
        // All four questions belong to PART and use the question() type codes: type 0 with answer
        // "1" (weight 2), type 1 with "0,2" (weight 0), type 2 with reference "go;went" (weight
        // 1.5), and type 3 as an essay (weight 5).
        return new Object[] {
            part(HEADER, 1, 0, 0, "Unit 1 test", paperSeconds, "Read the part and answer."),
            part(PART, 1, 1, 3, "Part 1", partSeconds, "Choose, fill in and write."),
            question(1, PART, 1, 0, 3, "1", "", 2f),
            question(2, PART, 2, 1, 3, "0,2", "", 0f),
            question(3, PART, 3, 2, 2, "", "go;went", 1.5f),
            question(4, PART, 4, 3, 1, "", "A short essay.", 5f),
        };
    }

    /** Saves a shelf record of type WEB and writes its book file: chapters "Lesson 1", "Lesson 2"
     *  (both with the test button) plus the given rows. Call BookData.prepare() first. */
    public static U5 paperBook(long id, Object... rows) throws Exception {
        U5 b = BookData.book(id, "Test book " + id, WEB);
        BookDataStore.saveBook(StringUtils.appContext, b);
        File f = BookData.localBookFile(id);
        f.getParentFile().mkdirs();
        // Deletes any older file for the id, so the new file holds only these rows and one paper.
        f.delete();
        Storage s = StorageFactory.getInstance().createStorage();
        s.open(f.getPath(), 524288L);
        Database db = new Database(s, true);
        db.beginTransaction();
        // Two chapters with ids 1 and 2 and u4 0 and 1, each carrying the UUT flag in its JSON.
        for (int i = 0; i < 2; i++) {
            CatalogItem c = new CatalogItem();
            c.id = i + 1;
            c.u1 = "Lesson " + (i + 1);
            c.u2 = "Lesson " + (i + 1) + " EN";
            c.u3 = "{\"UUT\":1}";
            c.u4 = i;
            db.addRecord(c);
        }
        // Caller rows are added in the given order inside the same transaction as the chapters.
        for (Object r : rows) {
            db.addRecord(r);
        }
        // Commits and closes before returning, so the file is complete when a reader opens it.
        db.commitTransaction();
        s.close();
        // Returns the record as findBook reads it back from the store, not the object built above.
        return AppState.findBook(id);
    }
}
