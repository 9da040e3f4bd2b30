/*
 * Process-wide singleton FIFO of V1 items. add and drainAll synchronize on the one instance, so a
 * drain returns everything queued at that moment, in insertion order, and leaves the queue empty.
 */
package com.evdario.util;

import com.evdario.bean.V1;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Synchronized queue of V1 download specs.
 */
public class ItemQueue {
    private static final ItemQueue instance = new ItemQueue();
    private Queue<V1> queue = new LinkedList<V1>();

    private ItemQueue() {
    }

    public static ItemQueue getInstance() {
        return instance;
    }

    public synchronized void add(V1 item) {
        this.queue.add(item);
    }

    /**
     * Dequeue all items in one atomic operation.
     */
    public synchronized V1[] drainAll() {
        // Sized under the same lock as the polling, so the array is filled exactly; an empty queue
        // yields a zero-length array.
        V1[] batch = new V1[this.queue.size()];
        int idx = 0;
        while (true) {
            V1 item = this.queue.poll();
            if (item == null) {
                return batch;
            }
            batch[idx] = item;
            idx++;
        }
    }
}
