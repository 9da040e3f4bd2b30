// Stand-in for the Baidu ad SDK (no registry serves it): shows nothing and reports "no ad".
package com.baidu.mobads;

import android.content.Context;

public class BaiduManager {
    public static void init(Context context) {
    }
}
