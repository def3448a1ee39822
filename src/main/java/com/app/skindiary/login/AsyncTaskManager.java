package com.app.skindiary.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.app.skindiary.utils.LoginUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs OnDataListener.doInBackground on one worker thread, a request at a time (so requests that
 * meet an expired token make one silent re-login), and answers the listener that asked on the
 * main thread: a non-null result goes to onSuccess, a null result or any exception to
 * onFailure(code, -200, null), a failed network check to onFailure(code, -400, null).
 */
public class AsyncTaskManager {

    private static final String TAG = "AsyncTaskManager";
    /** The network is not available. */
    public static final int STATE_NETWORK_ERROR = -400;
    /** The request failed or gave no result. */
    public static final int STATE_REQUEST_ERROR = -200;

    private static AsyncTaskManager instance;

    private Context mContext;
    private final ExecutorService executor;
    /** Bumped by cancelRequest; answers of requests made before it are dropped. */
    private final AtomicInteger generation = new AtomicInteger();

    private AsyncTaskManager(Context context) {
        mContext = context;
        executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "AsyncTaskManager-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * The shared instance; the context (the application context) kept is the latest one passed.
     */
    public static synchronized AsyncTaskManager getInstance(Context context) {
        if (instance == null) {
            instance = new AsyncTaskManager(context);
        } else if (context != null) {
            instance.mContext = context;
        }
        return instance;
    }

    /**
     * Runs the request without checking the network first.
     */
    public void request(int requestCode, OnDataListener listener) {
        request(null, requestCode, listener);
    }

    public void request(String id, int requestCode, OnDataListener listener) {
        submit(id, requestCode, listener);
    }

    public void request(int requestCode, boolean isCheckNetwork, OnDataListener listener) {
        if (isCheckNetwork && !LoginUtil.isNetworkConnected(mContext, true)) {
            deliver(generation.get(), listener, requestCode, STATE_NETWORK_ERROR, null);
            return;
        }
        submit(null, requestCode, listener);
    }

    /**
     * Drops the answers of every request made so far; work already running still finishes.
     */
    public void cancelRequest() {
        generation.incrementAndGet();
    }

    private void submit(final String id, final int requestCode, final OnDataListener listener) {
        final int gen = generation.get();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                try {
                    result = listener.doInBackground(requestCode, id);
                } catch (Throwable e) {
                    Log.e(TAG, "request " + requestCode + " failed", e);
                }
                if (result != null) {
                    deliver(gen, listener, requestCode, 0, result);
                } else {
                    deliver(gen, listener, requestCode, STATE_REQUEST_ERROR, null);
                }
            }
        });
    }

    /**
     * Posts the answer to the main thread; state 0 means success.
     */
    private void deliver(final int gen, final OnDataListener listener, final int requestCode,
                         final int state, final Object result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (gen != generation.get()) {
                    return;
                }
                if (state == 0) {
                    listener.onSuccess(requestCode, result);
                } else {
                    listener.onFailure(requestCode, state, result);
                }
            }
        });
    }
}
