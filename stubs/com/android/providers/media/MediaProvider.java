package com.android.providers.media;

import android.net.Uri;

import com.android.providers.TableProvider;

/**
 * Stand-in for Android's media provider (authority media), which the test host does not have:
 * files, images and videos of every volume are rows of one table, with the MediaStore columns the
 * app reads; a numeric last path segment names the row.
 */
public class MediaProvider extends TableProvider {

    @Override
    public boolean onCreate() {
        super.onCreate();
        declare("files", "_data", "media_type", "bucket_id", "date_modified", "datetaken", "latitude",
                "longitude", "description");
        return true;
    }

    @Override
    protected String table(Uri uri) {
        return "files";
    }
}
