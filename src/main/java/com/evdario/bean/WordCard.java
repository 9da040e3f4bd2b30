package com.evdario.bean;

import com.evdario.woo.Record;

/** A pronunciation card of a word. */
public class WordCard extends Record {
    public int id;
    public int u1;
    public String u2;
    public String u3;
    public String u4;
    public String u5;

    public WordCard() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getU1() {
        return u1;
    }

    public void setU1(int u1) {
        this.u1 = u1;
    }

    public String getU2() {
        return u2;
    }

    public void setU2(String u2) {
        this.u2 = u2;
    }

    public String getU3() {
        return u3;
    }

    public void setU3(String u3) {
        this.u3 = u3;
    }

    public String getU4() {
        return u4;
    }

    public void setU4(String u4) {
        this.u4 = u4;
    }

    public String getU5() {
        return u5;
    }

    public void setU5(String u5) {
        this.u5 = u5;
    }

    public String getUrl() {
        return u5;
    }
}
