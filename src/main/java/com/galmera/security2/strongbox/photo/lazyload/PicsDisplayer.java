/*
 * Runnable pairing an ImageView with a bitmap, which it sets on run; ImageLoader passes it to
 * onImageReceived, possibly from its loader thread.
 */
package com.galmera.security2.strongbox.photo.lazyload;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class PicsDisplayer implements Runnable 
{
	protected Bitmap _bitmap;
	protected ImageView _view;
	
	public PicsDisplayer(ImageView imageView, Bitmap bitmap) 
	{
		_view = imageView;
		_bitmap = bitmap;
	}

	public void run() 
	{
		_view.setImageBitmap(_bitmap);
	}
}
