/*
 * Shows a full-screen promotion chosen by an intent extra: type 1 displays a local image file,
 * type 2 plays a video from the MediaPlayer held by the current VideoLoader instance. For video,
 * header, logo and play images are fetched through PhotoLoader, which reports back via
 * onPhotoLoaded to fill the matching ImageViews. Either way the content box is sized to fit 92% of
 * the display while keeping the media's aspect ratio, and tapping the media opens the store page
 * for the packageName extra and finishes. onDestroy releases the player, loaders and every cached
 * image file recorded in cachedImages.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PromotionActivity extends Activity implements PhotoLoader.Listener {
    private static final String TAG = PromotionActivity.class.getSimpleName();
    /**
     * File paths deleted in onDestroy: the temp image passed in the intent plus every file
     * PhotoLoader delivers.
     */
    private List<String> cachedImages = new ArrayList<>();
    private String headerImageUrl;
    private int heightPixel;
    private String imageUrl;
    private String logoImageUrl;
    private MediaPlayer mediaPlayer;
    private String packageName;
    private PhotoLoader photoLoader;
    private String playImageUrl;
    private String tmpImagePath;
    private String videoUrl;
    private int widthPixel;

    // Kills the app when the signing certificate does not match the expected one.
    private void verifySignature() {
        try {
            // Flag 64 is PackageManager.GET_SIGNATURES; only the first signature is compared, and
            // only by its hashCode.
            Signature sig = getPackageManager().getPackageInfo(getPackageName(), 64).signatures[0];
            if (1961694519 != sig.hashCode()) {
                Process.killProcess(Process.myPid());
                int crash = 0 / 0;
            }
        } catch (Throwable e) {
            // Every throwable from the lookup or the check is rethrown unchecked, so the method
            // needs no throws clause; the throw keyword only satisfies the compiler, since
            // sneakyThrow never returns.
            throw sneakyThrow(e);
        }
    }

    @Override // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and any layout, so a mismatch ends the process before
        // anything is shown.
        verifySignature();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promotion);
        Intent intent = getIntent();
        this.tmpImagePath = intent.getStringExtra("com.veldanix.EXTRA_TMP_IMAGE_PATH");
        this.packageName = intent.getStringExtra("com.veldanix.EXTRA_PACKAGE_NAME");
        this.imageUrl = intent.getStringExtra("com.veldanix.EXTRA_IMAGE_URL");
        this.videoUrl = intent.getStringExtra("com.veldanix.EXTRA_VIDEO_URL");
        this.headerImageUrl = intent.getStringExtra("com.veldanix.EXTRA_HEADER_IMAGE_PATH");
        this.logoImageUrl = intent.getStringExtra("com.veldanix.EXTRA_LOGO_IMAGE_PATH");
        this.playImageUrl = intent.getStringExtra("com.veldanix.EXTRA_PLAY_IMAGE_PATH");
        // A missing type extra defaults to 1, the image promotion.
        int promotionType = intent.getIntExtra("com.veldanix.EXTRA_PROMOTION_TYPE", 1);
        Display display = getWindowManager().getDefaultDisplay();
        // Full display size in pixels; both show methods take 92% of it as the box the media must
        // fit.
        this.widthPixel = display.getWidth();
        this.heightPixel = display.getHeight();
        if (this.tmpImagePath != null) {
            this.cachedImages.add(this.tmpImagePath);
        }
        // setContentView has already run, so onPhotoLoaded can find the header, logo and play
        // views whenever a load completes.
        if (promotionType == 2) {
            this.photoLoader = new PhotoLoader(this, 2, this);
            if (this.headerImageUrl != null) {
                this.photoLoader.load(this.headerImageUrl);
            }
            if (this.logoImageUrl != null) {
                this.photoLoader.load(this.logoImageUrl);
            }
            if (this.playImageUrl != null) {
                this.photoLoader.load(this.playImageUrl);
            }
        }
        if (promotionType == 1) {
            showImagePromotion(this.tmpImagePath);
        } else if (promotionType == 2) {
            showVideoPromotion();
        } else {
            Log.e(TAG, "Unknown promotion type " + promotionType);
        }
    }

    @Override // android.app.Activity
    public void finish() {
        super.finish();
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        if (this.photoLoader != null) {
            this.photoLoader.shutdown();
        }
        // Released even after an image promotion, whenever a current VideoLoader instance exists.
        VideoLoader videoLoader = VideoLoader.getCurrentInstance();
        if (videoLoader != null) {
            videoLoader.release();
        }
        for (String path : this.cachedImages) {
            // The boolean from delete is ignored, so a file that cannot be removed stays on disk
            // silently.
            new File(path).delete();
        }
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override // com.veldanix.promotion.PhotoLoader.Listener
    public void onPhotoLoaded(String photoUrl, String path) {
        // The path is recorded before matching, so even a file whose URL matches no field is
        // deleted later; if two URL fields are equal, the same file fills each matching view.
        this.cachedImages.add(path);
        if (photoUrl.equals(this.headerImageUrl)) {
            displayImage(R.id.ivHeader, path, false);
        }
        if (photoUrl.equals(this.logoImageUrl)) {
            displayImage(R.id.ivLogo, path, true);
        }
        if (photoUrl.equals(this.playImageUrl)) {
            displayImage(R.id.ivPlay, path, false);
        }
    }

    @Override // com.veldanix.promotion.PhotoLoader.Listener
    public void onPhotoFailedToLoad(String photoUrl, int resultCode) {
    }

    private void back() {
        finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    /**
     * A null bitmap leaves the view untouched and hidden; isBackground sets the bitmap as a
     * background drawable, which fills the view's bounds, instead of as the image content.
     */
    private void displayImage(int id, String path, boolean isBackground) {
        Bitmap bitmap = Utils.getBitmap(path);
        if (bitmap != null) {
            ImageView imageView = findViewById(id);
            imageView.setVisibility(View.VISIBLE);
            if (isBackground) {
                imageView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            } else {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    private void layoutContentView(int width, int height) {
        RelativeLayout contentView = findViewById(R.id.content_view);
        // Assumes content_view sits inside a FrameLayout; any other parent makes this cast throw
        // ClassCastException.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.gravity = Gravity.CENTER;
        contentView.setLayoutParams(layoutParams);
        // The close button is wired only here, so it works only once one of the show methods has
        // sized the content.
        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                PromotionActivity.this.back();
            }
        });
    }

    private void showImagePromotion(String imageFilePath) {
        int finalWidth;
        int finalHeight;
        findViewById(R.id.video_view).setVisibility(View.INVISIBLE);
        ImageView imageView = findViewById(R.id.banner_image);
        int boxWidth = (int) (this.widthPixel * 0.92d);
        int boxHeight = (int) (this.heightPixel * 0.92d);
        Bitmap bitmap = Utils.getBitmap(imageFilePath);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            // Fits the bitmap inside the box: with a 1080x1920 display the box is 993x1766, and a
            // 1000x500 bitmap gives 993*500/1000=496.5, below 1766, so the result is 993x496.
            if ((float) boxWidth * bitmap.getHeight() / bitmap.getWidth() < boxHeight) {
                finalWidth = boxWidth;
                finalHeight = (int) ((float) boxWidth * bitmap.getHeight() / bitmap.getWidth());
            } else {
                finalWidth = (int) ((float) boxHeight * bitmap.getWidth() / bitmap.getHeight());
                finalHeight = boxHeight;
            }
        } else {
            // An unreadable image file falls back to the whole 92% box.
            finalWidth = boxWidth;
            finalHeight = boxHeight;
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                PromotionActivity.this.openStore();
            }
        });
        layoutContentView(finalWidth, finalHeight);
    }

    private void openStore() {
        Utils.openStore(this, this.packageName);
        // Finishes without the fade-out animation that back applies.
        finish();
    }

    private void showVideoPromotion() {
        // With no loader or no player there is nothing to show, so the activity closes at once.
        if (VideoLoader.getCurrentInstance() == null) {
            finish();
            return;
        }
        this.mediaPlayer = VideoLoader.getCurrentInstance().getMediaPlayer();
        if (this.mediaPlayer == null) {
            finish();
            return;
        }
        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                PromotionActivity.this.openStore();
            }
        });
        // The player is attached to the surface only once it exists; on destroy it is detached and
        // paused, and a recreated surface reattaches it and resumes playback.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override // android.view.SurfaceHolder.Callback
            public void surfaceCreated(SurfaceHolder holder) {
                PromotionActivity.this.mediaPlayer.setDisplay(holder);
                if (!PromotionActivity.this.mediaPlayer.isPlaying()) {
                    PromotionActivity.this.mediaPlayer.start();
                }
            }

            @Override // android.view.SurfaceHolder.Callback
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override // android.view.SurfaceHolder.Callback
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.e(PromotionActivity.TAG, "Surface destroyed");
                if (PromotionActivity.this.mediaPlayer != null) {
                    PromotionActivity.this.mediaPlayer.setDisplay(null);
                    if (PromotionActivity.this.mediaPlayer.isPlaying()) {
                        PromotionActivity.this.mediaPlayer.pause();
                    }
                }
            }
        });
        findViewById(R.id.banner_image).setVisibility(View.INVISIBLE);
        // Without size extras the video is assumed to be 720x1080.
        int videoWidth = getIntent().getIntExtra("com.veldanix.EXTRA_VIDEO_WIDTH", 720);
        int videoHeight = getIntent().getIntExtra("com.veldanix.EXTRA_VIDEO_HEIGHT", 1080);
        int width = (int) (this.widthPixel * 0.92d);
        int height = (int) (this.heightPixel * 0.92d);
        // Keeps the video's aspect ratio within the box: for a 993x1766 box and a 720x1080 video,
        // 0.667 is greater than 0.562, so width stays 993 and height becomes 993/720*1080,
        // truncated to 1489.
        if ((float) videoWidth / videoHeight > (float) width / height) {
            height = (int) ((float) width / videoWidth * videoHeight);
        } else {
            width = (int) ((float) height / videoHeight * videoWidth);
        }
        layoutContentView(width, height);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the cast does nothing at runtime and the original throwable
        // propagates unchanged; at the call site T is inferred as RuntimeException, so callers
        // need no throws clause.
        throw (T) thrown;
    }
}
