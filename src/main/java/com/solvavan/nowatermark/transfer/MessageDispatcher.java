/*
 * Runs callbacks on either the main looper or a single background HandlerThread by queuing the
 * listener alongside each Message sent. The send method picks the thread, and the code, two ints
 * and object come back unchanged in onMessage. The handlers, the thread and the queues are made on
 * first use.
 */
package com.solvavan.nowatermark.transfer;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.Vector;

/**
 * Callbacks wait in a FIFO queue separate from the Message. Each handled message pops the head of
 * its queue. This pairing holds only while every send adds exactly one callback and exactly one
 * message, in the same order: the send methods are synchronized, so threads sending at once
 * keep it.
 */
public class MessageDispatcher {

    /**
     * Vector's methods are synchronized, which matters because handler threads remove from these
     * queues while senders add to them.
     */
    private static Vector<MessageCallback> mainQueue;
    private static Vector<MessageCallback> workerQueue;
    private static Handler mainHandler;
    private static HandlerThread workerThread;
    private static Looper workerLooper;
    private static Handler workerHandler;


    /**
     * The listener is queued before the message is sent, so it is in the queue by the time the
     * message is handled.
     */
    public static synchronized void sendMain(MessageCallback listener, int msg) {
        if (mainQueue == null) {
            mainQueue = new Vector<>();
        }
        mainQueue.add(listener);
        getMainHandler().sendEmptyMessage(msg);
    }

    public static synchronized void sendMainMessage(MessageCallback listener, int msg, int arg1, int arg2, Object obj) {
        if (mainQueue == null) {
            mainQueue = new Vector<>();
        }
        mainQueue.add(listener);
        Message message = Message.obtain(getMainHandler(), msg, arg1, arg2, obj);
        message.sendToTarget();
    }

    public static synchronized void sendMainWithObject(MessageCallback listener, int msg, Object obj) {
        if (mainQueue == null) {
            mainQueue = new Vector<>();
        }
        mainQueue.add(listener);
        Message message = Message.obtain(getMainHandler(), msg, obj);
        message.sendToTarget();
    }

    public static synchronized void sendWorker(MessageCallback listener, int msg) {
        if (workerQueue == null) {
            workerQueue = new Vector<>();
        }
        workerQueue.add(listener);
        getWorkerHandler().sendEmptyMessage(msg);
    }

    public static synchronized void sendWorkerMessage(MessageCallback listener, int msg, int arg1, int arg2, Object obj) {
        if (workerQueue == null) {
            workerQueue = new Vector<>();
        }
        workerQueue.add(listener);
        Message message = Message.obtain(getWorkerHandler(), msg, arg1, arg2, obj);
        message.sendToTarget();
    }

    public static synchronized void sendWorkerWithObject(MessageCallback listener, int msg, Object obj) {
        if (workerQueue == null) {
            workerQueue = new Vector<>();
        }
        workerQueue.add(listener);
        Message message = Message.obtain(getWorkerHandler(), msg, obj);
        message.sendToTarget();
    }

    /**
     * Builds the main-looper handler on the first call. Each send method reaches it while holding
     * the class lock.
     */
    public static final Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper()) {
                @SuppressLint("NewApi")
                @Override
                public void handleMessage(Message msg) {
                    // A message arriving with an empty queue is dropped, and a null listener uses
                    // up its slot with no call.
                    if (mainQueue != null && mainQueue.size() > 0) {
                        MessageCallback lsn = mainQueue.remove(0);
                        if (lsn != null) {
                            lsn.onMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
                        }
                    }
                }
            };
        }
        return mainHandler;
    }

    /**
     * getLooper blocks until the new thread's looper is ready, so the handler can be built right
     * away. Every worker message runs in order on this one thread.
     */
    public static final Handler getWorkerHandler() {
        if (workerHandler == null) {
            workerThread = new HandlerThread("yiGlobalThreadHandler");
            workerThread.start();
            workerLooper = workerThread.getLooper();
            workerHandler = new Handler(workerLooper) {
                @SuppressLint("NewApi")
                @Override
                public void handleMessage(Message msg) {
                    if (workerQueue != null && workerQueue.size() > 0) {
                        MessageCallback lsn = workerQueue.remove(0);
                        if (lsn != null) {
                            lsn.onMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
                        }
                    }
                }
            };
        }
        return workerHandler;
    }

    /**
     * Receives the values given to the send method, on the main or the worker thread according to
     * which send was used.
     */
    public interface MessageCallback {
        void onMessage(int msg, int arg1, int arg2, Object obj);
    }
}
