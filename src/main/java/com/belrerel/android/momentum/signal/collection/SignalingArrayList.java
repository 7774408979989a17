/*
 * An ArrayList that announces its changes. After each successful add or remove through the
 * overridden methods, it dispatches a list of the affected elements on its add or remove signal,
 * and listeners reach those signals through the getters. All instances share one static
 * SignalFactory, which must be injected before any list is built. The reorder signal is created
 * and exposed, but no method here dispatches on it.
 */
package com.belrerel.android.momentum.signal.collection;

import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {

    private static final long serialVersionUID = 4281171889657403472L;

    /**
     * Static, so one factory serves every instance. Until injection sets it, it is null, and
     * constructing a list then throws a NullPointerException in the initializers below.
     */
    @Inject
    static SignalFactory _signalFactory;

	protected final SignalFactory.SignalImpl<List<E>> _addSignal = _signalFactory.createSignal();

	protected final SignalFactory.SignalImpl<List<E>> _removeSignal = _signalFactory.createSignal();

	protected final SignalFactory.SignalImpl<List<E>> _reorderSignal = _signalFactory.createSignal();

	@Override
	public boolean add(E e) {
		boolean addSuccessful = super.add(e);
		if(addSuccessful) {
			// Wraps the single element in a fresh list, so listeners always receive a List in the
			// same shape that addAll sends.
			List<E> l = new ArrayList<E>();
			l.add(e);
			_addSignal.dispatch(l);
		}
		return addSuccessful;
	}

	@Override
	public void add(int index, E element) {
		// ArrayList.add(int, E) returns nothing and throws on a bad index, so reaching the
		// dispatch means the insert happened.
		super.add(index, element);
		List<E> l = new ArrayList<E>();
		l.add(element);
		_addSignal.dispatch(l);
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		boolean addSuccessful = super.addAll(c);
		if(addSuccessful) {
			// The payload is a copy of c, so later changes to c don't alter what listeners hold.
			// An empty c makes super.addAll return false, and then nothing is dispatched.
			_addSignal.dispatch(new ArrayList<E>(c));
		}
		return addSuccessful;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		boolean addSuccessful = super.addAll(index, c);
		if(addSuccessful) {
			_addSignal.dispatch(new ArrayList<E>(c));
		}
		return addSuccessful;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void clear() {
		// An empty list dispatches nothing. The clone is taken before super.clear so that
		// listeners receive every removed element.
		if(!isEmpty()) {
			List<E> clone = (List<E>) this.clone();
			super.clear();
			_removeSignal.dispatch(clone);
		}
	}

	@Override
	public E remove(int index) {
		List<E> l = new ArrayList<E>();
		// If index is out of range, super.remove throws before anything is dispatched.
		E e = super.remove(index);
		l.add(e);
		_removeSignal.dispatch(l);
		return e;
	}

	@Override
	public boolean remove(Object object) {
		// Removal matches by equals and removes only the first matching occurrence. The payload
		// holds the argument object, not the element that was stored.
		boolean removeSuccessful = super.remove(object);
		if(removeSuccessful) {
			List<E> l = new ArrayList<E>();
			@SuppressWarnings("unchecked")
			E e = (E) object;
			l.add(e);
			_removeSignal.dispatch(l);
		}
		return removeSuccessful;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		// Collects matches before removing, since afterwards they are gone. Each duplicate is
		// collected, so [a, b, a] with {a} sends [a, a].
		List<E> removed = new ArrayList<E>();
		for(E e : this) {
			if(collection.contains(e)) {
				removed.add(e);
			}
		}
		boolean removeSuccessful = super.removeAll(collection);
		if(removeSuccessful) {
			_removeSignal.dispatch(removed);
		}
		return removeSuccessful;
	}

	@Override
	public Signal<List<E>> getAddSignal() { return _addSignal; }

	@Override
	public Signal<List<E>> getRemoveSignal() { return _removeSignal; }

	@Override
	public Signal<List<E>> getReorderSignal() { return _reorderSignal; }
}
