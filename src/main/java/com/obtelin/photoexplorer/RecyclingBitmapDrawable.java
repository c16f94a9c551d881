package com.obtelin.photoexplorer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that counts the image views showing it (RecyclingImageView and
 * MainRecyclingImageView report through setIsDisplayed). Its bitmap may also sit in the memory
 * cache and be handed to another view at any time, so it is never recycled here: the garbage
 * collector frees it once neither the cache nor a view holds it.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

    private int mDisplayRefCount = 0;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public synchronized void setIsDisplayed(boolean isDisplayed) {
        if (isDisplayed) {
            mDisplayRefCount++;
        } else if (mDisplayRefCount > 0) {
            mDisplayRefCount--;
        }
    }
}
