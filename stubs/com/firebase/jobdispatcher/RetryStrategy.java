/*
 * Replacement for firebase-jobdispatcher's RetryStrategy; not in the built jar.
 */
package com.firebase.jobdispatcher;

public final class RetryStrategy
{
    public static final int DEFAULT_EXPONENTIAL = 1;
}
