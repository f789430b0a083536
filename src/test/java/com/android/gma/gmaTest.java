/*
 * Checks under Robolectric that gma.Start, given the application context, shows exactly two
 * toasts, both long and both with the same text.
 */
package com.android.gma;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class gmaTest
{
    @Test
    public void startShowsTwoLongToastsOfOneText()
    {
        gma.Start(RuntimeEnvironment.getApplication());

        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        assertEquals(2, toasts.size());
        for (Toast toast : toasts)
        {
            assertEquals(Toast.LENGTH_LONG, toast.getDuration());
            // The text is read by reflection from each toast's shadow, and comparing it with the
            // latest toast proves the two texts match without fixing what the text is.
            assertEquals(ShadowToast.getTextOfLatestToast(), ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
    }
}
