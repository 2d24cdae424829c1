/*
 * Shows one row per folder that holds videos, with a thumbnail of one of its videos, the folder
 * name with its count, and the folder path. getView reuses convertView when it is given and keeps
 * the child views in a ViewHolder tag. The thumbnail is fetched for the entry's oneFileId through
 * the SDK-specific helper, gets a play icon, and is cached in a static map keyed by that id.
 */
package com.galmera.security2.strongbox.video.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmera.logger.LoggerFactory;
import com.galmera.security2.R;
import com.galmera.security2.strongbox.photo.data.MediaDir;
import com.galmera.security2.util.GetBitmapSDK5;
import com.galmera.security2.util.GetBitmapSDKPre5;
import com.galmera.security2.util.SecurityUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter to display the list of folders which contain videos
 * 
 */
public class LocalVideoSummaryAdapter extends BaseAdapter
{
    /**
     * Static, so thumbnails survive across adapter instances. This cache is separate from
     * LocalVideoAdapter's, even though both are keyed by video id.
     */
    private static Map<Long, Bitmap> _mapCacheBitmap = new HashMap<Long, Bitmap>();
    
    Activity _activity;

    /**
     * getCount, getItem and getView all read this list by position.
     */
    private List<MediaDir> _listMediaDir = null;

    /**
     * Construct a new LocalVideoSummaryAdapter
     * 
     * @param activity
     * @param listMediaDir
     */
    public LocalVideoSummaryAdapter(Activity activity,
            List<MediaDir> listMediaDir)
    {
        this._activity = activity;
        this._listMediaDir = listMediaDir;
        
        // A null list throws NullPointerException here, because size() is called on it at once.
        LoggerFactory.logger.error(getClass(),
                "_listMediaDir.size=" + _listMediaDir.size());
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    public int getCount()
    {
        return _listMediaDir.size();
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position)
    {
        return _listMediaDir.get(position);
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position)
    {
        // The position doubles as the row id, so ids are not stable if the list is reordered.
        return position;
    }

    /**
     * @see android.widget.Adapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // Inflation happens only when no view is recycled; otherwise the holder stored in the
        // view's tag is reused.
        if (convertView == null)
        {
            convertView = _activity.getLayoutInflater().inflate(
                    R.layout.media_dir_row, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.snapshot);
            holder.dirName = (TextView) convertView.findViewById(R.id.dirname);
            holder.pathName = (TextView) convertView.findViewById(R.id.dirpath);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        MediaDir media = _listMediaDir.get(position);

        // The placeholder clears any thumbnail left from the folder this recycled view showed
        // before.
        holder.image.setImageResource(R.drawable.gallery);
        
        Bitmap b = _mapCacheBitmap.get(media.oneFileId);
        if (b == null)
        {
            // SDK version 4 and below use the pre-5 helper; version 5 and above use the SDK5
            // helper. Only non-null results are cached, so a failed lookup is retried on the next
            // call.
            if (SecurityUtil.getSdkVersion() <= 4)
                b = GetBitmapSDKPre5.getVideoThumbnails(_activity.getContentResolver(), media.oneFileId);
            else
                b = GetBitmapSDK5.getVideoThumbnails(_activity.getContentResolver(), media.oneFileId);
            
            if (b != null)
            {
                b = SecurityUtil.addPlayIcon(_activity, b);
                _mapCacheBitmap.put(media.oneFileId, b);
            }
        }
        if (b != null)
            holder.image.setImageBitmap(b);

        // Example: a folder named "Camera" with number 12 is shown as "Camera (12)".
        holder.dirName.setText(media.dirName + " (" + media.number + ")");
        holder.pathName.setText(media.path);
        return convertView;
    }

    /**
     * Used to speed up scrolling
     * 
     */
    class ViewHolder
    {
        ImageView image;
        TextView dirName;
        TextView pathName;
    }
}
