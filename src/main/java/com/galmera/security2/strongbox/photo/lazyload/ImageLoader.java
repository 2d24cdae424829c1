package com.galmera.security2.strongbox.photo.lazyload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts itself from the constructor unless the path is already cached, so each instance runs at
 * most once.
 */
public class ImageLoader extends Thread
{
	// Shared by the loader threads and the caller's thread; keeps only the most recently used bitmaps.
	protected static Map<String, Bitmap> DRAW_MAP = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(16, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest)
		{
			return size() > 32;
		}
	});
	
	protected ImageView _imageView;
	protected String _path;
	protected ImageLoadCallback _callback;
	
	public ImageLoader(String path, ImageLoadCallback callback, ImageView imageView) 
	{
		_path = path;
		_callback = callback;
		_imageView = imageView;
		
		//如果已经存在了，不去加载
		if (DRAW_MAP.containsKey(_path))
		{
			Bitmap b = DRAW_MAP.get(_path);
			PicsDisplayer displayer = new PicsDisplayer(_imageView,b);
			_callback.onImageReceived(displayer);
		} 
		else
		{
			_callback.onDownloading(_imageView);
			start();
		}
	}
	@Override
	public void run()
	{
		// Samples at 1/8 per side; a missing file ends the thread with no callback.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 8;
		InputStream is = null;
		try
		{
			is = new FileInputStream(_path);
			Bitmap b = BitmapFactory.decodeStream(is, null, options);
			// Cached before the callback so later loaders of this path skip the thread while it stays
			// among the cached ones.
			DRAW_MAP.put(_path, b);
			PicsDisplayer displayer = new PicsDisplayer(_imageView, b);
			_callback.onImageReceived(displayer);
		}
		catch(FileNotFoundException e1){}
		finally
		{
			if(is != null)
				try {is.close();}catch(IOException e1){}
		}
	}
}
