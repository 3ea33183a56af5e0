/*
 * Runs a shell command and stores the average field from the first output line containing "avg".
 * It marks the target reachable when the process exits with status 0. Callers read both results
 * through the getters after run returns.
 */
package app.progress;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class PingTask implements Runnable {

    private String command;
    private boolean reachable;
    private String avgValue;

    public PingTask(String command) {
        this.command = command;
    }

    public String getAvgValue() {
        return avgValue;
    }

    public boolean isReachable() {
        return reachable;
    }

    public void setAvgValue(String avgValue) {
        this.avgValue = avgValue;
    }

    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    @Override
    public void run() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            String avg = "";

            final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;

            while((line = in.readLine()) != null) {
                if(line.contains("avg")) {
                    // Takes the fifth slash-separated field; for "rtt min/avg/max/mdev =
                    // 1.0/2.0/3.0/0.5 ms" that is "2.0". A line with fewer fields throws, which is
                    // caught below.
                    avg = line.split("/")[4];

                    setAvgValue(avg);
                    break;
                }
            }

            // waitFor blocks until the command exits; if anything throws first, reachable keeps
            // its previous value.
            setReachable(process.waitFor() == 0);
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            // destroy also closes the process's streams
            if (process != null) process.destroy();
        }
    }

}
