/*
 * A stored record with two TEXT columns, key and value, in a table named KeyValue; the accessors
 * are plain.
 */
package com.evdario.woo;

public class KeyValue extends Record {
    public String key;
    public String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
