/*
 * Builds a MediaStore query over the external files table that picks image and video rows in two
 * camera buckets, sorted by the DBUtils chronological order. The factory fills a fixed projection
 * and a selection with ? placeholders, and keeps their arguments in a parallel array, so the
 * selection text and the argument order must stay in step. When path prefixes are given, rows
 * whose description starts with "PE_" plus any of those prefixes are dropped, while rows with no
 * description are kept.
 */
package com.teltario.photoclusteringservice;

import android.net.Uri;
import android.provider.MediaStore;

class Query {

    /**
     * These fields are package-visible so callers can pass them straight to a content resolver
     * query; only the constructor sets them.
     */
    Uri uri = null;
    String[] projection = null;
    String selection = null;
    String[] selectionArgs = null;
    String sortOrder = null;

    private Query(final Uri uri, final String[] projection,
            final String selection, final String[] selectionArgs,
            final String sortOrder) {
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    /**
     * Null varargs and empty varargs both take the first branch.
     */
    public static Query generateQuery(final String... pathPrefix) {
        final Query ret;
        if(pathPrefix == null || pathPrefix.length == 0) {
            final String selection = "(" +
                            MediaStore.Files.FileColumns.MEDIA_TYPE
                            + " = "
                            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                            + " OR " +
                            MediaStore.Files.FileColumns.MEDIA_TYPE
                            + " = " +
                            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                            + ") AND " +
                            MediaStore.Files.FileColumns.BUCKET_ID +
                            " IN (?,?) ";

            // The argument order matches the two placeholders in "IN (?,?)": the internal bucket
            // comes first, then the SD bucket.
            final String[] selectionArgs = {
                    ImageClusteringService.INTERNAL_CAMERA_BUCKET_ID,
                    ImageClusteringService.SD_CAMERA_BUCKET_ID
            };

            ret = new Query(MediaStore.Files.getContentUri("external"),
                    Image.IMAGE_DATA_PROJECTION, selection, selectionArgs,
                    DBUtils.chronologicalSortOrder(true));
        } else {
            // Excludes entries whose description starts with any of the given prefixes
            final StringBuilder query = new StringBuilder();
            // For the prefixes "A" and "B" this builds "(description not LIKE ?) AND (description
            // not LIKE ?)", so a row is kept only if it avoids every prefix.
            for(int i = 0; i < pathPrefix.length; i++) {
                if(i > 0)
                    query.append(" AND ");
                query.append("(");
                query.append("description");
                query.append(" not LIKE ?)");
            }
            // This closes the "((" opened at the end of the selection; with one prefix the tail
            // reads "AND (((description not LIKE ?)) or description isnull)". The isnull branch
            // keeps rows that have no description, because NOT LIKE on NULL is not true in SQL.
            query.append(") or description isnull)");
            final String selection = "(" +
                    MediaStore.Files.FileColumns.MEDIA_TYPE
                    + " = "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR " +
                    MediaStore.Files.FileColumns.MEDIA_TYPE
                    + " = " +
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    + ") AND " +
                    MediaStore.Files.FileColumns.BUCKET_ID +
                    " IN (?,?) AND ((" + query.toString();
            // The two bucket ids come first, then one LIKE pattern per prefix, in the same order
            // as the placeholders.
            final String[] selectionArgs = new String[2 + pathPrefix.length];
            selectionArgs[0] = ImageClusteringService.INTERNAL_CAMERA_BUCKET_ID;
            selectionArgs[1] = ImageClusteringService.SD_CAMERA_BUCKET_ID;
            int index = 2;
            for(final String map : pathPrefix) {
                // The prefix "X" becomes "PE_X%", and the trailing % lets the pattern match any
                // description that continues past it.
                selectionArgs[index++] = "PE_" + map + "%";
            }
            ret = new Query(MediaStore.Files.getContentUri("external"),
                    Image.IMAGE_DATA_PROJECTION, selection, selectionArgs,
                    DBUtils.chronologicalSortOrder(true));
        }
        return ret;
    }
}
