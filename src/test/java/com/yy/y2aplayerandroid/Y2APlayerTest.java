/*
 * Drives Y2APlayer through its public calls on Robolectric, with a Y2AGLTextureView's GL thread
 * really running. What reaches the native player is read from ShadowY2APlayerInner's record for
 * the player's native ID. setUp builds a fresh player whose listener turns each callback into a
 * string in mEvents. The helpers hand the view a 1000x1000 surface, write a zipped movie to a
 * temporary folder, and sync with the GL thread, either by queueing a latch (innerSync) or by
 * polling for a callback (innerAwait). tearDown destroys any surface so the GL thread is joined,
 * and resets Y2AConfig.
 */
package com.yy.y2aplayerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.yy.y2aplayerandroid.player.IY2AGLView;
import com.yy.y2aplayerandroid.player.Y2AConfig;
import com.yy.y2aplayerandroid.player.Y2AGLSurfaceView;
import com.yy.y2aplayerandroid.player.Y2AGLTextureView;
import com.yy.y2aplayerandroid.player.Y2APlayerInner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nativestub.ShadowY2APlayerInner;

@RunWith(RobolectricTestRunner.class)
public class Y2APlayerTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * The callback order of a play that either runs to its end or is stopped.
     */
    private static final List<String> sPlayedToEnd = Arrays.asList("onLoaded 0", "onPlayed 0", "onStopped", "onDestroyed");

    /**
     * Touched only on the main looper's thread, which innerRecord asserts is the test thread.
     */
    private final List<String> mEvents = new ArrayList<String>();
    private Y2APlayer mPlayer;
    private SurfaceTexture mSurface;

    @Before
    public void setUp() {
        mPlayer = innerNewPlayer();
    }

    @After
    public void tearDown() {
        // Null when no surface was given or a test already destroyed it; otherwise the GL thread
        // would outlive the test.
        if (mSurface != null) {
            innerSurfaceListener().onSurfaceTextureDestroyed(mSurface);
        }
        // Y2AConfig is static, so a test that turned it on must not leave it on for the next.
        Y2AConfig.setUseGlSurfaceView(false);
    }

    @Test
    public void constructorsAddOneCentredGlView() {
        // One player from each constructor; each must get a single GL view centred in the frame.
        Y2APlayer[] players = {
                mPlayer,
                new Y2APlayer(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build()),
                new Y2APlayer(RuntimeEnvironment.getApplication(), null, 0)};
        for (Y2APlayer player : players) {
            assertEquals(1, player.getChildCount());
            assertTrue(player.getChildAt(0) instanceof Y2AGLTextureView);
            assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) player.getChildAt(0).getLayoutParams()).gravity);
        }

        Y2AConfig.setUseGlSurfaceView(true);
        // The flip applies to a player built afterwards.
        assertTrue(new Y2APlayer(RuntimeEnvironment.getApplication()).getChildAt(0) instanceof Y2AGLSurfaceView);
    }

    @Test
    public void closeDetachesListener() throws Exception {
        innerLoadOnSurface();
        innerSync();
        assertEquals(Arrays.asList("onLoaded 0"), mEvents);

        // After close no callback reaches the listener, although play is called and the GL thread
        // is synced.
        mPlayer.close();
        mPlayer.play(1.0f, 1);
        innerSync();
        assertEquals(Arrays.asList("onLoaded 0"), mEvents);
    }

    @Test
    public void loadReportsMinusOneForWhatIsNoAnimation() throws Exception {
        innerLoadOnSurface();
        // Both a missing path and an empty file report -1, each load with its own onLoaded, in
        // call order.
        mPlayer.load(mFolder.getRoot() + "/missing.svga");
        mPlayer.load(mFolder.newFile("text.svga").getPath());
        innerSync();
        assertEquals(Arrays.asList("onLoaded 0", "onLoaded -1", "onLoaded -1"), mEvents);
    }

    @Test
    public void soundsLoadBeforeOnLoadedAndPlayEachPass() throws Exception {
        innerGiveSurface();
        String dir = mFolder.getRoot() + "/";
        // a.ogg covers frames 0..3 and b.ogg frames 5..8 of the 10-frame movie; b's "volume" key
        // is skipped.
        mPlayer.load(innerWriteSvga("[{\"file\": \"a.ogg\", \"startFrame\": 0, \"endFrame\": 3},"
                + " {\"file\": \"b.ogg\", \"volume\": 1, \"startFrame\": 5, \"endFrame\": 8}]"));
        innerSync();
        // The pool's loads complete only when its shadow is told, so the test controls when each
        // sound is ready.
        SoundPool pool = ReflectionHelpers.getField(mPlayer, "mSoundPool");
        shadowOf(pool).notifyPathLoaded(dir + "a.ogg", true);
        shadowOf(Looper.getMainLooper()).idle();
        // With one sound of two loaded, onLoaded has not come yet.
        assertEquals(Collections.emptyList(), mEvents);
        shadowOf(pool).notifyPathLoaded(dir + "b.ogg", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onLoaded 0"), mEvents);

        mPlayer.play(1.0f, 2);
        innerAwait("onDestroyed");
        // Once within its frames each pass: a loop restart plays it again.
        assertEquals(2, shadowOf(pool).getPathPlaybacks(dir + "a.ogg").size());
        assertEquals(2, shadowOf(pool).getPathPlaybacks(dir + "b.ogg").size());
    }

    @Test
    public void cutOffSoundListLoadsWithoutSounds() throws Exception {
        innerGiveSurface();
        // The list breaks off inside a string; the movie still loads, and no SoundPool is made.
        mPlayer.load(innerWriteSvga("[{\"file\": \"a.ogg\", \"startFrame\": 0, \"endFrame\": 3}, {\"file\": \"b"));
        innerSync();
        assertEquals(Arrays.asList("onLoaded 0"), mEvents);
        assertNull(ReflectionHelpers.getField(mPlayer, "mSoundPool"));
    }

    @Test
    public void playRunsItsPassesThenStopsAndPausesGlView() throws Exception {
        innerLoadOnSurface();
        mPlayer.play(1.0f, 2);
        innerSync();
        // The record must be read after a sync: the native player exists only once the load has
        // run on the GL thread.
        ShadowY2APlayerInner.Record record = innerNativeRecord();

        innerAwait("onDestroyed");
        assertEquals(sPlayedToEnd, mEvents);
        assertEquals(2, record.getPasses());
        // Two passes over 10 frames end on frame index 9, the last one.
        assertEquals(9, record.getFrameIndex());
        // Read after the end, the GL view is paused: frames stop once playing is over.
        assertTrue((Boolean) ReflectionHelpers.getField(mPlayer.getChildAt(0), "mPaused"));
    }

    @Test
    public void playWithoutAnimationFailsAndStopDoesNothing() throws Exception {
        innerGiveSurface();
        // With nothing loaded, play reports -1 and a later stop gives no callback.
        mPlayer.play(1.0f, 1);
        innerSync();
        mPlayer.stop();
        innerSync();
        assertEquals(Arrays.asList("onPlayed -1"), mEvents);
    }

    @Test
    public void negativeLoopCountNeverEnds() throws Exception {
        innerLoadOnSurface();
        // -1 passes: even after three full passes there is no onStopped.
        mPlayer.play(2.0f, -1);
        innerSync();
        ShadowY2APlayerInner.Record record = innerNativeRecord();

        for (int i = 0; i < 500 && record.getPasses() < 3; i++) {
            Thread.sleep(10);
        }
        assertTrue(record.getPasses() >= 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onLoaded 0", "onPlayed 0"), mEvents);
    }

    @Test
    public void pauseHoldsFramesThenResumes() throws Exception {
        innerLoadOnSurface();
        mPlayer.play(1.0f, -1);
        innerSync();
        ShadowY2APlayerInner.Record record = innerNativeRecord();

        // The frame index must hold for 200 ms while paused, then move within about 5 s of
        // resuming.
        mPlayer.pause(true);
        innerSync();
        int frameIndex = record.getFrameIndex();
        Thread.sleep(200);
        assertEquals(frameIndex, record.getFrameIndex());

        mPlayer.pause(false);
        for (int i = 0; i < 500 && record.getFrameIndex() == frameIndex; i++) {
            Thread.sleep(10);
        }
        assertTrue(record.getFrameIndex() != frameIndex);
    }

    @Test
    public void stopDropsEventsThatHaveNotRun() throws Exception {
        // Queued before the surface exists: load, play and stop. Once the surface arrives nothing
        // is reported, so stop dropped the first two.
        String file = innerWriteSvga(null);
        // Before the surface exists, the events wait.
        mPlayer.load(file);
        mPlayer.play(1.0f, 1);
        mPlayer.stop();

        innerGiveSurface();
        innerSync();
        assertEquals(Collections.emptyList(), mEvents);
        // A load after that still works.
        mPlayer.load(file);
        innerSync();
        assertEquals(Arrays.asList("onLoaded 0"), mEvents);
    }

    @Test
    public void stopWhilePlayingTearsDown() throws Exception {
        innerLoadOnSurface();
        mPlayer.play(1.0f, -1);
        innerSync();
        // Taken before stopping, since stop removes the record.
        long nativeID = innerNativeID();

        mPlayer.stop();
        innerSync();
        assertEquals(sPlayedToEnd, mEvents);
        // The record is gone, so stop destroyed the native player.
        assertNull(ShadowY2APlayerInner.getRecord(nativeID));
    }

    @Test
    public void offsetsFlipsAndScaleModeReachRenderer() throws Exception {
        innerLoadOnSurface();
        mPlayer.setOffset(0.5f, -0.25f);
        mPlayer.setFlipX(true);
        mPlayer.setFlipY(true);
        mPlayer.setScaleMode(Y2APlayer.ScaleAspectFill);
        innerSync();
        ShadowY2APlayerInner.Record record = innerNativeRecord();
        assertEquals(0.5f, record.getOffsetX(), 0);
        assertEquals(-0.25f, record.getOffsetY(), 0);
        assertTrue(record.isFlipX() && record.isFlipY());
        assertEquals(Y2APlayer.ScaleAspectFill, record.getScaleMode());

        // setBottomMargin replaces the offsets: x goes back to 0 and y becomes the margin, 30.
        mPlayer.setBottomMargin(30);
        mPlayer.setFlipY(false);
        innerSync();
        assertEquals(0.0f, record.getOffsetX(), 0);
        assertEquals(30.0f, record.getOffsetY(), 0);
        assertFalse(record.isFlipY());
    }

    @Test
    public void imageSpritesReachRendererForMovieKeysOnly() throws Exception {
        innerLoadOnSurface();
        // The movie's images are only head and name, so "hat" never reaches the record.
        mPlayer.setImageForSptire("head", "/sdcard/head.png");
        mPlayer.setImageForSptire("hat", "/sdcard/hat.png");
        innerSync();
        ShadowY2APlayerInner.Record record = innerNativeRecord();
        assertEquals(Collections.singletonMap("head", "/sdcard/head.png"), record.getImages());

        mPlayer.clearImageForSprite("head");
        innerSync();
        assertTrue(record.getImages().isEmpty());
    }

    @Test
    public void textSpritesReachRendererInEachForm() throws Exception {
        innerLoadOnSurface();
        // The form with a font path, size and four colour floats; the record keeps the text
        // itself.
        mPlayer.setTextForSprite("head", "/system/fonts/a.ttf", "Hi", 24, 1.0f, 1.0f, 1.0f, 1.0f);
        TextPaint paint = new TextPaint();
        paint.setTextSize(30);
        mPlayer.setTextForSprite("name", "Bob", paint);
        innerSync();
        ShadowY2APlayerInner.Record record = innerNativeRecord();
        assertEquals("Hi", record.getTexts().get("head"));
        // The bitmap is as wide as the text.
        assertTrue(record.getTexts().get("name").startsWith((int) Math.ceil(paint.measureText("Bob")) + "x"));

        // An empty text makes an empty layout: it is logged and skipped.
        mPlayer.clearTextForSprite("head");
        mPlayer.setTextForSprite("name", "", paint);
        innerSync();
        // head was cleared and name's empty text was skipped, so name's earlier bitmap is the only
        // text left.
        assertEquals(Collections.singleton("name"), record.getTexts().keySet());
        assertTrue(innerLogged(Log.ERROR, "layout width or height equal zero"));
    }

    @Test
    public void visibleRectAndSizeFollowLoad() throws Exception {
        innerLoadOnSurface();
        innerSync();
        // The 500x250 movie on the 1000x1000 surface: scale 1000/500 = 2 gives 1000x500, centred
        // vertically from y 250 to 750.
        assertEquals(new Point(500, 250), mPlayer.getY2ASizer());
        assertEquals(new Rect(0, 250, 1000, 750), mPlayer.getVisableRect());
    }

    @Test
    public void surfaceSizeChangeResizesNativePlayer() throws Exception {
        // The load waits in the queue and runs once the surface arrives.
        mPlayer.load(innerWriteSvga(null));
        innerGiveSurface();
        innerSync();
        // At 500x1000, scale 500/500 = 1 keeps the movie at 500x250, and its top sits at (1000 -
        // 250) / 2 = 375.
        innerSurfaceListener().onSurfaceTextureSizeChanged(mSurface, 500, 1000);
        innerSync();
        ShadowY2APlayerInner.Record record = innerNativeRecord();
        assertEquals(500, record.getSurfaceWidth());
        assertEquals(1000, record.getSurfaceHeight());
        assertEquals(new Rect(0, 375, 500, 625), mPlayer.getVisableRect());
    }

    @Test
    public void surfaceDestroyedStopsPlayer() throws Exception {
        innerLoadOnSurface();
        mPlayer.play(1.0f, -1);
        innerSync();
        long nativeID = innerNativeID();

        // The join lets the GL thread tear the player down; idle then delivers the callbacks it
        // posted.
        innerSurfaceListener().onSurfaceTextureDestroyed(mSurface);
        mSurface = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sPlayedToEnd, mEvents);
        assertNull(ShadowY2APlayerInner.getRecord(nativeID));
    }

    @Test
    public void drawingRecyclesAtMostOncePerSecond() throws Exception {
        innerLoadOnSurface();
        mPlayer.play(1.0f, -1);
        innerSync();
        Thread.sleep(100);
        // The count is read after drawing has run a while, as the baseline.
        int recycled = ShadowY2APlayerInner.getRecycleCount();

        // Moving the main looper's clock on by one second allows exactly one more recycle; the 200
        // ms sleep checks that no second one follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 500 && ShadowY2APlayerInner.getRecycleCount() == recycled; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        assertEquals(recycled + 1, ShadowY2APlayerInner.getRecycleCount());
    }

    @Test
    public void glSurfaceViewRunsQueuedEventsOnItsRenderer() throws Exception {
        Y2AConfig.setUseGlSurfaceView(true);
        mPlayer = innerNewPlayer();
        Y2AGLSurfaceView view = (Y2AGLSurfaceView) mPlayer.getChildAt(0);
        // The Renderer from setGlViewRenderer, read by reflection so the test can act as the GL
        // thread.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
        mPlayer.setGlZOrderOnTop(true);
        assertTrue(view.isZOrderedOnTop());

        // The host's part: GLSurfaceView's own thread cannot make an EGL10 context here.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1000, 1000);
        mPlayer.load(innerWriteSvga(null));
        mPlayer.play(1.0f, 1);
        // Queueing play switched to continuous rendering.
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
        for (int i = 0; i < 100 && !mEvents.contains("onDestroyed"); i++) {
            // Each call drains the queued events and draws one frame, as the GL thread would.
            renderer.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(sPlayedToEnd, mEvents);
        // Once the play ends, the view is back to on-demand rendering.
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());

        // A surface that goes away stops the player on the GL thread.
        mEvents.clear();
        mPlayer.load(innerWriteSvga(null));
        mPlayer.play(1.0f, -1);
        // One frame runs the queued load and play.
        renderer.onDrawFrame(null);
        // With no surface ever made here, GLSurfaceView does not wait for its thread to see the loss.
        view.surfaceDestroyed(view.getHolder());
        innerAwait("onDestroyed");
        assertEquals(sPlayedToEnd, mEvents);
    }

    private Y2APlayer innerNewPlayer() {
        Y2APlayer player = new Y2APlayer(RuntimeEnvironment.getApplication());
        player.setListener(new Y2APlayerListener() {
            @Override
            public void onLoaded(int errorCode) {
                innerRecord("onLoaded " + errorCode);
            }

            @Override
            public void onPlayed(int errorCode) {
                innerRecord("onPlayed " + errorCode);
            }

            @Override
            public void onStopped() {
                innerRecord("onStopped");
            }

            @Override
            public void onDestroyed() {
                innerRecord("onDestroyed");
            }
        });
        return player;
    }

    private void innerRecord(String event) {
        // Every callback comes on the main thread.
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        mEvents.add(event);
    }

    private TextureView.SurfaceTextureListener innerSurfaceListener() {
        // The GL view is always the player's only child.
        return ((TextureView) mPlayer.getChildAt(0)).getSurfaceTextureListener();
    }

    /**
     * The host's part: Robolectric has no compositor to hand the TextureView its surface.
     */
    private void innerGiveSurface() {
        mSurface = new SurfaceTexture(0);
        // 1000x1000 is the size the visible-rect tests compute from.
        innerSurfaceListener().onSurfaceTextureAvailable(mSurface, 1000, 1000);
    }

    private void innerLoadOnSurface() throws IOException {
        innerGiveSurface();
        mPlayer.load(innerWriteSvga(null));
    }

    /**
     * Waits until the GL thread has run every event queued so far, then runs what they posted.
     */
    private void innerSync() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        ((IY2AGLView) mPlayer.getChildAt(0)).glQueueEvent(new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        });
        // The 5 s limit fails the test instead of hanging it.
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        // Callbacks are posted to the main looper and only run here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void innerAwait(String event) throws InterruptedException {
        // Polls for about 5 s, idling each round, since callbacks run only inside idle().
        for (int i = 0; i < 500 && !mEvents.contains(event); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(mEvents.contains(event));
    }

    /**
     * Writes anim.svga, a 500x250 movie of 10 frames at 50 fps with the images "head" and "name",
     * and beside it anim.json when sounds is not null.
     */
    private String innerWriteSvga(String sounds) throws IOException {
        File file = new File(mFolder.getRoot(), "anim.svga");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The .svga is a zip whose only entry, movie.spec, holds the movie's JSON.
            zip.putNextEntry(new ZipEntry("movie.spec"));
            zip.write(("{\"movie\": {\"viewBox\": {\"width\": 500, \"height\": 250}, \"fps\": 50, \"frames\": 10},"
                    + " \"images\": {\"head\": \"head.png\", \"name\": \"name.png\"}}").getBytes("UTF-8"));
        }
        if (sounds != null) {
            // Written next to anim.svga with the same base name.
            try (FileWriter writer = new FileWriter(new File(mFolder.getRoot(), "anim.json"))) {
                writer.write(sounds);
            }
        }
        return file.getPath();
    }

    private long innerNativeID() {
        // mNativePlayer is read by reflection; its native ID keys the shadow's records.
        return ((Y2APlayerInner) ReflectionHelpers.getField(mPlayer, "mNativePlayer")).getNativeID();
    }

    private ShadowY2APlayerInner.Record innerNativeRecord() {
        return ShadowY2APlayerInner.getRecord(innerNativeID());
    }

    private boolean innerLogged(int type, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches on exact priority and a substring of the message.
            if (item.type == type && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
