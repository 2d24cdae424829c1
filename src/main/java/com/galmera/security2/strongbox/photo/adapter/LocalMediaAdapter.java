/*
 * Lists MediaDir records one row each, showing a cover thumbnail, the directory name with its file
 * count, and the path. getView reuses a recycled row and its ViewHolder when one is passed in, and
 * otherwise inflates media_dir_row and attaches a new holder. The thumbnail is fetched for the
 * record's oneFileId and kept in a static map shared by all instances.
 */
package com.galmera.security2.strongbox.photo.adapter;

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

public class LocalMediaAdapter extends BaseAdapter
{
	private static Map<Long,Bitmap> _mapCacheBitmap = new HashMap<Long,Bitmap>();
	
	Activity _activity;
	private List<MediaDir> _listMediaDir = null;
	public LocalMediaAdapter(Activity activity, List<MediaDir> listMediaDir)
	{
		_activity = activity;
		_listMediaDir = listMediaDir;
		LoggerFactory.logger.error(getClass(),"_listMediaDir.size="+_listMediaDir.size());
	}

	@Override
	public int getCount()
	{
		return _listMediaDir.size();
	}

	@Override
	public Object getItem(int arg0)
	{
		return _listMediaDir.get(arg0);
	}

	@Override
	public long getItemId(int arg0)
	{
		// The position doubles as the id, so ids stay stable only while the list is unchanged.
		return arg0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View view;
		ViewHolder holder;
		if(convertView == null)
		{
			view = _activity.getLayoutInflater().inflate(R.layout.media_dir_row, null);
			holder = new ViewHolder();
		    holder.image = (ImageView) view.findViewById(R.id.snapshot);
		    holder.dirName = (TextView) view.findViewById(R.id.dirname);
		    holder.pathName = (TextView) view.findViewById(R.id.dirpath);
		    view.setTag(holder);
		}
		else
		{
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		
		MediaDir media = _listMediaDir.get(position);

	    // Placeholder first, since a recycled row still shows the previous directory's image until
	    // a bitmap is set.
	    holder.image.setImageResource(R.drawable.gallery);
		Bitmap b = _mapCacheBitmap.get(media.oneFileId);
		if(b == null)
		{
			// When SecurityUtil.getSdkVersion() returns 4 or less, GetBitmapSDKPre5 fetches the
			// thumbnail, and otherwise GetBitmapSDK5 does; a null result is not cached.
			if(SecurityUtil.getSdkVersion()<=4)
				b = GetBitmapSDKPre5.getPhotoThumbnails(_activity.getContentResolver(), media.oneFileId);
	    	else
	    		b = GetBitmapSDK5.getPhotoThumbnails(_activity.getContentResolver(), media.oneFileId);
			if(b!=null)
	    		_mapCacheBitmap.put(media.oneFileId, b); 
		}
		if(b!=null)
    		holder.image.setImageBitmap(b);

		// For example, dirName "Camera" with number 12 shows as "Camera (12)".
		holder.dirName.setText(media.dirName +" ("+media.number+")");
		holder.pathName.setText(media.path);

		return view;
	}
	
	class ViewHolder 
	{
	    ImageView image;
	    TextView dirName;
	    TextView pathName;
	}
}
