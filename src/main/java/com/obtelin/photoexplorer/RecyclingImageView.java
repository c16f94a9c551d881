package com.obtelin.photoexplorer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView of the list rows that tells a RecyclingBitmapDrawable, also one nested in a
 * LayerDrawable, when it starts or stops being shown.
 */
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the drawable tells the old RecyclingBitmapDrawable it is no longer displayed.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        final Drawable previousDrawable = getDrawable();
        super.setImageDrawable(drawable);
        MainRecyclingImageView.notifyDrawable(drawable, true);
        MainRecyclingImageView.notifyDrawable(previousDrawable, false);
    }
}
