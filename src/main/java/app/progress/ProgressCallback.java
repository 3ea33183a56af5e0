/*
 * Base class for progress listeners. Each instance builds its own main-thread handler tagged with
 * the given id, and that handler turns queued progress messages into onStart, onProgress and
 * onFinish calls that carry the id. Subclasses must implement onStart; the other two do nothing
 * unless overridden.
 */
package app.progress;

public abstract class ProgressCallback {
    private int callbackId = 0;//回调标识
    private final ProgressHandler handler;

    public ProgressCallback(int callbackId) {
        this.callbackId = callbackId;
        // The handler holds this callback only weakly, so events stop arriving once the callback
        // is garbage-collected.
        handler = new CallbackHandler(this, callbackId);/*ProgressCallback的消息处理，主要将子线程处理数据回调回主线程*/
    }

    public ProgressHandler getHandler() {
        return handler;
    }

    public abstract void onStart(int callbackId, long currentBytes, long contentLength, boolean done);
    public void onProgress(int callbackId, long currentBytes, long contentLength, boolean done){

    }
    public void onFinish(int callbackId, long currentBytes, long contentLength, boolean done){

    }

    /**
     * Static, so it keeps no hidden reference to the outer callback; the callback arrives as a
     * parameter, resolved from ProgressHandler's weak reference.
     */
    private static class CallbackHandler extends ProgressHandler{
        /**
         * The id given at construction, passed unchanged into every callback method.
         */
        private int callbackId=0;
        public CallbackHandler(ProgressCallback callback,int callbackId) {
            super(callback);
            this.callbackId=callbackId;
        }
        @Override
        public void onProgress(ProgressCallback callback, long currentBytes, long contentLength, boolean done) {
            if (callback != null) {
                callback.onProgress(callbackId, currentBytes, contentLength, done);
            }
        }
        @Override
        public void onStart(ProgressCallback callback, long currentBytes, long contentLength, boolean done) {
            if (callback != null) {
                callback.onStart(callbackId, currentBytes, contentLength, done);
            }
        }
        @Override
        public void onFinish(ProgressCallback callback, long currentBytes, long contentLength, boolean done) {
            if (callback != null) {
                callback.onFinish(callbackId, currentBytes, contentLength, done);
            }
        }
    }
}
