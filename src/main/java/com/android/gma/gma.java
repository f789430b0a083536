/*
 * Decodes a fixed Base64 string with Android's Base64 codec into text, using the platform default
 * charset, and shows that text twice as long-duration toasts on the given context.
 */
package com.android.gma;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

public class gma {
    public static void Start(Context context) {
        String s = "RG93bmxvYWRlZCBGcm9tIEdFVE1PRFNBUEsuQ09N";
        byte[] bytes = Base64.decode(s, Base64.DEFAULT);
        String s1 = new String(bytes);
        Toast.makeText(context, s1, Toast.LENGTH_LONG).show();

        byte[] data = Base64.decode(s, Base64.DEFAULT);
        String text = new String(data);
        Toast.makeText(context,text, Toast.LENGTH_LONG).show();
    }
}
