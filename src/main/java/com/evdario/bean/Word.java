package com.evdario.bean;

import com.evdario.woo.Record;

/** A dictionary entry. */
public class Word extends Record {
    public String id;
    public String u1;
    public String u2;
    public int u9;

    public Word() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getU1() {
        return u1;
    }

    public void setU1(String u1) {
        this.u1 = u1;
    }

    public String getU2() {
        return u2;
    }

    public void setU2(String u2) {
        this.u2 = u2;
    }

    public int getU9() {
        return u9;
    }

    public void setU9(int u9) {
        this.u9 = u9;
    }
}
