/*
 * Wraps one SQLiteDatabase handle, opened read-write from a path or read-only from a
 * CompressedFile; Database reads it through the package fields db and readOnly.
 */
package com.evdario.woo;

import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/** One store file, an SQLite database. */
public class Storage {
    SQLiteDatabase db;
    boolean readOnly;

    /** Opens for reading and writing; the file is created if missing. */
    public void open(String path, long pagePool) {
        open(path, false);
    }

    /** Opens read-only; the file must exist. */
    public void open(CompressedFile file, long pagePool) {
        // A read-only open cannot create a file, so a missing one is reported with its path before
        // SQLite is asked.
        if (!new File(file.path).isFile()) {
            throw new RuntimeException("no store file: " + file.path);
        }
        open(file.path, true);
    }

    private void open(String path, boolean readOnly) {
        int flags = SQLiteDatabase.NO_LOCALIZED_COLLATORS
                | (readOnly ? SQLiteDatabase.OPEN_READONLY
                        : SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
        // keep a bad file in place: the callers decide whether to delete it
        SQLiteDatabase d = SQLiteDatabase.openDatabase(path, null, flags, new DatabaseErrorHandler() {
            public void onCorruption(SQLiteDatabase dbObj) {
            }
        });
        try {
            // SQLite reads the file lazily; this query forces the header to be read, so a file
            // that is not a database fails here, and the handle is closed before the error is
            // rethrown.
            Cursor c = d.rawQuery("SELECT count(*) FROM sqlite_master", null);
            c.close();
        } catch (RuntimeException e) {
            d.close();
            throw e;
        }
        this.db = d;
        this.readOnly = readOnly;
    }

    /** Changes are written when each transaction commits. */
    public void commit() {
    }

    public void gc() {
    }

    public void close() {
        if (db != null) {
            db.close();
        }
    }
}
