/*
 * Replacement for firebase-jobdispatcher's Lifetime; not in the built jar.
 */
package com.firebase.jobdispatcher;

public final class Lifetime
{
    public static final int FOREVER = 2;
}
