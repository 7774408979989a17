package com.belrerel.android.momentum.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory {

  @Inject
  public SignalFactory() {}

  /**
   * Each call returns a new, independent signal; the factory itself holds no state.
   */
  public <T> SignalImpl<T> createSignal() {
    return new SignalImpl<T>();
  }

  /**
   * An implementation of the signal. Use this to dispatch signals from inside
   * your objects as well as receive signals from other objects on different
   * threads.
   *
   * @param <T>
   *            The signal type.
   */
  public static class SignalImpl<T> implements Signal<T> {
    /**
     * Handlers are weak keys, so one referenced nowhere else, such as an unstored anonymous class,
     * can be collected and stop receiving. The value marks one-shot handlers.
     */
    private WeakHashMap<Handler<T>, Boolean> _listeners = new WeakHashMap<Handler<T>, Boolean>();

    /**
     * Private, so signals are created only through createSignal.
     */
    private SignalImpl() {}

    /**
     * Register a listener in this signal. The signal uses a weak hashmap to
     * provide listeners. That means that the listener will not be kept if it is
     * forgotten somewhere else and garbage collected. This is useful for
     * activities that listen to objects. Since activities are created and
     * garbage collected for each orientation change they can not leak any
     * memory by using their own callbacks here.
     *
     * @param handler
     *            The handler that will receive the event.
     */
    public void add(Handler<T> handler) {
      synchronized(this) {
        // Re-adding a handler replaces its flag, so add after addOnce makes it permanent.
        _listeners.put(handler, false);
      }
    }

    /**
     * Register a listener that will be notified single time when the event is
     * triggered. The listener is then automatically removed. This can be done
     * to listen for state changes, messages sent by other services or when
     * initiating a method on another service.
     *
     * @param handler
     *            The handler that will receive the event.
     */
    public void addOnce(Handler<T> handler) {
      synchronized(this) {
        // Calling addOnce on an already registered handler turns it into a one-shot handler.
        _listeners.put(handler, true);
      }
    }

    /**
     * Remove a listener that is registered.
     *
     * @param handler
     *            The handler to remove.
     */
    public void remove(Handler<T> handler) {
      synchronized(this) {
        _listeners.remove(handler);
      }
    }

    /**
     * Remove all listeners.
     */
    public void removeAll() {
      synchronized(this) {
        _listeners.clear();
      }
    }

    /**
     * Dispatch a message to all listeners. The data can then be used by the
     * listener to do whatever it is intended to do. The important part here is
     * that this propagates the information in the data structure. It is
     * important that the data structure is immutable if possible. It is
     * considered best practice to never edit your own data structures, instead
     * just build a new one but that is always subject to performance
     * requirements in your code. Consider when you build application logic
     * using this signal. If the data structure that you dispatch while running
     * protected code can change there is no way to assume that your application
     * is running any logic in any way that you may expect.
     *
     * @param data
     *            The data to dispatch
     */
    public void dispatch(T data) {
      // The snapshot holds strong references, so handlers cannot be collected while this dispatch
      // runs.
      List<Handler<T>> handlers = new ArrayList<Handler<T>>();

      synchronized(this) {
        // The copy is taken under the lock so iteration cannot clash with concurrent add or
        // remove; entries already collected are skipped.
        for (Iterator<Map.Entry<Handler<T>, Boolean>> it = _listeners.entrySet().iterator(); it.hasNext();) {
          Map.Entry<Handler<T>, Boolean> pairs = it.next();

          Handler<T> handler = pairs.getKey();
          handlers.add(handler);

          // If single listener, remove after done.
          if (pairs.getValue()) {
            // One-shot handlers are removed before any handler runs, so a concurrent dispatch
            // cannot call them twice.
            it.remove();
          }
        }
      }

      // Signal outside of synchronized block, prevents deadlocks
      for (Handler<T> handler : handlers) {
        // Handlers run on the calling thread in hash order, not registration order. A handler
        // removed after the snapshot still gets this call, and an exception stops the remaining
        // handlers.
        handler.onDispatch(data);
      }
    }
  }
}
