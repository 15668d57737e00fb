package oracle.sysman.da.utils;

/**
 * Stopwatch - measures elapsed time. It runs from its creation;
 * start() and restart() set it going again, stop() holds the elapsed time.
 */
public class Stopwatch {
    private long startTime = System.currentTimeMillis();
    private long stopTime = 0;
    private boolean running = true;

    public Stopwatch start() {
        this.startTime = System.currentTimeMillis();
        this.running = true;
        return this;
    }

    public Stopwatch stop() {
        if (this.running) {
            this.stopTime = System.currentTimeMillis();
            this.running = false;
        }
        return this;
    }

    public Stopwatch restart() {
        return this.start();
    }

    public long getElapsedMsec() {
        return (this.running ? System.currentTimeMillis() : this.stopTime) - this.startTime;
    }

    public String getElapsedMsecString() {
        return String.valueOf(getElapsedMsec());
    }

    public String getElapsedSecondsString() {
        return String.format("%.3f", getElapsedMsec() / 1000.0);
    }
}
