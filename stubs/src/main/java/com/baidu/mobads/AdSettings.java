// Stand-in for the Baidu ad SDK (no registry serves it): shows nothing and reports "no ad".
package com.baidu.mobads;

public class AdSettings {
    public static void setKey(String[] keys) {
    }
}
