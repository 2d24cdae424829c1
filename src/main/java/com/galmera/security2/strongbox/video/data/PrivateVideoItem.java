/*
 * Holds one private video's metadata and its thumbnail bytes, which are decoded into a Bitmap only
 * when first asked for.
 */
package com.galmera.security2.strongbox.video.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PrivateVideoItem {
	public long id;
	public String title;
	public String data;
	public long size;
	public String description;
	public String displayName;
	
	public String path;
	
	public String mimeType;
	public byte[] thumbnails = null;
	
	public Bitmap bitmap = null;
	
	/**
	 * Decodes once and caches the result in bitmap; null bytes give null, and a failed decode
	 * leaves bitmap null, so a later call decodes again.
	 */
	public Bitmap getThumbnails() {
		if(bitmap == null) {
			if(thumbnails == null) {
				return null;
			} else {
				bitmap = BitmapFactory.decodeByteArray(thumbnails, 0, thumbnails.length);
				return bitmap;
			}
		} else {
			return bitmap;
		}
	}
	
}
