/*
 * Opens a web page for a legal notice: connect picks the privacy-policy or terms-of-use URL from
 * resources, based on the info type given at construction, and starts an ACTION_VIEW activity for
 * it.
 */
package com.teltario.commonui.aboutpreference;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.teltario.commonui.R;

public class Connection {
    private String mConnectURL;
    private int mInfoType;
    private Context mContext;

    public Connection(Context context, int infoType) {
        mContext = context;
        mInfoType = infoType;
    }

    public void connect() {
        // info type 0 is the privacy policy, anything else the terms of use
        if (mInfoType == 0) {
            mConnectURL = mContext.getResources().getString(
                    R.string.asus_commonui_privacy_policy_url);
        } else {
            mConnectURL = mContext.getResources().getString(
                    R.string.asus_commonui_terms_of_use_notice_url);
        }
        // mConnectURL is overwritten on every call, so it holds only the last URL opened.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mConnectURL));
        mContext.startActivity(intent);
    }
}
