package com.obtelin.photoexplorer;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The caches of ImageFetcher: decoded images in memory (an LruCache sized as a share of the app's
 * memory) and the fetched bytes on disk, one file per URL named by hashKeyForDisk, in the app's
 * cache folder under the params' unique name. A cache is held by a retained fragment of the given
 * FragmentManager, so it outlives a configuration change.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";
    private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

    private LruCache<String, BitmapDrawable> mMemoryCache;
    private final File mDiskCacheDir;

    public static class ImageCacheParams {
        String uniqueName;
        File diskCacheDir;
        boolean diskCacheEnabled = true;
        boolean memoryCacheEnabled = true;
        int memCacheSizeKb = 5 * 1024;

        public ImageCacheParams(Context context, String uniqueName) {
            this.uniqueName = uniqueName;
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        /** DownloadImageFragment shows local files, so it keeps the memory cache and turns the disk copy off. */
        public ImageCacheParams(Context context, boolean diskCacheEnabled, boolean memoryCacheEnabled) {
            this(context, "images");
            this.diskCacheEnabled = diskCacheEnabled;
            this.memoryCacheEnabled = memoryCacheEnabled;
        }

        /** For example 0.25f gives the memory cache a quarter of the app's maximum memory. */
        public void setMemCacheSizePercent(float percent) {
            memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private ImageCache(ImageCacheParams params) {
        if (params.memoryCacheEnabled) {
            mMemoryCache = new LruCache<String, BitmapDrawable>(params.memCacheSizeKb) {
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    return Math.max(1, value.getBitmap().getByteCount() / 1024);
                }
            };
        }
        mDiskCacheDir = params.diskCacheEnabled ? params.diskCacheDir : null;
    }

    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        String tag = TAG + ":" + params.uniqueName;
        RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new RetainFragment();
            fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }
        if (fragment.cache == null) {
            fragment.cache = new ImageCache(params);
        }
        return fragment.cache;
    }

    /** Holds a cache across configuration changes. */
    public static class RetainFragment extends Fragment {
        ImageCache cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }

    public BitmapDrawable getBitmapFromMemCache(String key) {
        return mMemoryCache == null ? null : mMemoryCache.get(key);
    }

    public void addBitmapToCache(String key, BitmapDrawable drawable) {
        if (mMemoryCache != null) {
            mMemoryCache.put(key, drawable);
        }
    }

    /** The bytes once fetched from the URL, or null. */
    public byte[] getFromDiskCache(String url) {
        if (mDiskCacheDir == null) return null;
        File file = new File(mDiskCacheDir, hashKeyForDisk(url));
        if (!file.isFile()) return null;
        try {
            return readFully(new FileInputStream(file));
        } catch (IOException e) {
            Log.e(TAG, "getFromDiskCache - " + e);
            return null;
        }
    }

    /** Written to a temporary file first, so a reader never sees half a file. */
    public void addToDiskCache(String url, byte[] bytes) {
        if (mDiskCacheDir == null) return;
        try {
            mDiskCacheDir.mkdirs();
            File tmp = File.createTempFile("part", null, mDiskCacheDir);
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            if (!tmp.renameTo(new File(mDiskCacheDir, hashKeyForDisk(url)))) {
                tmp.delete();
            }
        } catch (IOException e) {
            Log.e(TAG, "addToDiskCache - " + e);
        }
    }

    /** Deletes the oldest files until the disk cache fits DISK_CACHE_SIZE. */
    public void trimDiskCache() {
        File[] files = mDiskCacheDir == null ? null : mDiskCacheDir.listFiles();
        if (files == null) return;
        long total = 0;
        for (File f : files) total += f.length();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.lastModified() < b.lastModified() ? -1 : (a.lastModified() == b.lastModified() ? 0 : 1);
            }
        });
        for (int i = 0; i < files.length && total > DISK_CACHE_SIZE; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    /** The lowercase hex MD5 of the key, used as a file name. */
    public static String hashKeyForDisk(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
