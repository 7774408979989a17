/*
 * A thread with its own Looper that runs posted Runnables one at a time, in the order they were
 * posted. run creates the Handler, sets _ready, notifies the signal object passed to the
 * constructor and then loops until the looper quits. post wraps each Runnable in a message with
 * what set to 0. A post made before the handler exists is logged and dropped.
 */
package com.belrerel.android.momentum.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;

public class MuPdfWorkerThread extends Thread {
    private Handler _handler = null;
    private boolean _ready = false;
    private Object _readySignal = null;

    public MuPdfWorkerThread(Object readySignal) {
        super();
        _readySignal = readySignal;
    }

    public synchronized boolean isReady() {
        return _ready;
    }

    public synchronized void post(Runnable worker) {
        if (_handler == null) {
            DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
        } else {
            Message m = _handler.obtainMessage();
            m.what = 0;
            m.obj = worker;
            _handler.sendMessage(m);
        }
    }

    @Override
    public void run() {
        setName("MuPdfWorkerThread");

        Looper.prepare();

        // Created after Looper.prepare, so the handler binds to this thread's looper and
        // handleMessage runs on this thread.
        _handler = new Handler() {
            @Override
            public void handleMessage(Message m) {
                switch (m.what) {
                    // Messages with any other what value are ignored.
                    case 0:
                        Runnable r = (Runnable) m.obj;
                        r.run();
                        break;
                }
            }
        };

        // Set before notify, so a waiter that wakes up, or one that checks before it starts
        // waiting, finds the handler ready.
        _ready = true;
        synchronized (_readySignal) {
            _readySignal.notify();
        }

        Looper.loop();
    }
}
