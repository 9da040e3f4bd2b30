package com.evdario.bean;

import com.evdario.woo.Record;

/** A licence record. */
public class P1 extends Record {
    public String id;
    public String u1;
    public String u2;
    public String u3;
    public long u4;
    public String u5;
    public String u6;
    public String u7;
    public String u8;

    public P1() {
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

    public String getU3() {
        return u3;
    }

    public void setU3(String u3) {
        this.u3 = u3;
    }

    public long getU4() {
        return u4;
    }

    public void setU4(long u4) {
        this.u4 = u4;
    }

    public String getU5() {
        return u5;
    }

    public void setU5(String u5) {
        this.u5 = u5;
    }

    public String getU6() {
        return u6;
    }

    public void setU6(String u6) {
        this.u6 = u6;
    }

    public String getU7() {
        return u7;
    }

    public void setU7(String u7) {
        this.u7 = u7;
    }

    public String getU8() {
        return u8;
    }

    public void setU8(String u8) {
        this.u8 = u8;
    }
}
