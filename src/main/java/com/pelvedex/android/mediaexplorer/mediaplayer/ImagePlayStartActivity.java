/*
 * Picks a MediaItemCollection from the intent's data URI, finds the opened item's index in it and
 * asks a ThumbnailLoader to load that one position, handing it a TaskQueue that posts to the main
 * thread. Results arrive through the ThumbnailSource callbacks: onImageLoaded drops images for any
 * position no longer shown, setImage swaps the view's bitmap and recycles the old one, and
 * onFinished schedules the next slideshow step. A web image bypasses the collection and the loader
 * and is fetched on a plain thread. onDestroy shuts down the loader, closes the collection and
 * recycles the bitmap on screen.
 */
package com.pelvedex.android.mediaexplorer.mediaplayer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.pelvedex.android.mediaexplorer.ImageFetchTask;
import com.pelvedex.android.mediaexplorer.ImageQueryLoader;
import com.pelvedex.android.mediaexplorer.MediaItem;
import com.pelvedex.android.mediaexplorer.MediaItemCollection;
import com.pelvedex.android.mediaexplorer.R;
import com.pelvedex.android.mediaexplorer.RotatableBitmap;
import com.pelvedex.android.mediaexplorer.SingleItemCollection;

/**
 * Image viewer: shows the image of the intent's data within the list it was opened from, pages
 * with swipes or the left/right keys and, with the "slideshow" extra, walks the list by itself.
 * A MediaStore image URI opens its list (the "queryId"/"sort" parameters of a slideshow pick a
 * date or folder); any other file or content URI is shown alone, an http(s) URL is fetched.
 */
public class ImagePlayStartActivity extends Activity implements ThumbnailSource {
    /**
     * Delay in milliseconds between the end of one image's loading and the next slideshow step.
     */
    private static final int SLIDESHOW_INTERVAL = 3000;

    private ImageView imageView;
    private MediaItemCollection collection;
    private ThumbnailLoader loader;
    private final TaskQueue queue = new TaskQueue();
    private final Handler handler = new Handler();
    /**
     * The image on screen; it is recycled when a different bitmap replaces it and in onDestroy.
     */
    private RotatableBitmap current;
    private GestureDetector gestures;
    /**
     * Index within the collection of the image being shown; onImageLoaded discards loads for any
     * other index.
     */
    private int position;
    private boolean slideshow;

    private final Runnable slideshowStep = new Runnable() {
        @Override
        public void run() {
            // At the last image the slideshow closes the screen instead of wrapping around.
            if (position + 1 < collection.getCount()) {
                showImage(position + 1);
            } else {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_image_play);
        imageView = (ImageView) findViewById(R.id.image_play_view);
        gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only mostly horizontal flings page: a leftward fling (negative X velocity) shows
                // the next image and a rightward one the previous; at either end false is
                // returned.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    return velocityX < 0 ? showNext() : showPrevious();
                }
                return false;
            }
        });

        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data == null) {
            finish();
            return;
        }
        slideshow = intent.getBooleanExtra("slideshow", false);
        String scheme = data.getScheme();
        // Returns before the collection and the loader are created, so both stay null on this
        // path.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            fetchUrl(data.toString());
            return;
        }

        ContentResolver resolver = getContentResolver();
        // Strips the query (queryId, sort) so that lookups and loading use the bare item URI.
        Uri itemUri = data.buildUpon().clearQuery().build();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)
                && MediaStore.AUTHORITY.equals(data.getAuthority())
                && data.getPath().contains("/images/")) {
            // Without a queryId the collection is the image tab's current list; an image opened
            // from elsewhere (the explorer, no Index) is shown among all images instead.
            String queryId = data.getQueryParameter("queryId");
            collection = new ImageQueryLoader(this, resolver,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    queryId == null && !intent.hasExtra("Index") ? "all" : queryId,
                    data.getQueryParameter("sort"), itemUri);
        } else {
            collection = new SingleItemCollection(resolver, itemUri);
        }
        MediaItem item = collection.findByUri(itemUri);
        // An item not found in the list falls back to the Index extra, and then to 0.
        int index = item == null ? intent.getIntExtra("Index", 0) : collection.indexOf(item);
        loader = new ThumbnailLoader(resolver);
        // Clamps the index into 0..count-1: with 5 items, an index of 7 shows item 4; with an
        // empty collection, min gives -1 and max raises it to 0.
        showImage(Math.max(0, Math.min(index, collection.getCount() - 1)));
    }

    private void fetchUrl(final String url) {
        setTitle(Uri.parse(url).getLastPathSegment());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; the result is posted back through the queue and dropped
                // if the screen is finishing.
                final Bitmap bitmap = ImageFetchTask.fetchBitmap(getApplicationContext(), url);
                queue.add(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            setImage(new RotatableBitmap(bitmap));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the image at index of the collection and starts loading it.
     */
    private void showImage(int index) {
        MediaItem item = collection.getItem(index);
        if (item == null) {
            return;
        }
        // Cancels a pending slideshow step so that an older timer cannot skip the image paged to
        // by hand; onFinished schedules a new step after this load.
        handler.removeCallbacks(slideshowStep);
        position = index;
        setTitle(item.getTitle());
        loader.startLoading(position, this, collection, queue);
    }

    private boolean showNext() {
        if (collection == null || position + 1 >= collection.getCount()) {
            return false;
        }
        showImage(position + 1);
        return true;
    }

    private boolean showPrevious() {
        if (collection == null || position <= 0) {
            return false;
        }
        showImage(position - 1);
        return true;
    }

    private void setImage(RotatableBitmap image) {
        RotatableBitmap old = current;
        current = image;
        imageView.setImageBitmap(image.getBitmap());
        imageView.setRotation(image.getRotation());
        // The old bitmap is recycled only when it is not the one now shown; recycling the shown
        // bitmap would leave the view drawing a recycled bitmap.
        if (old != null && old.getBitmap() != image.getBitmap()) {
            old.recycle();
        }
    }

    /** Position of the image shown, within the list it belongs to. */
    int getPosition() {
        return position;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            showNext();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            showPrevious();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(slideshowStep);
        if (loader != null) {
            loader.shutdown();
        }
        if (collection != null) {
            collection.close();
        }
        if (current != null) {
            // Detaches the bitmap from the view before it is recycled.
            imageView.setImageBitmap(null);
            current.recycle();
        }
        super.onDestroy();
    }

    // ThumbnailSource: only the shown position is loaded, thumbnail first.

    @Override
    public int[] getPreloadIndexes() {
        // Only offset 0 is requested, so no neighbouring images are preloaded.
        return new int[] { 0 };
    }

    @Override
    public int getImageSize(int position, int offset) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Asks for the screen's longer side, e.g. 1920 on a 1080x1920 display, so the image fits
        // either orientation.
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    @Override
    public boolean needsThumbnail(int position, int offset) {
        return true;
    }

    @Override
    public boolean needsFullImage(int position, int offset) {
        return true;
    }

    @Override
    public void onImageLoaded(int position, int offset, RotatableBitmap image, boolean isThumbnail) {
        // Results for a position no longer shown, or with no bitmap, are recycled here, because
        // nothing else will use them.
        if (position != this.position || image.getBitmap() == null) {
            image.recycle();
            return;
        }
        setImage(image);
    }

    @Override
    public void onFinished() {
        // The next step is scheduled only after the current image finishes loading, so a slow load
        // lengthens the interval.
        if (slideshow) {
            handler.postDelayed(slideshowStep, SLIDESHOW_INTERVAL);
        }
    }
}
