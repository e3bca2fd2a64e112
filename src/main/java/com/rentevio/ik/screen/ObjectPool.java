package com.rentevio.ik.screen;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps up to maxSize returned objects. acquire() reuses the oldest one, or calls create() when
 * the pool is empty.
 */
public abstract class ObjectPool<T> {

    private int maxSize = 16;
    private List<T> items;

    public ObjectPool() {
        this(16);
    }

    public ObjectPool(int maxSize) {
        // A maxSize of zero or less keeps the default of 16.
        if (maxSize > 0) this.maxSize = maxSize;
        this.items = Collections.synchronizedList(new LinkedList<T>());
    }

    public void recycle(T item) {
        // Items beyond maxSize are dropped.
        if (items.size() < maxSize) {
            items.add(item);
        }
    }

    public abstract T create();

    public T acquire() {
        return items.size() > 0 ? items.remove(0) : create();
    }

    public void clear() {
        items.clear();
    }
}
