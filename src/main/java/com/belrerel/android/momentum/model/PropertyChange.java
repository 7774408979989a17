package com.belrerel.android.momentum.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes one changed property of a model object: the object, the name of the property and its
 * old and new values. Lists of these are the payload of the models' changed signals.
 */
public class PropertyChange<T> {
	private final T _changedObject;
	private final String _propertyName;
	private final Object _oldValue;
	private final Object _newValue;

	@SuppressWarnings("unchecked")
	public PropertyChange(Object changedObject, String propertyName, Object oldValue, Object newValue) {
		_changedObject = (T) changedObject;
		_propertyName = propertyName;
		_oldValue = oldValue;
		_newValue = newValue;
	}

	/**
	 * Creates a list (which may be added to) holding one change.
	 */
	public static <T> List<PropertyChange<T>> createList(Object changedObject, String propertyName, Object oldValue, Object newValue) {
		List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		changes.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue));
		return changes;
	}

	public T getChangedObject() {
		return _changedObject;
	}

	public String getPropertyName() {
		return _propertyName;
	}

	public Object getOldValue() {
		return _oldValue;
	}

	public Object getNewValue() {
		return _newValue;
	}

	@Override
	public String toString() {
		return _propertyName + ": " + _oldValue + " -> " + _newValue;
	}
}
