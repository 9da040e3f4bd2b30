package com.evdario.bean;

import com.evdario.woo.Record;

/** A timed segment of a unit (book file). */
public class D1 extends Record {
    public long id;
    public long u1;
    public int u2;
    public int u3;
    public String u4;
    public String u5;
    public int u6;
    public int u7;
    public int u8;
    public String u9;
    public String u10;
    public String u11;
    public int u12;
    public int u13;
    public long u14;
    public String u15;

    public D1() {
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

    public void setU2(int u2) {
        this.u2 = u2;
    }

    public int getU3() {
        return u3;
    }

    public void setU3(int u3) {
        this.u3 = u3;
    }

    public void setU4(String u4) {
        this.u4 = u4;
    }

    public void setU5(String u5) {
        this.u5 = u5;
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

    public int getU8() {
        return u8;
    }

    public void setU8(int u8) {
        this.u8 = u8;
    }

    public String getU9() {
        return u9;
    }

    public void setU9(String u9) {
        this.u9 = u9;
    }

    public void setU10(String u10) {
        this.u10 = u10;
    }

    public void setU11(String u11) {
        this.u11 = u11;
    }

    public void setU12(int u12) {
        this.u12 = u12;
    }

    public void setU13(int u13) {
        this.u13 = u13;
    }

    public void setU14(long u14) {
        this.u14 = u14;
    }

    public void setU15(String u15) {
        this.u15 = u15;
    }

    public int getKind() {
        return u3;
    }

    public String getSentence() {
        return u4;
    }

    public String getTranslation() {
        return u5;
    }

    public int getSpeaker() {
        return u6;
    }

    public int getStartTime() {
        return u7;
    }

    public int getOffset() {
        return u8;
    }

    public String getMediaUrl() {
        return u9;
    }

    public String getImageUrl() {
        return u10;
    }

    public int getFlag() {
        return u12;
    }
}
