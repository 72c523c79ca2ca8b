package com.galveto.visualqiblah.callbacks;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The listeners of one kind of reading. Adding a listener twice keeps one entry, so screens may
 * register again on every resume.
 */
public class Callbacks<L> {
    protected final Set<L> listeners = new CopyOnWriteArraySet<>();

    public void addListener(L listener) {
        listeners.add(listener);
    }

    public void removeListener(L listener) {
        listeners.remove(listener);
    }
}
