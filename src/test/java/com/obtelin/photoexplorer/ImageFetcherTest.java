package com.obtelin.photoexplorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageFetcherTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    @Test
    public void hashKeyForDiskIsHexMd5() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ImageCache.hashKeyForDisk("abc"));
    }

    @Test
    public void localFileLoadsScaledToRequestedSize() throws Exception {
        File file = tmp.newFile("a.png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(png(400, 200));
        out.close();
        Bitmap bitmap = ((RecyclingBitmapDrawable) load(new ImageFetcher(activity, 100, 50, false), file.getPath())).getBitmap();
        assertEquals(100, bitmap.getWidth());
        assertEquals(50, bitmap.getHeight());
    }

    @Test
    public void httpUrlLoadsThroughDiskAndMemoryCache() throws Exception {
        final byte[] png = png(64, 64);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
                exchange.close();
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png";
            ImageFetcher fetcher = new ImageFetcher(activity, 32);
            fetcher.setImageFadeIn(false);
            fetcher.addImageCache(activity.getSupportFragmentManager(), new ImageCache.ImageCacheParams(activity, "t"));
            Drawable drawable = load(fetcher, url);
            assertEquals(32, ((RecyclingBitmapDrawable) drawable).getBitmap().getWidth());
            assertTrue(new File(activity.getCacheDir(), "t/" + ImageCache.hashKeyForDisk(url)).isFile());
            ImageView again = new ImageView(activity);
            fetcher.loadImage(url, again);
            assertSame(drawable, again.getDrawable());
        } finally {
            server.stop(0);
        }
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Starts the load, then runs the main looper until the view shows the loaded image (10 s at most). */
    private Drawable load(ImageFetcher fetcher, String data) throws InterruptedException {
        ImageView view = new ImageView(activity);
        fetcher.loadImage(data, view);
        for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (view.getDrawable() instanceof RecyclingBitmapDrawable) return view.getDrawable();
        }
        throw new AssertionError("not loaded: " + data);
    }
}
