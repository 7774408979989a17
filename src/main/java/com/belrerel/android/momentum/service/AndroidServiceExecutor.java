package com.belrerel.android.momentum.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An {@link Executor} that executes tasks in an Android service. Tasks
 * submitted before the service is bound are queued and a connection to the
 * service is started.
 */
public final class AndroidServiceExecutor implements Executor {
  /**
   * A simple Android {@link Service} implementation that provides a way to
   * execute {@link Runnable}s.
   */
  public static final class AndroidService extends Service {
    private Binder _binder = new Binder();
    private Executor _executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
      return _binder;
    }

    /**
     * Dispatch a new task.
     * 
     * @param task
     *          The task to run on the worker thread.
     */
    public void execute(Runnable task) {
      _executor.execute(task);
    }

    /**
     * A basic Android binder that provides access to the internal service.
     */
    public class Binder extends android.os.Binder {
      AndroidService getService() {
        return AndroidService.this;
      }
    }
  }
  private Context _context;

  private AndroidService _service;
  private ServiceConnection _serviceConnection;

  private BlockingQueue<Runnable> _queue;
  private Set<Runnable> _runningTasks;

  private boolean _connecting;

  /**
   * The service is bound through the given context when the first task comes. Once it is
   * connected, the queued tasks run on it in order.
   */
  public AndroidServiceExecutor(Context context) {
    _context = context;
    _queue = new LinkedBlockingQueue<Runnable>();
    _runningTasks = new HashSet<Runnable>();
    _serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        synchronized (AndroidServiceExecutor.this) {
          _service = ((AndroidService.Binder) binder).getService();
          Runnable task;
          while ((task = _queue.poll()) != null) {
            execute(task);
          }
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        // The service runs in the app's own process, so it goes only with the app.
      }
    };
  }

  /**
   * Once the service is bound, tasks run on it and are recorded until they end. Until then they
   * are queued, and _connecting keeps repeat calls from starting another bind.
   */
  @Override
  public synchronized void execute(final Runnable command) {
    if (_service != null) {
      _runningTasks.add(command);
      _service.execute(new Runnable() {
        @Override
        public void run() {
          try {
            command.run();
          } finally {
            synchronized (AndroidServiceExecutor.this) {
              _runningTasks.remove(command);
            }
          }
        }
      });
    } else {
      // The task is queued before binding is tried, so it stays queued even if binding throws.
      _queue.add(command);

      if (!_connecting) {
        connectToAndroidService();
      }
    }
  }
  /**
   * If bindService fails, IllegalStateException propagates out of execute and _connecting stays
   * false, so the next execute tries again.
   */
  private synchronized void connectToAndroidService() {
    if (_service == null) {
      Intent intent = new Intent(_context, AndroidService.class);
      if (!_context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE)) {
        throw new IllegalStateException("Unable to bind to background service!");
      }
      // Set only after bindService accepted the request.
      _connecting = true;
    }
  }
}
