/*
 * Main-thread Handler that dispatches progress messages by code: 1 starts, 3 reports progress and
 * 2 finishes, each carrying a ProgressModel in obj. It looks up its ProgressCallback through a
 * weak reference and drops the message when the callback has been collected. Subclasses decide how
 * each event reaches the callback.
 */
package app.progress;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 进度处理Handler，将结果回调到主线程
 */
public abstract class ProgressHandler extends Handler {
    //=============
    //几种状态值
    //=============
    private static final int STATUS_START = 1;
    private static final int STATUS_FINISH = 2;
    private static final int STATUS_PROGRESS = 3;

    /**
     * Weak, so that queued messages do not keep the callback, or anything it references, alive.
     */
    private final WeakReference<ProgressCallback> listenerRef;

    public ProgressHandler(ProgressCallback callback) {
        super(Looper.getMainLooper());//将消息统统放到主线程的消息队列中处理
        listenerRef = new WeakReference<>(callback);
    }

    public abstract void onProgress(ProgressCallback callback,long currentBytes, long contentLength, boolean done);
    public abstract void onStart(ProgressCallback callback,long currentBytes, long contentLength, boolean done);
    public abstract void onFinish(ProgressCallback callback,long currentBytes, long contentLength, boolean done);

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case STATUS_START: {
                ProgressCallback callback = listenerRef.get();
                if (callback != null) {
                    // Senders must put a ProgressModel in obj; another type throws
                    // ClassCastException on the main thread, and null throws NullPointerException.
                    ProgressModel progressModel = (ProgressModel) msg.obj;
                    onStart(callback,progressModel.getCurrentBytes(), progressModel.getContentLength(), progressModel.isDone());
                }
                break;
            }
            case STATUS_PROGRESS: {
                ProgressCallback callback = listenerRef.get();
                if (callback != null) {
                    ProgressModel progressModel = (ProgressModel) msg.obj;
                    onProgress(callback,progressModel.getCurrentBytes(), progressModel.getContentLength(), progressModel.isDone());
                }
                break;
            }
            case STATUS_FINISH: {
                ProgressCallback callback = listenerRef.get();
                if (callback != null) {
                    ProgressModel progressModel = (ProgressModel) msg.obj;
                    onFinish(callback,progressModel.getCurrentBytes(), progressModel.getContentLength(), progressModel.isDone());
                }
                break;
            }
            default: {
                // Other message codes go to the base Handler implementation, which ignores them.
                super.handleMessage(msg);
            }
        }
    }

}
