/*
 * Callback interface that hands one HashMap result to its implementer.
 */
package com.evdario.util;

import java.util.HashMap;

public interface DataCallback {
    void onResult(HashMap result);
}
