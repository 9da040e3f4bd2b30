package com.evdario.bean;

import com.evdario.woo.Record;

/** A reading position of a book chapter. */
public class U6 extends Record {
    public long id;
    public int u1;
    public int u2;
    public String u3;
    public String u4;
    public int u5;
    public int u6;
    public int u7;

    public U6() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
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
}
