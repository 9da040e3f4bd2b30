package com.evdario.bean;

import com.evdario.woo.Record;

/** A file embedded in a book file. */
public class U8 extends Record {
    public String id;
    public byte[] u1;
    public byte[] u2;

    public U8() {
    }

    public byte[] getU1() {
        return u1;
    }

    public byte[] getU2() {
        return u2;
    }
}
