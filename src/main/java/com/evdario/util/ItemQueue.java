package com.evdario.util;

import com.evdario.bean.FileSpec;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Synchronized queue of FileSpec items.
 */
public class ItemQueue {
    private static final ItemQueue instance = new ItemQueue();
    private Queue<FileSpec> queue = new LinkedList<FileSpec>();

    private ItemQueue() {
    }

    public static ItemQueue getInstance() {
        return instance;
    }

    public synchronized void add(FileSpec item) {
        this.queue.add(item);
    }

    /**
     * Dequeue all items in one atomic operation.
     */
    public synchronized FileSpec[] drainAll() {
        FileSpec[] batch = new FileSpec[this.queue.size()];
        int idx = 0;
        while (true) {
            FileSpec item = this.queue.poll();
            if (item == null) {
                return batch;
            }
            batch[idx] = item;
            idx++;
        }
    }
}
