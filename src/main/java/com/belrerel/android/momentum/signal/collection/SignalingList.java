/*
 * Read-only list operations plus add, remove and reorder signals that report changes, each
 * carrying a list of the affected elements.
 */
package com.belrerel.android.momentum.signal.collection;

import com.belrerel.android.momentum.signal.Signal;

import java.util.List;

public interface SignalingList<E> extends Iterable<E> {

    E get(int id);

    Signal<List<E>> getAddSignal();

    Signal<List<E>> getRemoveSignal();

    Signal<List<E>> getReorderSignal();

    <T> T[] toArray(T[] a);

    int size();
}
