// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.utils.pool;

import java.util.ArrayList;

/** Reuses instances of one class: get() hands out a freed one or allocates a new one. */
public abstract class OneClassPool<T> {
    private final ArrayList<T> free = new ArrayList<T>();

    protected abstract T allocate();

    public T get() {
        int n = free.size();
        return n > 0 ? free.remove(n - 1) : allocate();
    }

    public void free(T obj) {
        free.add(obj);
    }
}
