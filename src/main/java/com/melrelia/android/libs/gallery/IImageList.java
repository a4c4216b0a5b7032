/*
 * Declares an indexed IImage collection offering a count, lookup by position or Uri, index search,
 * removal, a bucket-id map and close.
 */
package com.melrelia.android.libs.gallery;

import android.net.Uri;

import java.util.HashMap;

public interface IImageList {

    int getCount();
    IImage getImageAt(int i);
    IImage getImageForUri(Uri uri);
    boolean isEmpty();
    int getImageIndex(IImage image);
    boolean removeImage(IImage image);
    boolean removeImageAt(int i);
    HashMap<String, String> getBucketIds();
    void close();
}
