/*
 * A grid adapter over a photo list it shares with ArrayAdapter, which getPictures also hands out.
 * getCount adds one cell past the photos, and getView draws that last position as the add cell
 * instead of calling getItem. Selection lives in a SparseBooleanArray keyed by position, and each
 * change redraws the grid. Local files load through ImageLoader at the thumbnail size, other
 * photos through Picasso from their thumbnail URL.
 */
package com.valrelio.mobile.core.app.score.additionals.pictures;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import app.photo.PhotoFile;

import com.valrelio.skycaddie.R;

import selection.MultiChoice;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows each photo as a grid thumbnail, followed by a final "take picture" cell. Local files
 * decode on ImageLoader's pool, the others load from their thumbnail URLs. Selection is kept by
 * position in checkedItems.
 */
class PictureAdapter extends ArrayAdapter<PhotoFile> implements MultiChoice.Adapter<PhotoFile>
{
    private final LayoutInflater inflater;
    private final ArrayList<PhotoFile> pictures;
    private final ImageLoader imageLoader;
    /**
     * Holds only checked positions, since unchecking deletes the key, so size() is the selected
     * count.
     */
    private SparseBooleanArray checkedItems;

    public PictureAdapter(Context context, ArrayList<PhotoFile> pictures)
    {
        super(context, R.layout.part_picture, pictures);
        this.pictures = pictures;
        inflater = LayoutInflater.from(context);
        checkedItems = new SparseBooleanArray();
        // One dimension serves as both width and height, so thumbnails are square.
        int thumbSize = context.getResources().getDimensionPixelSize(R.dimen.picture_thumbnail_size);
        imageLoader = new ImageLoader();
        imageLoader.setSize(thumbSize, thumbSize);
    }

    /**
     * The list this adapter shows; adding and removing items changes it.
     */
    public ArrayList<PhotoFile> getPictures()
    {
        return pictures;
    }

    /**
     * A removed photo's local file is deleted too.
     */
    @Override
    public void remove(PhotoFile photo)
    {
        // A photo with no local file is only dropped from the list.
        super.remove(photo);
        File localFile = photo.getLocalFile();
        if(localFile != null) {
            localFile.delete();
        }
    }

    @Override
    public void toggle(int position)
    {
        // A position with no entry reads false, so toggling it checks it.
        setChecked(position, !this.checkedItems.get(position));
    }

    @Override
    public void clearSelection()
    {
        // A new array replaces the old one, so a SparseBooleanArray taken earlier from
        // getCheckedItems keeps the old selection.
        checkedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    @Override
    public int getSelectedCount()
    {
        return this.checkedItems.size();
    }

    @Override
    public SparseBooleanArray getCheckedItems()
    {
        return this.checkedItems;
    }

    public void setChecked(int position, boolean isChecked)
    {
        if(isChecked) {
            checkedItems.put(position, isChecked);
        } else {
            checkedItems.delete(position);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // With no photos the grid shows its empty view; otherwise the last cell takes a picture.
        int count = super.getCount();
        if(count > 0) {
            // Three photos give four cells: positions 0 to 2 show photos and position 3 shows the
            // add cell; no photos give zero cells.
            count++;
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FrameLayout pictureView;
        if(convertView == null) {
            pictureView = (FrameLayout) inflater.inflate(R.layout.part_picture, parent, false);
        } else {
            pictureView = (FrameLayout) convertView;
        }

        // A negative attribute value marks the state as not checked, which clears a check left on
        // a recycled view.
        pictureView.getForeground().setState(this.checkedItems.get(position)
                ? new int[]{android.R.attr.state_checked}
                : new int[]{-android.R.attr.state_checked});

        ImageView image = (ImageView) pictureView.findViewById(R.id.picture);
        View addPictureView = pictureView.findViewById(R.id.add_picture);
        // A recycled view may still have a request pending from its earlier position; cancelling
        // it and clearing the image keeps the old picture from landing in this cell.
        Picasso.with(getContext()).cancelRequest(image);
        image.setImageDrawable(null);

        // The last position is the add cell, which has no photo behind it.
        if(position == getCount() - 1) {
            image.setVisibility(View.GONE);
            addPictureView.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.VISIBLE);
            addPictureView.setVisibility(View.GONE);

            PhotoFile photo = getItem(position);
            if(photo.getLocalFile() != null) {
                imageLoader.load(photo.getLocalFile(), image);
            } else {
                Picasso.with(getContext()).load(photo.getThumbnailUrl()).into(image);
            }
        }
        return pictureView;
    }
}
