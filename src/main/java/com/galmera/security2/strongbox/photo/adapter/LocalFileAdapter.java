/*
 * Binds each row of a media cursor to a file_list_row view showing a thumbnail, the file's display
 * name and a selection checkbox. newView builds the row and stores a ViewHolder in its tag, and
 * bindView reads that holder back, so it needs a view made by newView. Thumbnails are cached by
 * media id in a map shared by all instances. Check states live in the caller's map, keyed by the
 * same id, and a checkbox click updates that map.
 */
package com.galmera.security2.strongbox.photo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore.MediaColumns;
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
 * 本地文件的适配器
 *
 */
public class LocalFileAdapter extends ResourceCursorAdapter 
{
	/**
	 * Static, so thumbnails fetched by one adapter are reused by later ones; only non-null results
	 * are stored, so a failed fetch is retried on the next bind.
	 */
	private static Map<Long,Bitmap> _mapCacheBitmap = new HashMap<Long,Bitmap>();
	private Map<Long,Boolean> _mapSelected = null;
	
	public LocalFileAdapter(Context context, Cursor c,Map<Long,Boolean> select)
	{
		super(context, R.layout.file_list_row, c);
		_mapSelected = select;
	}
	@Override
	public void bindView(View view, Context context, Cursor cursor) 
	{
		int dataIndex=cursor.getColumnIndex(MediaColumns.DATA);
    	int idIndex=cursor.getColumnIndex(MediaColumns._ID);
    	String path=cursor.getString(dataIndex);
    	final long id = cursor.getLong(idIndex);
    	
    	ViewHolder holder = (ViewHolder) view.getTag();
    	// Reset to the placeholder first because a recycled view would otherwise keep the previous
    	// row's thumbnail whenever this fetch returns null.
    	holder.image.setImageResource(R.drawable.gallery);
    	Bitmap b = _mapCacheBitmap.get(id);
    	if(b == null)
    	{
    		if(SecurityUtil.getSdkVersion()<=4)
    			b = GetBitmapSDKPre5.getPhotoThumbnails(context.getContentResolver(), id);
	    	else
	    		b = GetBitmapSDK5.getPhotoThumbnails(context.getContentResolver(), id);
    		
	    	if(b!=null)
	    		_mapCacheBitmap.put(id, b); 
    	}
    	if(b!=null)
    		holder.image.setImageBitmap(b);
    	holder.name.setText(StringUtil.getDisplayNameByPath(path));
    	// An id seen for the first time is stored as false, so the click handler's lookup always
    	// finds an entry to negate.
    	Boolean value = _mapSelected.get(id);
    	if(value == null)
    	{
    		value = false;
    		_mapSelected.put(id, value);
    	}
    	holder.checkbox.setChecked(value);
    	holder.checkbox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0)
			{
				_mapSelected.put(id,!_mapSelected.get(id));
			}
    	});
	}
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
	
	class ViewHolder 
	{
	    ImageView image;
	    CheckBox checkbox;
	    TextView name;
	}
}
