/*
 * Runs the image fetcher end to end: a 2x3 PNG written to a temporary folder is fetched by file
 * URI through a fetcher backed by a weak memory cache and a disc cache in the same folder. Results
 * reach the test through the callback, which appends one event string per outcome to mEvents.
 * awaitEvents polls that list while idling the main looper, where delivery is expected. The test
 * also shows that fetching waits until the task's context is running.
 */
package com.garlavo.android.common.connection.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.garlavo.android.common.connection.cache.disc.DiscCache;
import com.garlavo.android.common.connection.cache.memory.impl.WeakMemoryCache;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageFetcherTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final List<String> mEvents = new ArrayList<>();
    /**
     * A strong reference to the last bitmap, so the weak memory cache cannot lose it between
     * fetches.
     */
    private Bitmap mBitmap;

    private final ImageFetchingCallback mCallback = new ImageFetchingCallback() {
        @Override
        public void onFetchingStarted(ImageTask task) {
        }

        @Override
        public void onFetchingCompleted(ImageTask task, Bitmap bitmap) {
            mBitmap = bitmap;
            mEvents.add("completed:" + bitmap.getWidth() + "x" + bitmap.getHeight());
        }

        @Override
        public void onFetchingFailed(ImageTask task, int reason) {
            mEvents.add("failed:" + reason);
        }

        @Override
        public void onFetchingCanceled(ImageTask task) {
            mEvents.add("canceled");
        }
    };

    /**
     * Each call obtains a new task with the shared callback; the outcome shows up only as an
     * event.
     */
    private void fetch(ImageFetcher fetcher, ImageTaskContext context, String uri) {
        ImageTask task = ImageTask.obtain(context, uri, null);
        task.callback = mCallback;
        fetcher.execute(task);
    }

    private void awaitEvents(int count) throws InterruptedException {
        // Sets a 20-second real-time deadline; on timeout the failure message lists the events
        // seen so far.
        long end = System.currentTimeMillis() + 20000;
        while (mEvents.size() < count) {
            if (System.currentTimeMillis() > end) fail("only " + mEvents);
            Thread.sleep(5);
            // Runs whatever the workers have posted to the main looper, where the callback events
            // are expected to arrive.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void anImageIsFetchedOnceTheContextRunsThenCachedAndAMissingOneFails() throws Exception {
        File png = mFolder.newFile("ad.png");
        ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        String uri = png.toURI().toString();
        DiscCache disc = new DiscCache(mFolder.newFolder("disc"));
        ImageFetcher fetcher = new ImageFetcher(new ImageFetcherConfiguration(new WeakMemoryCache(), disc));

        ImageTaskContext context = new ImageTaskContext();
        // Only created, not started or resumed: the fetch below must not report anything yet.
        context.create();
        fetch(fetcher, context, uri);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mEvents.isEmpty());

        // Starting and resuming the context lets the held-back fetch run.
        context.start();
        context.resume();
        awaitEvents(1);
        assertEquals("completed:2x3", mEvents.get(0));
        // The fetched file is stored in the disc cache under its URI.
        assertTrue(disc.contains(uri));

        // Held by mBitmap, the image is still in memory: the second fetch completes at once.
        fetch(fetcher, context, uri);
        // Asserted without awaitEvents, so this completion must be delivered inside fetch itself.
        assertEquals("completed:2x3", mEvents.get(1));

        fetch(fetcher, context, new File(mFolder.getRoot(), "missing.png").toURI().toString());
        awaitEvents(3);
        // A missing file fails with reason code 2.
        assertEquals("failed:2", mEvents.get(2));
        // Stops the fetcher's worker threads.
        fetcher.shutdown();
    }
}
