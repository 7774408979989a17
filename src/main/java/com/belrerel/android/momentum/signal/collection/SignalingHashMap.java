/*
 * A HashMap that dispatches lists of values: on its add signal when entries are put, and on its
 * remove signal when entries are removed or cleared. Keys are never part of a payload. Like the
 * list, it relies on a static SignalFactory being set before any instance is built.
 */
package com.belrerel.android.momentum.signal.collection;

import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V> {

    private static final long serialVersionUID = 6199928296346095212L;

    @Inject
    static SignalFactory _signalFactory;

	protected final SignalFactory.SignalImpl<List<V>> _addSignal = _signalFactory.createSignal();

	protected final SignalFactory.SignalImpl<List<V>> _removeSignal = _signalFactory.createSignal();

	@Override
	public void clear() {
		// Copies the values before clearing so that listeners get what was removed. An empty map
		// dispatches nothing.
		List<V> l = new ArrayList<V>(values());
		super.clear();
		if(!l.isEmpty()) {
			_removeSignal.dispatch(l);
		}
	}

	@Override
	public V put(K key, V value) {
		V v = super.put(key, value);
		// Dispatches even when the key already held a value, including the same value. The payload
		// holds the new value; the replaced one is only returned.
		List<V> l = new ArrayList<V>();
		l.add(value);
		_addSignal.dispatch(l);
		return v;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {

		// Entries go through super.put rather than this.put, so the whole batch triggers one
		// dispatch instead of one per entry.
		for(Map.Entry<? extends K, ? extends V> e : map.entrySet()) {
			super.put(e.getKey(), e.getValue());
		}

		if(!map.isEmpty()) {
			_addSignal.dispatch(new ArrayList<V>(map.values()));
		}
	}

	@Override
	public V remove(Object key) {
		V value = super.remove(key);
		// A key mapped to null counts as absent here, so removing it dispatches nothing.
		if(value != null) {
			List<V> l = new ArrayList<V>();
			l.add(value);
			_removeSignal.dispatch(l);
		}
		return value;
	}

    /**
     * Removes the keys one by one and sends one combined list. Keys that are absent or mapped to
     * null add nothing, and if none is found no signal fires.
     */
    public void removeAll(List<? extends K> keys) {
        List<V> removedValues = new ArrayList<V>();
        for (K key : keys) {
            V value = super.remove(key);
            if (value != null)
                removedValues.add(value);
        }

        if (!removedValues.isEmpty())
            _removeSignal.dispatch(removedValues);
    }

	@Override
	public Signal<List<V>> getAddSignal() { return _addSignal; }

	@Override
	public Signal<List<V>> getRemoveSignal() { return _removeSignal; }

    @Override
    public Map<K, V> clone() {
        // Returns a plain HashMap copy, so the clone has no signals of its own.
        return new HashMap<K, V>(this);
    }
}
