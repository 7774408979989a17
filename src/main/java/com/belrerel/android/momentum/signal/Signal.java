package com.belrerel.android.momentum.signal;

/**
 * Signals provide a way to implement the Observer pattern in Java without the
 * need of the Java observable.
 *
 * @param <T>
 *            The type of the signal.
 */
public interface Signal<T> {

  /**
   * Register a handler for the signal.
   *
   * @param handler
   *          The handler to register.
   */
  void add(Handler<T> handler);

  /**
   * Register a handler for the signal that is only executed once.
   *
   * @param handler
   *          The handler to register.
   */
  void addOnce(Handler<T> handler);

  /**
   * Remove a handler from the signal.
   *
   * @param handler
   *          The handler to remove.
   */
  void remove(Handler<T> handler);

  /**
   * Remove all handlers from the signal.
   */
  void removeAll();

  /**
   * A signal handler.
   *
   * @param <T>
   *            The type of the signal.
   */
  public interface Handler<T> {

    /**
     * Implement this in your class to receive the signal.
     *
     * @param data
     *          The data to receive.
     */
    public void onDispatch(T data);
  }
}
