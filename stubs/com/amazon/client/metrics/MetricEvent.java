/*
 * Stand-in for the device metrics client's event: keeps its counters, timers and strings.
 */
package com.amazon.client.metrics;

import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final Map<String, Double> mCounters = new LinkedHashMap<String, Double>();
    private final Map<String, Long> mTimers = new LinkedHashMap<String, Long>();
    private final Map<String, Long> mRunningTimers = new LinkedHashMap<String, Long>();
    private final Map<String, String> mStrings = new LinkedHashMap<String, String>();

    MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    public synchronized void addCounter(String name, double value) {
        Double current = mCounters.get(name);
        mCounters.put(name, (current == null ? 0 : current) + value);
    }

    public synchronized void addString(String name, String value) {
        mStrings.put(name, value);
    }

    public synchronized void appendString(String name, String value) {
        String current = mStrings.get(name);
        mStrings.put(name, current == null ? value : current + value);
    }

    public synchronized void startTimer(String name) {
        mRunningTimers.put(name, SystemClock.elapsedRealtime());
    }

    public synchronized void stopTimer(String name) {
        Long start = mRunningTimers.remove(name);
        if (start != null) {
            Long current = mTimers.get(name);
            mTimers.put(name, (current == null ? 0 : current) + SystemClock.elapsedRealtime() - start);
        }
    }

    @Override
    public synchronized String toString() {
        return mProgram + "/" + mSource + " counters=" + mCounters + " timers=" + mTimers + " strings=" + mStrings;
    }
}
