package com.teltario.pentagram;

/**
 * A thread whose failures carry the stack of the code that started it: what runTraced throws
 * gets the starter's stack appended to its own.
 */
public abstract class StackTracingThread extends Thread {

    private final StackTraceElement[] prevStackTraces;

    public StackTracingThread(StackTraceElement[] prevStackTraces) {
        this.prevStackTraces = prevStackTraces;
    }

    public abstract void runTraced();

    @Override
    public final void run() {
        try {
            runTraced();
        } catch (RuntimeException re) {
            re.setStackTrace(concat(re.getStackTrace(), prevStackTraces));
            throw re;
        } catch (Error e) {
            e.setStackTrace(concat(e.getStackTrace(), prevStackTraces));
            throw e;
        }
    }

    public static StackTraceElement[] concat(StackTraceElement[] first, StackTraceElement[] second) {
        StackTraceElement[] all = new StackTraceElement[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
