/*
 * Fetches micro-kind video and photo thumbnails from the media store by row id. Each method
 * catches OutOfMemoryError from the system call and returns null in that case, so callers must
 * handle a null bitmap.
 */
package com.galmera.security2.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;

public class GetBitmapSDK5 {
	
	/**
	 * get video thumbnails
	 */
	public static Bitmap getVideoThumbnails(ContentResolver cr, long id){
		Bitmap image = null;
		try {		
			image = MediaStore.Video.Thumbnails.getThumbnail(		
					cr, 		
					id, 		
					MediaStore.Video.Thumbnails.MICRO_KIND, 		
					null);	
		} catch (OutOfMemoryError e) {}
		return image;
	}
	
	/**
	 * get photo thumbnails
	 */
	public static Bitmap getPhotoThumbnails(ContentResolver cr, long id){
		Bitmap b = null;
		try {		
			b = android.provider.MediaStore.Images.Thumbnails.getThumbnail(		
					cr, 		
					id, 		
					android.provider.MediaStore.Images.Thumbnails.MICRO_KIND, 		
					null);	
		} catch (OutOfMemoryError e) {}
		return b;
	}
}
