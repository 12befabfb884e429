/*
 * Plays one animation end to end on Robolectric: an Activity hosts a Y2APlayer, and the test hands
 * its GL view a surface by calling the view's own listener. It then loads the file named by the
 * svga property and plays it once if the load succeeds. The main looper is pumped until a callback
 * sets mDone or 1000 rounds pass. Finally the surface is destroyed, so the GL thread is joined
 * before the test returns.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;

import com.yy.y2aplayerandroid.Y2APlayer;
import com.yy.y2aplayerandroid.Y2APlayerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * A Y2APlayer on screen, under Robolectric as its host. Run from the project's root:
 *   mvn -B -q test -Dtest=Y2APlayerExample -Dsvga=example/sample.svga
 * It does only the host's part: an Activity, a surface for the player's GL view (Robolectric has
 * no compositor) and the main looper. The rest is the library as a caller uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class Y2APlayerExample {

    /**
     * Written by the listener, whose callbacks run inside idle() on this same thread, so the loop
     * below sees each change at its next check.
     */
    private boolean mDone = false;

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Y2APlayer player = new Y2APlayer(activity);
        activity.setContentView(player);

        player.setListener(new Y2APlayerListener() {
            @Override
            public void onLoaded(int errorCode) {
                System.out.println("onLoaded " + errorCode);
                if (errorCode == 0) {
                    System.out.println("size " + player.getY2ASizer() + " visible " + player.getVisableRect());
                    player.play(1.0f, 1);
                } else {
                    // Nothing is played after a failed load, so the loop is ended here.
                    mDone = true;
                }
            }

            @Override
            public void onPlayed(int errorCode) {
                System.out.println("onPlayed " + errorCode);
            }

            @Override
            public void onStopped() {
                System.out.println("onStopped");
            }

            @Override
            public void onDestroyed() {
                System.out.println("onDestroyed");
                mDone = true;
            }
        });

        // The GL view is the player's first child, a TextureView by default, which listens to its
        // own surface.
        TextureView.SurfaceTextureListener surfaceListener =
                ((TextureView) player.getChildAt(0)).getSurfaceTextureListener();
        SurfaceTexture surface = new SurfaceTexture(0);
        surfaceListener.onSurfaceTextureAvailable(surface, 1080, 1920);

        player.load(new File(System.getProperty("svga", "example/sample.svga")).getAbsolutePath());
        for (int i = 0; i < 1000 && !mDone; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // Blocks until the GL thread has run its cleanup and exited.
        surfaceListener.onSurfaceTextureDestroyed(surface);
    }
}
