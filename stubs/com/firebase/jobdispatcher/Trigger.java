/*
 * Replacement for firebase-jobdispatcher's Trigger; not in the built jar.
 * GooglePlayDriver runs a job at the start of its window, in seconds from scheduling.
 */
package com.firebase.jobdispatcher;

public final class Trigger
{
    final int windowStart;

    private Trigger(int windowStart)
    {
        this.windowStart = windowStart;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd)
    {
        return new Trigger(windowStart);
    }
}
