/*
 * Called by ImageLoader: onDownloading when a load starts, and onImageReceived with the displayer.
 */
package com.galmera.security2.strongbox.photo.lazyload;

import android.widget.ImageView;

public interface ImageLoadCallback 
{
	public void onImageReceived(PicsDisplayer displayer);
	public void onDownloading(ImageView imageView);  
}
