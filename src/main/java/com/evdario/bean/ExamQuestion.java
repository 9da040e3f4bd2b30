package com.evdario.bean;

import com.evdario.woo.Record;

/** A question of a test paper (book file). */
public class ExamQuestion extends Record {
    public long id;
    public long u1;
    public int u2;
    public int u5;
    public int u6;
    public int u7;
    public String u8;
    public String u9;
    public int u10;
    public float u12;
    public String u14;
    public String u15;

    public ExamQuestion() {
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

    public int getU10() {
        return u10;
    }

    public void setU10(int u10) {
        this.u10 = u10;
    }

    public float getU12() {
        return u12;
    }

    public void setU12(float u12) {
        this.u12 = u12;
    }

    public String getU14() {
        return u14;
    }

    public void setU14(String u14) {
        this.u14 = u14;
    }

    public String getU15() {
        return u15;
    }

    public void setU15(String u15) {
        this.u15 = u15;
    }
}
