/*
 * Replacement for firebase-jobdispatcher's JobParameters: what a job service is given; not in the built jar.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters
{
    String getService();

    String getTag();

    Bundle getExtras();
}
