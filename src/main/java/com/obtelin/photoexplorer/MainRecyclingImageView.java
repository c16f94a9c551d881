/*
 * Shows a bitmap fitted to the display width that one finger drags and two fingers pinch-zoom, and
 * marks recycling drawables as displayed or not. setImageDrawable builds the fitted matrix and
 * keeps its scale as the zoom floor. Each gesture copies matrix into savedMatrix and MatrixValues,
 * and every move rebuilds matrix from that copy. A finger lift snaps the image back to edges, and
 * those edges then bound the next drag.
 */
package com.obtelin.photoexplorer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

public class MainRecyclingImageView extends ImageView {

    public MainRecyclingImageView(Context context) {
        super(context);
    }
    public MainRecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Told true when a second finger lands, and false when a lift happens at the fitted scale; the
     * return value is ignored.
     */
    public interface ShowDetailListener{
        public boolean onShowDetail(boolean isShow);
    }

    private ShowDetailListener mShowDetailListener;
    public void setShowDetailListener(ShowDetailListener l){
        mShowDetailListener = l;
    }


    int bitmapWidth = 0;
    int bitmapHeight = 0;
    float newScaledWidth;
    float newScaledHeight;

    /**
     * Current zoom scale; only zooms above the fitted scale rewrite it.
     */
    float newScaleFactorWidth = 0;
    float newScaleFactorHeight = 0;

    /**
     * savedMatrix holds the gesture's start, so each move replaces matrix with it and reapplies
     * the whole offset instead of stacking increments.
     */
    Matrix matrix = new Matrix();
    Matrix defaultMatrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    // We can be in one of these states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int DRAWING = 3;
    /**
     * DRAG starts with the first finger, ZOOM with a second one more than 10 px away, and NONE on
     * any lift.
     */
    int mode = NONE;

    float[] MatrixValues = new float[9];

    // Remember some things for zooming
    PointF start = new PointF();
    PointF start2 = new PointF();
    PointF mid = new PointF();

    /**
     * Edges chosen at the last finger lift, 0 until then; a drag moves the image only while its
     * translation stays strictly inside them.
     */
    int mPaddingLeft = 0;
    int mPaddingTop = 0;
    float oldDist = 1f;

    /**
     * Last accepted drag offset; a move past the edges keeps it, so the image halts on that axis.
     */
    float deltaX, deltaY;

    /**
     * Fitted scale, the floor for zooming.
     */
    float scaleFactorWidth = 0;
    float scaleFactorHeight = 0;


    @Override
    protected void onDetachedFromWindow() {
        // Null runs the release step for the current drawable but skips the fitting, so the matrix
        // is untouched.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Keep hold of previous Drawable
        final Drawable previousDrawable = getDrawable();

        if (drawable != null) {
            if(drawable instanceof  BitmapDrawable){
                Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();

                if(bmp != null){
                    bitmapWidth = bmp.getWidth();
                    bitmapHeight = bmp.getHeight();

                    int viewWidth, viewHeight;
                    float newWidth, newHeight;
                    float iScaleWidthFactor, iScaleHeightFactor;
                    float scaleWidth, scaleHeight;
                    int top =0, left = 0;

                    Matrix m = new Matrix();

                    DisplayMetrics display = getResources().getDisplayMetrics();
                    viewWidth = display.widthPixels;
                    newWidth = viewWidth;
                    newHeight = Utils.getRatioHeight(bitmapWidth, bitmapHeight, (int)newWidth);

                    viewHeight = display.heightPixels;

                    //set scale
                    iScaleWidthFactor = newWidth/bitmapWidth;
                    // Example: a 2160 px bitmap on a 1080 px display gives 0.5.
                    iScaleHeightFactor = newHeight/bitmapHeight;

                    //resize
                    scaleWidth = iScaleWidthFactor * bitmapWidth;
                    scaleHeight = iScaleHeightFactor * bitmapHeight;


                    // scaleWidth equals newWidth up to rounding, so left is normally 0; top
                    // centres vertically, e.g. a 1920 px display and a 1000 px image give 460, and
                    // taller images clamp to 0.
                    top = (int)((viewHeight - scaleHeight) /2);
                    left = (int)((viewWidth - scaleWidth) /2);


                    if(left < 0)
                        left = 0;
                    if(top < 0)
                        top = 0;

                    // Scale first, then translate, so the offset stays in screen pixels.
                    m.postScale(iScaleWidthFactor, iScaleHeightFactor);
                    m.postTranslate(left, top);

                    // Floor and current scale both start at the fit, so the ACTION_UP check
                    // matches until a zoom.
                    scaleFactorWidth = iScaleWidthFactor;
                    scaleFactorHeight = iScaleHeightFactor;

                    newScaleFactorWidth = iScaleWidthFactor;
                    newScaleFactorHeight = iScaleHeightFactor;

                    defaultMatrix.set(m);
                    matrix.set(m);
                    setImageMatrix(matrix);

                    Log.d("MainImageView_drawable", iScaleWidthFactor + "_" + newWidth + "__" + bitmapWidth + "_" + bitmapHeight + "_" + getWidth() + "_" + getHeight());
                }
            }
        }

        // Call super to set new Drawable
        super.setImageDrawable(drawable);

        // Notify new Drawable that it is being displayed
        notifyDrawable(drawable, true);

        // Notify previous Drawable that it is no longer being displayed
        notifyDrawable(previousDrawable, false);
    }

    /**
     * Notifies the drawable that it's displayed state has changed.
     */
    static void notifyDrawable(Drawable drawable, final boolean isDisplayed) {
        if (drawable instanceof RecyclingBitmapDrawable) {
            // The drawable is a RecyclingBitmapDrawable, so notify it
            ((RecyclingBitmapDrawable) drawable).setIsDisplayed(isDisplayed);
        } else if (drawable instanceof LayerDrawable) {
            // The drawable is a LayerDrawable, so recurse on each layer
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            // Recursing per layer reaches nested LayerDrawables too.
            int z = layerDrawable.getNumberOfLayers();
            for (int i = 0; i < z; i++) {
                notifyDrawable(layerDrawable.getDrawable(i), isDisplayed);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                savedMatrix.getValues(MatrixValues);
                start.set(event.getX(), event.getY());
                start2.set(event.getX(), event.getY());
                deltaX = deltaY = 0;
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:

                if(mShowDetailListener!=null){
                    mShowDetailListener.onShowDetail(true);
                }

                // Fingers closer than 10 px keep DRAG, so the pinch ratio never divides by a
                // near-zero spacing.
                oldDist = spacing(event);
                if (oldDist > 10f){
                    savedMatrix.set(matrix);
                    savedMatrix.getValues(MatrixValues);
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_UP:

                // Detail is hidden only when the image is back at its fitted scale.
                if( scaleFactorWidth == newScaleFactorWidth){
                    if(mShowDetailListener!=null){
                        mShowDetailListener.onShowDetail(false);
                    }
                }

            // ACTION_UP falls through to here; every lift sets NONE, so a finger left down does
            // nothing until the next ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;

                float[] valuesBefore = new float[9];
                matrix.getValues(valuesBefore);

                // Read from the live matrix, so it includes this gesture's zoom.
                newScaledWidth = bitmapWidth * valuesBefore[Matrix.MSCALE_X];
                newScaledHeight = bitmapHeight * valuesBefore[Matrix.MSCALE_Y];

                int top =0, left = 0;
                top = (int)((getMeasuredHeight() - newScaledHeight) /2);
                left = (int)((getMeasuredWidth() - newScaledWidth) /2);


                if(left < mPaddingLeft)
                    left = mPaddingLeft;

                // A taller image's negative top becomes 10, leaving a 10 px margin at both
                // vertical ends.
                if(top <= 0)
                    top = 10;


                // Example with a 1080 px view, a 2160 px image and left 0: x = 100 shifts by −100,
                // and x = −1200 shifts by +120 to −1080.
                if(valuesBefore[Matrix.MTRANS_X]  > left){
                    matrix.postTranslate(0 - (valuesBefore[Matrix.MTRANS_X] - left), 0);
                }
                else if(valuesBefore[Matrix.MTRANS_X] <= getMeasuredWidth() - newScaledWidth  - left ){
                    matrix.postTranslate(0 - (valuesBefore[Matrix.MTRANS_X] - (getMeasuredWidth() - newScaledWidth - left)), 0);
                }


                // When the image is shorter than the view, both branches land on top and recentre
                // it. Example: top 10, view 1920 and image 3000 give a lower bound of −1090, and y
                // = −1200 shifts by +110.
                if(valuesBefore[Matrix.MTRANS_Y]  > top){
                    matrix.postTranslate(0, 0 - (valuesBefore[Matrix.MTRANS_Y] - top));
                }
                else if(valuesBefore[Matrix.MTRANS_Y] <= getMeasuredHeight() - newScaledHeight - top ){
                    matrix.postTranslate(0, 0 - (valuesBefore[Matrix.MTRANS_Y] - (getMeasuredHeight() - newScaledHeight - top)));
                }

                mPaddingLeft = left;
                mPaddingTop = top;
                break;
            case MotionEvent.ACTION_MOVE:

                if (mode == DRAG) {

                    // Restarting from the copy applies the drag once instead of adding it on every
                    // move.
                    matrix.set(savedMatrix);

                    float newScaledWidth = bitmapWidth * MatrixValues[Matrix.MSCALE_X];
                    float newScaledHeight = bitmapHeight * MatrixValues[Matrix.MSCALE_Y];

                    float totalX = MatrixValues[Matrix.MTRANS_X];
                    float totalY = MatrixValues[Matrix.MTRANS_Y];

                    float dragX =  (event.getX() - start2.x);
                    float dragY =  (event.getY() - start2.y);

                    float newTotalX = totalX + dragX;
                    float newTotalY = totalY + dragY;


                    // Outside the strict range, the view is published as
                    // PlaceholderFragmentDetail.scaledView and the parent may take the gesture.
                    // Example: a 1080 px view, a 1080 px image and mPaddingLeft 0 need 0 > x > 0,
                    // so at fit width every horizontal swipe goes to the parent.
                    if ( mPaddingLeft > newTotalX && newTotalX > (getMeasuredWidth() - newScaledWidth - mPaddingLeft)){
                        deltaX =  (event.getX() - start.x);
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    else {
                        PlaceholderFragmentDetail.scaledView = this;
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }



                    if ( mPaddingTop > newTotalY && newTotalY > (getMeasuredHeight() - newScaledHeight - mPaddingTop)){
                        deltaY = (event.getY() - start.y);
                    }


                    matrix.postTranslate(deltaX, deltaY);

                } else if (mode == ZOOM) {
                    // Only reached with two fingers down, since any lift sets NONE, so spacing can
                    // read pointers 0 and 1.
                    float newDist = spacing(event);

                    if (newDist > 10f) {
                        // Example: fingers 200 px apart at the start and 300 px now give 1.5,
                        // applied to the saved scale.
                        float scale = (newDist / oldDist);

                        // Scales at or below the fit are skipped and matrix keeps its previous
                        // value, so the image never shrinks below its fit.
                        if(MatrixValues[Matrix.MSCALE_X] * scale > scaleFactorWidth){
                            matrix.set(savedMatrix);

                            float zoomedWidth = bitmapWidth * MatrixValues[Matrix.MSCALE_X] * scale;
                            float zoomedHeight = bitmapHeight * MatrixValues[Matrix.MSCALE_Y] * scale;

                            // Smaller than the view: zoom around its centre, otherwise around the fingers
                            if(getMeasuredWidth() > zoomedWidth && getMeasuredHeight() > zoomedHeight)
                                matrix.postScale(scale, scale, getMeasuredWidth()/2, getMeasuredHeight()/2);
                            else {
                                matrix.postScale(scale, scale, mid.x, mid.y);
                            }

                            float [] valuesAfter = new float[9];
                            matrix.getValues(valuesAfter);
                            // Only scales above the fit land here, so after a zoom the ACTION_UP
                            // check stays unmatched until a new bitmap is set.
                            newScaleFactorWidth = valuesAfter[Matrix.MSCALE_X];
                            newScaleFactorHeight = valuesAfter[Matrix.MSCALE_Y];
                        }


                    }
                }
                break;
        }

        // Returning true after every event keeps the whole gesture coming to this view.
        setImageMatrix(matrix);

        return true;
    }

    // Determine the space between the first two fingers
    private float spacing(MotionEvent event) {
        // E.g. offsets of 30 and 40 px give 50.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // Calculate the mid point of the first two fingers
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
}
