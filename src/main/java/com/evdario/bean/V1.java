package com.evdario.bean;

import com.evdario.woo.Record;

/** A download job. */
public class V1 extends Record {
    public int id;
    public int u1;
    public int u2;
    public int u3;
    public String u4;
    public String u5;

    public V1() {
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

    public int getBookId() {
        return u1;
    }

    public void setBookId(int u1) {
        this.u1 = u1;
    }

    public int getUnitId() {
        return u2;
    }

    public void setUnitId(int u2) {
        this.u2 = u2;
    }

    public int getFileType() {
        return u3;
    }

    public void setFileType(int u3) {
        this.u3 = u3;
    }

    public String getName() {
        return u5;
    }

    public void setName(String u5) {
        this.u5 = u5;
    }
}
