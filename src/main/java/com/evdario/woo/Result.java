/*
 * Holds a list that Database.select fills in full. The object is both the Iterable and its own
 * Iterator, so its rows can be walked only once and a second loop sees nothing.
 */
package com.evdario.woo;

import java.util.Iterator;
import java.util.List;

/** Rows of a select, loaded at once, so they stay usable after the store is closed. */
public class Result<T> implements Iterator<T>, Iterable<T> {
    private final List<T> rows;
    private int next = 0;

    Result(List<T> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public T next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        return rows.get(next++);
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public Iterator<T> iterator() {
        return this;
    }
}
