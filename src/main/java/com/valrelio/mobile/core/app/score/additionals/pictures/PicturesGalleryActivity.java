/*
 * Full-screen, swipeable viewer for a list of photos passed in the intent, opening at the chosen
 * photo. GalleryAdapter builds one PhotoView per page. It loads a local file through ImageLoader
 * or, when there is none, the remote thumbnail through Picasso, falling back to the scaled image
 * if that fails. The action bar and status bar start visible and hide after five seconds. A tap
 * toggles them, and showing them or changing pages while they are visible restarts the timer. The
 * title shows the current page as a 1-based position out of the total.
 */
package com.valrelio.mobile.core.app.score.additionals.pictures;

import activity.BaseActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import app.photo.PhotoFile;
import app.util3.CacheSizing;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.valrelio.skycaddie.R;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PicturesGalleryActivity extends BaseActivity
{
    private class GalleryAdapter extends PagerAdapter
    {
        private final ArrayList<PhotoFile> pictures;
        private final LayoutInflater inflater;
        private final ImageLoader imageLoader;
        private PhotoViewAttacher.OnViewTapListener tapListener;

        public GalleryAdapter(Context context, ArrayList<PhotoFile> pictures, PhotoViewAttacher.OnViewTapListener tapListener)
        {
            this.pictures = pictures;
            this.tapListener = tapListener;
            inflater = LayoutInflater.from(context);
            // setSize is never called on this loader, so local files decode at full size.
            imageLoader = new ImageLoader();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // The object is the PhotoView returned by instantiateItem.
            ImageView imageHolder = (ImageView) object;
            container.removeView(imageHolder);

            // Stops a Picasso load still pending for this page so it can't complete into a removed
            // view.
            Picasso.with(container.getContext()).cancelRequest(imageHolder);

            System.gc();
        }

        @Override
        public int getCount()
        {
            return pictures.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Pages are keyed by the views themselves.
            return view == object;
        }

        @Override
        public View instantiateItem(final ViewGroup container, int position)
        {
            PhotoView photoView = (PhotoView) inflater.inflate(R.layout.camera_gallery_page, container, false);
            photoView.setOnViewTapListener(tapListener);
            // The fallback image is resized to fit inside a cacheSize square, keeping its aspect
            // ratio.
            final int cacheSize = CacheSizing.defaultCacheSize();
            final PhotoFile photo = pictures.get(position);
            File localFile = photo.getLocalFile();
            // A local file takes precedence over the URLs.
            if(localFile != null) {
                imageLoader.load(localFile, photoView);
            } else {
                // Thumbnail first; on failure fall back to the scaled image
                Picasso
                        .with(container.getContext())
                        .load(photo.getThumbnailUrl())
                        .noFade()
                        .into(photoView, new Callback()
                        {
                            @Override
                            public void onSuccess()
                            {
                            }

                            @Override
                            public void onError()
                            {
                                Picasso.with(container.getContext())
                                        .load(photo.getScaledUrl())
                                        .resize(cacheSize, cacheSize)
                                        .centerInside()
                                        .into(photoView);
                            }
                        });
            }

            // The page view is added to the container before it is returned.
            container.addView(photoView);
            return photoView;
        }
    }

    ViewPager pager;
    /**
     * Tracks whether the controls are shown; tap handling reads it to choose between hide and
     * show.
     */
    public boolean controlsVisible = true;

    /**
     * Any message hides the controls; the class only sends what 0.
     */
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            hideControls();
        }
    };

    private void scheduleHide()
    {
        // Removing the pending message first restarts the five-second timer instead of stacking
        // hides.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 5000);
    }

    private void hideControls()
    {
        // A tap that hides the controls also cancels the pending timer.
        handler.removeMessages(0);

        getActionBar().hide();
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        controlsVisible = false;
    }

    private void updateTitle(int current, int max)
    {
        getActionBar().setTitle(
                String.format(getString(R.string.num_of_num),
                        current,
                        max));
    }

    private void showControls()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getActionBar().show();

        controlsVisible = true;

        scheduleHide();
    }

    public static void start(Activity activity, ArrayList<PhotoFile> pictures, PhotoFile pictureToSet)
    {
        // The list and the selected photo travel as Parcelables; onCreate finds the selected one
        // again by equals.
        activity.startActivity(new Intent(activity, PicturesGalleryActivity.class)
                .putParcelableArrayListExtra("directory", pictures)
                .putExtra("picture_to_set", pictureToSet));
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Layout flags are set before super.onCreate and setContentView, letting the content
        // extend over the full screen, including under the status bar.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().setAttributes(attrs);

        super.onCreate(savedInstanceState);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_pictures_gallery);

        pager = (ViewPager) findViewById(R.id.pictures_gallery_viewpager);
        pager.setPageMargin(30);
        final ArrayList<PhotoFile> pictures = getIntent().getParcelableArrayListExtra("directory");
        final int picturesCount = pictures.size();
        pager.setAdapter(new GalleryAdapter(this, pictures, new PhotoViewAttacher.OnViewTapListener()
        {
            @Override
            public void onViewTap(View view, float v, float v2)
            {
                if(controlsVisible) {
                    hideControls();
                } else {
                    showControls();
                }
            }
        }));
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int i)
            {
                // The page index is 0-based and the title shows it 1-based, so page 0 of 12 reads
                // as 1 of 12.
                updateTitle(i + 1, picturesCount);
                if(controlsVisible) {
                    scheduleHide();
                }
            }
        });
        // indexOf matches with equals, not identity.
        int pictureToSetIndex = pictures.indexOf((PhotoFile) getIntent().getParcelableExtra("picture_to_set"));
        pager.setCurrentItem(pictureToSetIndex);
        updateTitle(pictureToSetIndex + 1, picturesCount);
        setContentView(pager);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The first hide timer starts once creation is done.
        scheduleHide();
    }

    @Override
    protected void onDestroy()
    {
        // Drops a pending hide so it can't run after the activity is destroyed.
        handler.removeMessages(0);
        super.onDestroy();
    }
}
