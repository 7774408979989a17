package com.belrerel.android.momentum.signal;

/**
 * Pairs the dispatched data with its sender. Both are set only in the constructor, but the data
 * object itself may still be mutable, and neither is checked for null.
 */
public class SignalMessage<T> {

  private T _data;
  private Object _sender;

  /**
   * Create a new signal message.
   *
   * @param data
   *            The data.
   * @param sender
   *            The sender of the signal.
   */
  public SignalMessage(T data, Object sender) {
    _data = data;
    _sender = sender;
  }

  /**
   * Get the data.
   *
   * @return The data.
   */
  public T getData() {
    return _data;
  }

  /**
   * Returns the sender of the signal. This might be usable in some cases for
   * finding out where the object originated from. Take care with this type of
   * code in general, as it can completely ruin an abstracted system. Eg. you
   * can put a signal from View -> Presenter and find the root view that way if
   * your presenter is a class that is attached to one root only.
   *
   * @return The sender.
   */
  public Object getSender() {
    return _sender;
  }

}
