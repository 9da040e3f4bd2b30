package com.evdario.bean;

import com.evdario.woo.Record;

/** A test paper of a chapter (book file). */
public class Bookmark extends Record {
    public long id;
    public long u1;
    public int u2;
    public String u3;
    public int u5;
    public int u6;
    public int u7;
    public String u8;
    public String u9;
    public int u11;

    public Bookmark() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getU1() {
        return u1;
    }

    public void setU1(long u1) {
        this.u1 = u1;
    }

    public int getU2() {
        return u2;
    }

    public void setU2(int u2) {
        this.u2 = u2;
    }

    public String getU3() {
        return u3;
    }

    public void setU3(String u3) {
        this.u3 = u3;
    }

    public int getU5() {
        return u5;
    }

    public void setU5(int u5) {
        this.u5 = u5;
    }

    public int getU6() {
        return u6;
    }

    public void setU6(int u6) {
        this.u6 = u6;
    }

    public int getU7() {
        return u7;
    }

    public void setU7(int u7) {
        this.u7 = u7;
    }

    public String getU8() {
        return u8;
    }

    public void setU8(String u8) {
        this.u8 = u8;
    }

    public String getU9() {
        return u9;
    }

    public void setU9(String u9) {
        this.u9 = u9;
    }

    public int getU11() {
        return u11;
    }

    public void setU11(int u11) {
        this.u11 = u11;
    }
}
