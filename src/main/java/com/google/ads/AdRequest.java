/*
 * Deprecated final class whose only member is one static string constant.
 */
package com.google.ads;

import com.google.android.gms.ads.b_2;

@Deprecated
public final class AdRequest
{
    public static final String Sr;
    
    static {
        // Copied once, when this class is first initialized.
        Sr = b_2.SO;
    }
}
