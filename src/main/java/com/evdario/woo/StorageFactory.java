/*
 * Single shared factory; each createStorage call returns a new, unopened Storage.
 */
package com.evdario.woo;

public class StorageFactory {
    private static final StorageFactory instance = new StorageFactory();

    public static StorageFactory getInstance() {
        return instance;
    }

    public Storage createStorage() {
        return new Storage();
    }
}
