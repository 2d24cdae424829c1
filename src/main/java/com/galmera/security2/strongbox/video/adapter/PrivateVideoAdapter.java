/*
 * Fills PrivateVideo's grid, where each cell is a thumbnail plus a checkbox. bindView builds a
 * PrivateVideoItem from the current row, takes the thumbnail from item.getThumbnails, and caches
 * it in a static map keyed by the item's path. Checked state is read from, and toggled in, the
 * selection map PrivateVideo passes in, keyed by item.id. Remove mode is fixed per instance, so
 * switching it takes a new adapter.
 */
package com.galmera.security2.strongbox.video.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;

import com.galmera.security2.R;
import com.galmera.security2.db.PrivateMediaDBHelper;
import com.galmera.security2.strongbox.video.data.PrivateVideoItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapter for the video list in private
 * 
 */
public class PrivateVideoAdapter extends ResourceCursorAdapter
{
    /**
     * Set once in the constructor; it decides whether checkboxes are visible.
     */
    private boolean _removeMode;
    
    /**
     * Static and keyed by stored file path, so thumbnails survive reloads and new adapter
     * instances.
     */
    private static Map<String, Bitmap> _mapCacheBitmap = new HashMap<String, Bitmap>();
    
    // Use to save the selected or not selected status
    private Map<Long, Boolean> _mapSelected = null;

    /**
     * Construct a new PrivateVideoAdapter
     * 
     * @param context
     * @param cursor
     * @param removeMode
     * @param mapSelected
     */
    public PrivateVideoAdapter(Context context, Cursor cursor,
            boolean removeMode, Map<Long, Boolean> mapSelected)
    {
        super(context, R.layout.private_media_item, cursor);
        this._removeMode = removeMode;
        this._mapSelected = mapSelected;
    }

    /**
     * @see android.widget.ResourceCursorAdapter#bindView(android.view.View,
     *      android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView(View view, Context ctx, Cursor c)
    {
        final PrivateVideoItem item = PrivateMediaDBHelper
                .buildPrivateVideoItem(c);
        ViewHolder holder = (ViewHolder) view.getTag();

        // The placeholder is set first, so a recycled cell never shows another item's thumbnail
        // when getThumbnails returns null.
        holder.icon.setImageResource(R.drawable.gallery);
        
        Bitmap b = _mapCacheBitmap.get(item.path);
        if (b == null)
        {
            b = item.getThumbnails();
            // Only non-null thumbnails are cached, so a failed one is requested again on the next
            // bind.
            if (b != null)
                _mapCacheBitmap.put(item.path, b);
        }
        if (b != null)
            holder.icon.setImageBitmap(b);

        // Outside remove mode the checkbox is hidden, but its checked state below is still bound.
        if (_removeMode)
        {
            holder.checkbox.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.checkbox.setVisibility(View.GONE);
        }
        
        // An id missing from the map is added as unchecked, so the click handler always finds an
        // entry.
        Boolean value = _mapSelected.get(item.id);
        if (value == null)
        {
            value = false;
            _mapSelected.put(item.id, value);
        }
        holder.checkbox.setChecked(value);
        // A new listener is attached on each bind, capturing this cell's item, so a recycled view
        // flips the right entry. PrivateVideo.confirm later reads these values.
        holder.checkbox.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                _mapSelected.put(item.id, !_mapSelected.get(item.id));
            }
        });
    }

    /**
     * @see android.widget.ResourceCursorAdapter#newView(android.content.Context,
     *      android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View view = super.newView(context, cursor, parent);
        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.icon);
        holder.checkbox = (CheckBox) view.findViewById(R.id.check_box);
        view.setTag(holder);

        return view;
    }

    /**
     * Used to speed up the GridView scroll speed
     * 
     */
    class ViewHolder
    {
        ImageView icon;
        CheckBox checkbox;
    }
}
