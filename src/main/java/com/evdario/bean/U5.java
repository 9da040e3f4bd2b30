package com.evdario.bean;

import com.evdario.woo.Record;

/** A book on the shelf (local store). */
public class U5 extends Record {
    public long id;
    public String u1;
    public String u2;
    public int u3;
    public int u4;
    public int u5;
    public int u6;
    public int u7;
    public int u8;
    public int u9;
    public long u10;
    public String u11;
    public String u12;
    public String u13;
    public String u14;
    public int u15;

    public U5() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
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

    public int getU4() {
        return u4;
    }

    public void setU4(int u4) {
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

    public int getU8() {
        return u8;
    }

    public void setU8(int u8) {
        this.u8 = u8;
    }

    public int getU9() {
        return u9;
    }

    public void setU9(int u9) {
        this.u9 = u9;
    }

    public long getU10() {
        return u10;
    }

    public void setU10(long u10) {
        this.u10 = u10;
    }

    public String getU11() {
        return u11;
    }

    public void setU11(String u11) {
        this.u11 = u11;
    }

    public String getU12() {
        return u12;
    }

    public void setU12(String u12) {
        this.u12 = u12;
    }

    public String getU13() {
        return u13;
    }

    public void setU13(String u13) {
        this.u13 = u13;
    }

    public String getU14() {
        return u14;
    }

    public void setU14(String u14) {
        this.u14 = u14;
    }

    public int getU15() {
        return u15;
    }

    public void setU15(int u15) {
        this.u15 = u15;
    }

    public int getBookType() {
        return u7;
    }

    public String getFileName() {
        return u11;
    }

    public String getDirName() {
        return u2 == null ? "" : u2;
    }
}
