/*
 * Binds MediaStore video rows to list rows, each showing a thumbnail, the file name and a
 * checkbox. newView inflates file_list_row once per row view and keeps its children in a
 * ViewHolder tag; bindView then fills them from the DATA and _ID columns. Thumbnails come from an
 * SDK-specific helper, get a play icon added, and are cached in a static map keyed by video id, so
 * every instance shares them. Checked state lives in a map the caller supplies, keyed by the same
 * id.
 */
package com.galmera.security2.strongbox.video.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.galmera.security2.R;
import com.galmera.security2.util.GetBitmapSDK5;
import com.galmera.security2.util.GetBitmapSDKPre5;
import com.galmera.security2.util.SecurityUtil;
import com.galmera.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapter for video list
 * 
 */
public class LocalVideoAdapter extends ResourceCursorAdapter
{
    // Map for cache video thumbnails
    public static Map<Long, Bitmap> _mapCacheBitmap = new HashMap<Long, Bitmap>();
    
    // Save the selection status into a map object
    private Map<Long, Boolean> _mapSelected = null;

    /**
     * Construct a new LocalVideoAdapter
     * 
     * @param context
     * @param cursor
     * @param select
     */
    public LocalVideoAdapter(Context context, Cursor cursor,
            Map<Long, Boolean> select)
    {
        super(context, R.layout.file_list_row, cursor);
        this._mapSelected = select;
    }

    /**
     * @see android.widget.ResourceCursorAdapter#bindView(android.view.View,
     *      android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // The cursor must contain the DATA and _ID columns; their indices are looked up again on
        // each bind.
        int dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
        int idIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
        
        String path = cursor.getString(dataIndex);
        final long id = cursor.getLong(idIndex);
        
        ViewHolder holder = (ViewHolder) view.getTag();

        // The placeholder is set first, so a recycled row never keeps the previous video's
        // thumbnail when no bitmap is found for this one.
        holder.image.setImageResource(R.drawable.gallery);
        
        Bitmap b = _mapCacheBitmap.get(id);
        if (b == null)
        {
            // SDK versions 4 and below use the pre-5 helper; version 5 and above use the SDK5
            // helper.
            if (SecurityUtil.getSdkVersion() <= 4)
                b = GetBitmapSDKPre5
                        .getVideoThumbnails(context.getContentResolver(), id);
            else
                b = GetBitmapSDK5
                        .getVideoThumbnails(context.getContentResolver(), id);
            
            // Only non-null results are cached, so a failed lookup is tried again on the next
            // bind.
            if (b != null)
            {
                // Combine the play icon to the thumbnail bitmap
                b = SecurityUtil.addPlayIcon(context, b);
                _mapCacheBitmap.put(id, b);
            }
        }

        if (b != null)
        {
            holder.image.setImageBitmap(b);
        }

        // The label is derived from the full file path, not taken from a display-name column.
        holder.name.setText(StringUtil.getDisplayNameByPath(path));
        
        // An id not yet in the map is added as unchecked, so the click handler below always finds
        // an entry.
        Boolean value = _mapSelected.get(id);
        if (value == null)
        {
            value = false;
            _mapSelected.put(id, value);
        }
        holder.checkbox.setChecked(value);
        // A new listener is attached on each bind, capturing this row's id, so a recycled view
        // toggles the right entry. A click flips the stored value rather than reading the checkbox
        // state.
        holder.checkbox.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                _mapSelected.put(id, !_mapSelected.get(id));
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
        
        holder.image = (ImageView) view.findViewById(R.id.snapshot);
        holder.checkbox = (CheckBox) view.findViewById(R.id.check_box);
        holder.name = (TextView) view.findViewById(R.id.name);
        view.setTag(holder);
        
        return view;
    }
    
    /**
     * Used to speed up the listView scroll speed
     * 
     */
    class ViewHolder
    {
        ImageView image;
        CheckBox checkbox;
        TextView name;
    }
}
