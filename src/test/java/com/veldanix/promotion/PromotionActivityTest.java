/*
 * Drives PromotionActivity under Robolectric, mostly without onCreate: activity() sets the layout
 * and the fields onCreate would fill for a 1080x1920 screen, and call() invokes a private method
 * by name and reports the content view's requested size. The photo test feeds a real PhotoLoader
 * from a local HTTP server. VideoLoader's static current instance is shared across tests, so it is
 * released after each one.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromotionActivityTest {
    /**
     * Prefix for intent extra keys such as PROMOTION_TYPE and VIDEO_WIDTH.
     */
    private static final String EXTRA = "com.veldanix.EXTRA_";

    /**
     * Without this, a player left current by one test would be found by the next; the no-loader
     * case needs none to exist.
     */
    @After
    public void releaseVideo() {
        if (VideoLoader.getCurrentInstance() != null) {
            VideoLoader.getCurrentInstance().release();
        }
    }

    @Test
    public void signatureCheckStopsOnCreateBeforeLayout() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageInfo("com.veldanix.promotion", 0);
        // With this three-byte signature installed, create is expected to throw
        // ArithmeticException before any layout is set, which is why the other tests skip create
        // and use activity().
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(pm).installPackage(info);
        ActivityController<PromotionActivity> controller =
                Robolectric.buildActivity(PromotionActivity.class, new Intent().putExtra(EXTRA + "PROMOTION_TYPE", 1));
        assertThrows(ArithmeticException.class, controller::create);
        assertNull(controller.get().findViewById(R.id.content_view));
    }

    /** The activity behind the signature check, with the fields onCreate fills on a 1080x1920 screen. */
    private static PromotionActivity activity(Intent intent) throws Exception {
        // get() skips create, so onCreate never runs; its layout and fields are set by hand.
        PromotionActivity activity = Robolectric.buildActivity(PromotionActivity.class, intent).get();
        activity.setContentView(R.layout.promotion);
        field("widthPixel").set(activity, 1080);
        field("heightPixel").set(activity, 1920);
        field("packageName").set(activity, "com.example.game");
        return activity;
    }

    private static Field field(String name) throws Exception {
        Field field = PromotionActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Calls a private method of the activity and returns the size it gave the content view. */
    private static String call(PromotionActivity activity, String name, Object... args) throws Exception {
        // Invokes every declared method with that name, so an overload whose parameters don't fit
        // args makes invoke throw IllegalArgumentException; the method's own exceptions arrive
        // wrapped in InvocationTargetException.
        for (Method method : PromotionActivity.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(activity, args);
            }
        }
        View content = activity.findViewById(R.id.content_view);
        return content.getLayoutParams().width + "x" + content.getLayoutParams().height;
    }

    private static String image(int width, int height) throws Exception {
        File file = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static int width(Drawable drawable) {
        // Throws ClassCastException for any other drawable, so asserting on the width also checks
        // that a bitmap was set.
        return ((BitmapDrawable) drawable).getBitmap().getWidth();
    }

    @Test
    public void imagePromotionFitsTheImageInsideTheBox() throws Exception {
        PromotionActivity activity = activity(new Intent());
        // The expected sizes match fitting into a 993x1766 box by aspect ratio, truncated:
        // 1000x500 is width-bound, 993*500/1000 = 496.5 gives 496; 500x2000 is height-bound,
        // 1766*500/2000 = 441.5 gives 441; an undecodable file gets the whole box.
        assertEquals("993x496", call(activity, "showImagePromotion", image(1000, 500)));
        assertEquals(1000, width(((ImageView) activity.findViewById(R.id.banner_image)).getDrawable()));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.video_view).getVisibility());
        assertEquals("441x1766", call(activity(new Intent()), "showImagePromotion", image(500, 2000)));
        File text = File.createTempFile("text", ".png");
        Files.write(text.toPath(), "not an image".getBytes());
        assertEquals("993x1766", call(activity(new Intent()), "showImagePromotion", text.getPath()));
    }

    @Test
    public void tappingTheImageOpensTheStorePage() throws Exception {
        PromotionActivity activity = activity(new Intent());
        call(activity, "showImagePromotion", image(10, 10));
        activity.findViewById(R.id.banner_image).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.game", store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeButtonAndBackFinishWithFadeOut() throws Exception {
        PromotionActivity closed = activity(new Intent());
        // The cast makes args an array holding one null; a bare null would pass a null array, so
        // the one-parameter method would be invoked with no arguments.
        call(closed, "showImagePromotion", (Object) null);
        closed.findViewById(R.id.closeBtn).performClick();
        PromotionActivity back = activity(new Intent());
        back.onBackPressed();
        for (PromotionActivity activity : new PromotionActivity[] {closed, back}) {
            assertTrue(activity.isFinishing());
            assertEquals(R.anim.fade_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        }
    }

    private static MediaPlayer video(String url) {
        // Registers a 1000 ms duration with no preparation delay for the path so the shadow player
        // prepares; the missing-video test skips this, leaving a loader with no player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return new VideoLoader(url).getMediaPlayer();
    }

    @Test
    public void videoPromotionPlaysWhileTheSurfaceLives() throws Exception {
        MediaPlayer player = video("/data/video.mp4");
        PromotionActivity activity = activity(new Intent());
        // With no size extras, 993x1489 matches a 2:3 video in the 993-wide box: 993*3/2 = 1489.5
        // truncates to 1489.
        assertEquals("993x1489", call(activity, "showVideoPromotion"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.banner_image).getVisibility());
        SurfaceView surface = activity.findViewById(R.id.surfaceView);
        // The callbacks are driven by hand: the player must play once the surface exists and stop
        // once it is destroyed.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            assertTrue(player.isPlaying());
            callback.surfaceDestroyed(surface.getHolder());
            assertFalse(player.isPlaying());
        }
        surface.performClick();
        assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        video("/data/tall.mp4");
        Intent tall = new Intent().putExtra(EXTRA + "VIDEO_WIDTH", 100).putExtra(EXTRA + "VIDEO_HEIGHT", 1000);
        // Height-bound: 1766*100/1000 = 176.6 truncates to 176.
        assertEquals("176x1766", call(activity(tall), "showVideoPromotion"));
    }

    @Test
    public void videoPromotionWithoutAPlayerFinishesAtOnce() throws Exception {
        PromotionActivity noLoader = activity(new Intent());
        // Must come before the next line, while no VideoLoader is current, to cover the
        // missing-loader case.
        call(noLoader, "showVideoPromotion");
        new VideoLoader("/data/missing.mp4");
        PromotionActivity noPlayer = activity(new Intent());
        call(noPlayer, "showVideoPromotion");
        assertTrue(noLoader.isFinishing());
        assertTrue(noPlayer.isFinishing());
    }

    @Test
    public void videoPromotionShowsDownloadedPhotosAndDestroyCleansUp() throws Exception {
        byte[] png = Files.readAllBytes(new File(image(40, 20)).toPath());
        // Port 0 picks a free port; /play gets 404 with length -1, meaning no body, and every
        // other path gets the PNG.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = !exchange.getRequestURI().getPath().equals("/play");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            exchange.getResponseBody().write(found ? png : new byte[0]);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            MediaPlayer player = video("/data/video.mp4");
            PromotionActivity activity = activity(new Intent());
            // Listing tmpImagePath in cachedImages checks that onDestroy deletes it along with the
            // downloads.
            String tmp = image(1, 1);
            field("tmpImagePath").set(activity, tmp);
            List<String> files = (List<String>) field("cachedImages").get(activity);
            files.add(tmp);
            PhotoLoader loader = new PhotoLoader(activity, 2, activity);
            field("photoLoader").set(activity, loader);
            for (String name : new String[] {"header", "logo", "play"}) {
                field(name + "ImageUrl").set(activity, base + name);
                loader.load(base + name);
            }
            // Callbacks from the pool threads run only when the main looper is idled below.
            call(activity, "showVideoPromotion");
            ImageView header = activity.findViewById(R.id.ivHeader);
            ImageView logo = activity.findViewById(R.id.ivLogo);
            // Polls up to 100 times at 50 ms until the temp image plus the header and logo
            // downloads make three files.
            for (int i = 0; i < 100 && files.size() < 3; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The /play 404 adds no file, so the loop can't wait for it; this extra wait lets its
            // failure callback run before ivPlay is checked.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            // Both downloads are the 40x20 PNG; the logo goes on the background, not the drawable.
            assertEquals(40, width(header.getDrawable()));
            assertEquals(40, width(logo.getBackground()));
            assertEquals(View.GONE, activity.findViewById(R.id.ivPlay).getVisibility());

            // onDestroy must delete every cached file, release the current VideoLoader so its
            // player reaches END, and shut down the loader so later loads are rejected.
            activity.onDestroy();
            assertEquals(3, files.size());
            for (String file : files) {
                assertFalse(new File(file).exists());
            }
            assertNull(VideoLoader.getCurrentInstance());
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
            assertThrows(RejectedExecutionException.class, () -> loader.load(base));
        } finally {
            server.stop(0);
        }
    }
}
