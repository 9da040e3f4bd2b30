/*
 * Carries only a path, which Storage reads to open that file read-only.
 */
package com.evdario.woo;

/** Read-only handle on a store file. */
public class CompressedFile {
    final String path;

    public CompressedFile(String path) {
        this.path = path;
    }
}
