package com.evdario.bean;

import com.evdario.woo.Record;

/** An entry of the user's word book. */
public class U7 extends Record {
    public String id;
    public String u1;
    public String u2;
    public int u3;
    public boolean u4;
    public int u5;
    public int u6;
    public int u7;
    public long u8;

    public U7() {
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

    public int getU3() {
        return u3;
    }

    public void setU3(int u3) {
        this.u3 = u3;
    }

    public boolean getU4() {
        return u4;
    }

    public void setU4(boolean u4) {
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

    public long getU8() {
        return u8;
    }

    public void setU8(long u8) {
        this.u8 = u8;
    }
}
