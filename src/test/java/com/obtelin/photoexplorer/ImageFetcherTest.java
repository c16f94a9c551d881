/*
 * Checks the image loader end to end under Robolectric: the disk cache key format, a local file
 * decoded down to a requested size, and an HTTP image that goes through the disk cache and is then
 * served from memory. Every load goes through the load helper. It calls loadImage on a fresh
 * ImageView, then drains the main looper until the view holds a RecyclingBitmapDrawable, because
 * the result is posted back from the background work. Fade-in is switched off before each load
 * because the helper only accepts a view whose drawable is itself a RecyclingBitmapDrawable.
 */
package com.obtelin.photoexplorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

/** Images load from a local file or from the Graph stand-in, scaled and cached. */
public class ImageFetcherTest extends AppTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit makes a new test instance for each test, so each test gets its own activity. That
     * activity hosts every view and supplies the fetchers' context and fragment manager.
     */
    private final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    @Test
    public void hashKeyForDiskIsHexMd5() {
        // The key must be the 32-digit lowercase hex MD5 of the input, so the file written for a
        // URL can be found again by hashing the same URL, as the HTTP test does.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ImageCache.hashKeyForDisk("abc"));
    }

    @Test
    public void localFileLoadsScaledToRequestedSize() throws Exception {
        File file = tmp.newFile("a.png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(png(400, 200));
        out.close();
        // A 400 by 200 source asked for at 100 by 50 is an exact quarter on each side, so the
        // decoded bitmap must come out at exactly that size.
        ImageFetcher fetcher = new ImageFetcher(host, 100, 50, false);
        fetcher.setImageFadeIn(false);
        Bitmap bitmap = ((RecyclingBitmapDrawable) load(fetcher, file.getPath())).getBitmap();
        assertEquals(100, bitmap.getWidth());
        assertEquals(50, bitmap.getHeight());
    }

    @Test
    public void httpUrlLoadsThroughDiskAndMemoryCache() throws Exception {
        String url = server.url() + "/img/u.png";
        ImageFetcher fetcher = new ImageFetcher(host, 24);
        fetcher.setImageFadeIn(false);
        // The "t" name in these params is the cache subfolder where the file check below expects
        // the fetched image, named by its hashed URL.
        fetcher.addImageCache(host.getSupportFragmentManager(), new ImageCache.ImageCacheParams(host, "t"));
        Drawable drawable = load(fetcher, url);
        assertEquals(24, ((RecyclingBitmapDrawable) drawable).getBitmap().getWidth());
        assertTrue(new File(host.getCacheDir(), "t/" + ImageCache.hashKeyForDisk(url)).isFile());
        // A second view for the same URL gets the very same drawable object at once, without the
        // looper being drained, which shows it came from the memory cache rather than a new
        // decode.
        ImageView again = new ImageView(host);
        fetcher.loadImage(url, again);
        assertSame(drawable, again.getDrawable());
    }

    /**
     * Encodes a blank ARGB bitmap of the given size as PNG bytes, so the test image has known
     * dimensions without any asset file.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Starts the load, then runs the main looper until the view shows the loaded image (10 s at most). */
    private Drawable load(ImageFetcher fetcher, String data) throws InterruptedException {
        ImageView view = new ImageView(host);
        fetcher.loadImage(data, view);
        // Polls every 10 ms against a 10-second wall-clock deadline; each round idles the looper
        // to run whatever callbacks the background load has posted so far.
        for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (view.getDrawable() instanceof RecyclingBitmapDrawable) return view.getDrawable();
        }
        throw new AssertionError("not loaded: " + data);
    }
}
