/*
 * Serializable snapshot of a transfer's current byte count, total length and completion flag, with
 * getters generated by Lombok and a readable toString.
 */
package app.progress;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class ProgressModel implements Serializable {

    private long currentBytes;//当前读取字节长度
    private long contentLength;//总字节长度
    private boolean done;//是否读取完成

    @Override
    public String toString() {
        return "ProgressModel{" +
                "currentBytes=" + currentBytes +
                ", contentLength=" + contentLength +
                ", done=" + done +
                '}';
    }
}
