package app.progress;

public interface ProgressListener {
    /**
     * 在此处得到已经下载的进度
     *
     * @param bytesReceived 网络上收到的字节总数
     * @param totalBytes    总共需要的字节总数
     */
    void onProgress(long bytesReceived, long totalBytes);

    /**
     * 开始下载
     */
    void onStart();

    /**
     * 结束下载
     */
    void onFinish(long bytesReceived, long totalBytes);
}
