/*
 * Decodes image files off the UI thread and shows them in ImageViews. load queues a decode on a
 * fixed pool sized to the CPU count. decodeInto reads the file, downsampling by a power of two
 * when setSize was called first, and posts the bitmap to the view's thread. Without setSize, files
 * decode at full size.
 */
package com.valrelio.mobile.core.app.score.additionals.pictures;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoader
{
    private static int cpuCount = Runtime.getRuntime().availableProcessors();

    private ThreadPoolExecutor executor;
    private boolean sizeSet = false;
    private int reqWidth;
    private int reqHeight;

    ImageLoader()
    {
        // Core and maximum size are equal and the queue is unbounded, so extra work waits in the
        // queue instead of adding threads. The two-second keep-alive does not apply to core
        // threads unless allowCoreThreadTimeOut is set.
        executor = new ThreadPoolExecutor(
                cpuCount,
                cpuCount,
                2,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Example: a 4000x3000 image requested at 1000x1000 has halves of 2000x1500. At size 1 both
     * halves are at least 1000, so the size becomes 2. At 2, 1500/2 = 750 falls below 1000, so 2
     * is returned and the image decodes at 2000x1500. An image already within the request keeps 1.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if(height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    private void decodeInto(final File file, final ImageView imageView)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        if(sizeSet) {
            // The bounds-only pass fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        }
        // Reset so the second call decodes the pixels.
        options.inJustDecodeBounds = false;
        final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // This runs on a pool thread, so the bitmap reaches the view through post.
        imageView.post(new Runnable()
        {
            @Override
            public void run()
            {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    public void load(final File file, final ImageView imageView)
    {
        executor.execute(new Runnable() {
            @Override
            public void run()
            {
                decodeInto(file, imageView);
            }
        });
    }

    /**
     * @param reqWidth  The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     */
    public void setSize(int reqWidth, int reqHeight)
    {
        // Affects only decodes that start after this call.
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        sizeSet = true;
    }

}
