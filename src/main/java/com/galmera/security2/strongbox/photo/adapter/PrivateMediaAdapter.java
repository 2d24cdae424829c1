/*
 * Binds cursor rows of private media into private_media_item views with a thumbnail and a
 * checkbox. bindView turns the current row into a PrivateMediaItem through PrivateMediaDBHelper,
 * then looks up the thumbnail by file path in a static cache and decodes the file itself on a
 * miss. The checkbox is visible only in remove mode, but its checked state is always read from and
 * toggled in the caller's map, keyed by item id.
 */
package com.galmera.security2.strongbox.photo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;

import com.galmera.security2.R;
import com.galmera.security2.db.PrivateMediaDBHelper;
import com.galmera.security2.strongbox.photo.data.PrivateMediaItem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 显示私有文件适配器
 */
public class PrivateMediaAdapter extends ResourceCursorAdapter
{
	private static Map<String,Bitmap> _mapCacheBitmap = new HashMap<String,Bitmap>();
	
	/**
	 * Decoded once per adapter from the gallery drawable and set before the real thumbnail, so a
	 * recycled view shows either this image or its own.
	 */
	private Bitmap _default;
	
	private boolean _removeMode = false;
	private Map<Long,Boolean> _mapSelected = null;
	
	public PrivateMediaAdapter(Context context, Cursor c,boolean removeMode,Map<Long,Boolean> mapSelected)
	{
		super(context, R.layout.private_media_item, c);
		
		_removeMode = removeMode;
		_mapSelected = mapSelected;
				
		_default = BitmapFactory.decodeResource(context.getResources(), R.drawable.gallery);
	}

	@Override
	public void bindView(View view, Context ctx, Cursor c)
	{
		final PrivateMediaItem item = PrivateMediaDBHelper.buildPrivateMediaItem(c);

		ViewHolder holder = (ViewHolder) view.getTag();
    	holder.icon.setImageBitmap(_default);
    	Bitmap b = _mapCacheBitmap.get(item.path);
    	if(b == null)
    	{
	    	b = getBitmapByPath(item.path);
	    	if(b!=null)
	    		_mapCacheBitmap.put(item.path, b); 
    	}
    	if(b!=null)
    		holder.icon.setImageBitmap(b);
    	if(_removeMode) //删除模式的话，显示checkbox
    		holder.checkbox.setVisibility(View.VISIBLE);
    	else
    		holder.checkbox.setVisibility(View.GONE);
    	
    	// A missing entry is stored as false, so the click handler has a value to negate.
    	Boolean value = _mapSelected.get(item.id);
    	if(value == null)
    	{
    		value = false;
    		_mapSelected.put(item.id, value);
    	}
    	holder.checkbox.setChecked(value);
    	holder.checkbox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0)
			{
				_mapSelected.put(item.id,!_mapSelected.get(item.id));
			}
    	});
	}
	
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
	
	private Bitmap getBitmapByPath(String path)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 8 keeps every eighth pixel in each dimension, so a 4000x3000 photo
		// decodes to about 500x375, using about 1/64 of the memory.
		options.inSampleSize = 8;
		InputStream is = null;
		try
		{
			is = new FileInputStream(path);
			return BitmapFactory.decodeStream(is, null, options);
		}
		catch (FileNotFoundException e)
		{
			// A missing file and a decode that runs out of memory both give null, which bindView
			// treats as no thumbnail and leaves uncached.
			return null;
		}
		catch(OutOfMemoryError e)
		{
			return null;
		}
		finally
		{
			if(is != null)
				try {is.close();}catch(IOException e1){}
		}
	}
	
	class ViewHolder 
	{
	    ImageView icon;
	    CheckBox checkbox;
	}
}
