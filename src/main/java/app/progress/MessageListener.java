/*
 * Callback contract that receives one text message per deliver call.
 */
package app.progress;

public interface MessageListener {
    void deliver(String message);
}
