package com.belrerel.android.momentum.signal;

/**
 * The new value is stored as the message data, so getData and getNewValue return the same object.
 */
public class ChangeSignalMessage<T> extends SignalMessage<T> {

  private T _oldValue;

  public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
    super(newValue, sender);
    _oldValue = oldValue;
  }

  /**
   * Get the updated value.
   *
   * @return The updated value.
   */
  public T getNewValue() {
    return getData();
  }

  /**
   * Get the old value.
   *
   * @return The old value.
   */
  public T getOldValue() {
    return _oldValue;
  }

}
