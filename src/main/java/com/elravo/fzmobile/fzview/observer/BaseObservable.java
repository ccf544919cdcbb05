/*
 * Keeps observers in a copy-on-write set, so callers can iterate over getObservers while others
 * add or remove; the live set itself is returned.
 */
package com.elravo.fzmobile.fzview.observer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BaseObservable<T> {
    private Set<T> observers = new CopyOnWriteArraySet<>();

    public void addObserver(T observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(T observer) {
        if (observers.contains(observer)) {
            observers.remove(observer);
        }
    }

    public Set<T> getObservers() {
        return observers;
    }
}
