/*
 * Read-only map operations plus add and remove signals that report changed values as lists. clone
 * returns a plain Map, so a copy carries no signals.
 */
package com.belrerel.android.momentum.signal.collection;

import com.belrerel.android.momentum.signal.Signal;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SignalingMap<K, V> {

	Map<K, V> clone();

	boolean containsKey(Object key);

	boolean containsValue(Object object);

	V get(Object id);

	boolean isEmpty();

	int size();

	Collection<V> values();

	Set<K> keySet();

	Signal<List<V>> getAddSignal();

	Signal<List<V>> getRemoveSignal();
}
