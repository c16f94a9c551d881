/*
 * loadImage records a key of target size plus data as the view's latest request, and answers from
 * the memory cache at once when it can. Otherwise it shows the loading image and queues a task.
 * The task waits while work is paused, checks that the request is still the view's latest, gets
 * the bitmap through processBitmap, and posts it back to the main thread. The pause flag and its
 * lock, the exit-early flag and the request map are shared between the main thread and the
 * workers. A cache is attached with addImageCache before loads use it; closeCache detaches it for
 * later loads, while queued tasks keep the cache they captured.
 */
package com.obtelin.photoexplorer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images into ImageViews off the UI thread: an http(s) URL (through the disk cache) or a
 * local file path, decoded at a power-of-two scale that still covers the requested size, kept in
 * the memory cache and set as a RecyclingBitmapDrawable. A view shows only its latest request.
 */
public class ImageFetcher {
    private static final String TAG = "ImageFetcher";
    private static final int FADE_IN_TIME = 200;

    /**
     * Static, so every fetcher shares these three threads; as daemon threads, they do not keep the
     * process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }
    });

    private final Context mContext;
    private final int mImageWidth;
    private final int mImageHeight;
    private final boolean mNetwork;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The latest request of each view; set on the main thread, read by the workers too. */
    private final Map<ImageView, String> mRequests = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Guards mPauseWork and is the monitor that paused tasks wait on.
     */
    private final Object mPauseWorkLock = new Object();

    private ImageCache mImageCache;
    private int mLoadingResId;
    private boolean mFadeInBitmap = true;
    private boolean mPauseWork = false;
    /**
     * Volatile because workers read it without taking the lock.
     */
    private volatile boolean mExitTasksEarly = false;

    /**
     * Square target with network on, so an http(s) data string goes through the disk cache and the
     * download.
     */
    public ImageFetcher(Context context, int imageSize) {
        this(context, imageSize, imageSize, true);
    }

    /** network false (DownloadImageFragment) reads every data as a local file path. */
    public ImageFetcher(Context context, int imageWidth, int imageHeight, boolean network) {
        // Keeps the application context, so the fetcher holds no reference to an activity.
        mContext = context.getApplicationContext();
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
        mNetwork = network;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    public void setLoadingImage(int resId) {
        mLoadingResId = resId;
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /** While paused, loads wait before fetching. */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!pauseWork) {
                // Wakes every task waiting in loadImage's pause loop.
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /** While set, pending loads give up and set nothing. */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Also releases paused tasks, so that they see the exit flag and return instead of waiting
        // on.
        setPauseWork(false);
    }

    /** Keeps the disk cache within its size; its files are written whole as they are fetched. */
    public void flushCache() {
        // Copied into a local, so a closeCache before the task runs leaves the task its cache.
        final ImageCache cache = mImageCache;
        if (cache != null) {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    cache.trimDiskCache();
                }
            });
        }
    }

    /** Later loads of this fetcher go uncached. */
    public void closeCache() {
        mImageCache = null;
    }

    public void loadImage(final Object data, final ImageView imageView) {
        if (data == null) {
            return;
        }
        // The key includes the target size, for example 300x300:photo.jpg, so fetchers with
        // different sizes never share a cached bitmap.
        final String key = mImageWidth + "x" + mImageHeight + ":" + data;
        // Recorded before any early return, so a task still pending for an older request of this
        // view finds it stale and stops.
        mRequests.put(imageView, key);
        // Read once, so the task keeps using this cache even if closeCache runs in the meantime.
        final ImageCache cache = mImageCache;
        BitmapDrawable cached = cache == null ? null : cache.getBitmapFromMemCache(key);
        if (cached != null) {
            imageView.setImageDrawable(cached);
            return;
        }
        // Clears the view, or shows the loading image, while the task runs; a resource id of 0
        // means none was set.
        imageView.setImageDrawable(mLoadingResId == 0 ? null : mContext.getResources().getDrawable(mLoadingResId));
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mPauseWorkLock) {
                    // Loops because wait can return while work is still paused; the exit flag also
                    // ends the wait.
                    while (mPauseWork && !mExitTasksEarly) {
                        try {
                            mPauseWorkLock.wait();
                        } catch (InterruptedException e) {
                            // An interrupted task gives up without a result.
                            return;
                        }
                    }
                }
                // Skips the fetch when the view has since asked for something else.
                if (mExitTasksEarly || !key.equals(mRequests.get(imageView))) {
                    return;
                }
                Bitmap bitmap = processBitmap(String.valueOf(data), cache);
                if (bitmap == null) {
                    return;
                }
                // Cached even when the view no longer wants it, so a later request with the same
                // key is served from memory.
                final BitmapDrawable drawable = new RecyclingBitmapDrawable(mContext.getResources(), bitmap);
                if (cache != null) {
                    cache.addBitmapToCache(key, drawable);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, because the view may have been given a
                        // new request while the bitmap was being made.
                        if (!mExitTasksEarly && key.equals(mRequests.get(imageView))) {
                            setImageDrawable(imageView, drawable);
                        }
                    }
                });
            }
        });
    }

    private void setImageDrawable(ImageView imageView, Drawable drawable) {
        if (mFadeInBitmap) {
            // Fades from transparent to the photo over FADE_IN_TIME milliseconds.
            TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                    new ColorDrawable(Color.TRANSPARENT), drawable });
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

    /** Runs on a worker thread. */
    private Bitmap processBitmap(String data, ImageCache cache) {
        if (!mNetwork || !(data.startsWith("http://") || data.startsWith("https://"))) {
            return decodeSampled(null, data);
        }
        // Tries the disk cache first; on a miss, the bytes are downloaded and stored before
        // decoding.
        byte[] bytes = cache == null ? null : cache.getFromDiskCache(data);
        if (bytes == null) {
            bytes = download(data);
            if (bytes == null) {
                // A failed download returns null, and the view keeps the loading image.
                return null;
            }
            if (cache != null) {
                cache.addToDiskCache(data, bytes);
            }
        }
        return decodeSampled(bytes, null);
    }

    private static byte[] download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The 15-second connect and read timeouts keep a stalled server from holding one of
            // the three shared threads indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any final status other than 200 is logged and counts as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "download - HTTP " + connection.getResponseCode() + " for " + url);
                return null;
            }
            return ImageCache.readFully(connection.getInputStream());
        } catch (IOException e) {
            Log.e(TAG, "download - " + e);
            return null;
        } finally {
            // Disconnects on success, on a bad status and on an exception alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Decodes the bytes, or else the file at path, at the largest power-of-two reduction that keeps both sides at or above the requested size. */
    private Bitmap decodeSampled(byte[] bytes, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight.
        options.inJustDecodeBounds = true;
        decode(bytes, path, options);
        int sampleSize = 1;
        // For a 4000x3000 image and a 500x500 target: 2 gives 2000x1500, 4 gives 1000x750, and 8
        // would give 500x375, below 500, so the loop stops at 4. If the bounds pass fails,
        // outWidth is negative and the size stays 1.
        while (options.outWidth / (sampleSize * 2) >= mImageWidth
                && options.outHeight / (sampleSize * 2) >= mImageHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        // The second pass decodes the pixels at that scale, and gives null if the data cannot be
        // decoded.
        options.inJustDecodeBounds = false;
        return decode(bytes, path, options);
    }

    private static Bitmap decode(byte[] bytes, String path, BitmapFactory.Options options) {
        // Non-null bytes win; only otherwise is the path decoded.
        return bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options)
                : BitmapFactory.decodeFile(path, options);
    }
}
