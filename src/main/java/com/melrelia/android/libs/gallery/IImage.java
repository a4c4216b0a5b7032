package com.melrelia.android.libs.gallery;

/**
 * An image of an IImageList. Nothing in the app reads images through these lists, so no members
 * are declared.
 */
public interface IImage {
}
