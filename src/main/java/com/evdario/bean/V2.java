package com.evdario.bean;

import com.evdario.woo.Record;

/** One block of a multi-part download. */
public class V2 extends Record {
    public int id;
    public int u1;
    public int u2;
    public int u3;
    public int u4;
    public String u5;

    public V2() {
    }

    public V2(int id, int index, int rangeStart, int rangeEnd, int downloaded, String url) {
        this.id = id;
        this.u1 = index;
        this.u2 = rangeStart;
        this.u3 = rangeEnd;
        this.u4 = downloaded;
        this.u5 = url;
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

    public int getU2() {
        return u2;
    }

    public void setU2(int u2) {
        this.u2 = u2;
    }

    public int getU3() {
        return u3;
    }

    public void setU3(int u3) {
        this.u3 = u3;
    }

    public int getU4() {
        return u4;
    }

    public void setU4(int u4) {
        this.u4 = u4;
    }

    public String getU5() {
        return u5;
    }

    public void setU5(String u5) {
        this.u5 = u5;
    }

    public int getIndex() {
        return u1;
    }

    public int getRangeStart() {
        return u2;
    }

    public int getRangeEnd() {
        return u3;
    }

    public int getDownloaded() {
        return u4;
    }

    public String getUrl() {
        return u5;
    }
}
