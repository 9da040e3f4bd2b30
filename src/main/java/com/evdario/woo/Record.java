/*
 * Stored objects extend this to carry their rowid and owning Database; oid 0 or no owner means
 * unbound, and modify() then does nothing.
 */
package com.evdario.woo;

/**
 * Base of every stored record: remembers the row it was loaded from so that modify() can write it back.
 */
public class Record implements Cloneable {
    long oid;
    Database owner;

    public void modify() {
        if (owner != null && oid > 0) {
            owner.update(this);
        }
    }

    /** Shallow copy that is not bound to any row. */
    public Object clone() {
        try {
            // super.clone copies every field, so the binding is cleared to keep the copy from
            // writing over the original's row.
            Record copy = (Record) super.clone();
            copy.oid = 0;
            copy.owner = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
