/*
 * Holds one process-wide integer count in a static field that any caller can set, reset to zero or
 * read.
 */
package com.quatetec.plugin.j.counter;

public class CycleCounter {

    private static int count;

    public static void setCount(int count) {
        CycleCounter.count = count;
    }

    public static void resetCount(){
        CycleCounter.count = 0;
    }
    public static int getCount(){
        return  CycleCounter.count;
    }
}
