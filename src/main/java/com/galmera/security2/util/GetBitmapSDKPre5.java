/*
 * Builds thumbnails by reading media files directly instead of through the media store's thumbnail
 * helpers. For a video, the file path is looked up by id, a frame is grabbed with
 * MediaMetadataRetriever, and the frame is scaled to 100x100. For a photo, the mini-thumbnail row
 * is tried first and decoded at a quarter size. A null cursor, an empty row or a missing file
 * falls back to getPhotoThumbnailsById, which decodes the original image at an eighth size.
 * Failures end in a null result rather than an exception, and cursors and streams are closed in
 * finally blocks.
 */
package com.galmera.security2.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import com.galmera.logger.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GetBitmapSDKPre5 {
	
	/**
	 * get video thumbnails
	 */
	public static Bitmap getVideoThumbnails(ContentResolver cr, long id) {
        Bitmap bitMap = null;
        
        // The id goes in as a selection argument, e.g. id 42 gives "_id=?" with {"42"}. Only the
        // first matching row is used.
        String[] selectionArgs = {""+id};
        String selection = MediaStore.Video.Media._ID + "=?";
        Cursor c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);
        try {
            // With no matching row the result stays null, and the finally block still closes the
            // cursor.
            if (c != null && c.moveToNext()) {
                String filePath = c.getString(c.getColumnIndex(MediaStore.Video.Media.DATA));
                bitMap = getVideoThumbnails(cr, filePath);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bitMap;
    }
	
	/**
	 * Reads the file at videoFilePath directly, so the ContentResolver argument is not needed
	 * here.
	 */
	public static Bitmap getVideoThumbnails(ContentResolver cr, String videoFilePath){
        Bitmap bitMap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        FileInputStream fis = null;
        try{
            File f = new File(videoFilePath);
            fis = new FileInputStream(f);
            // The retriever is given the stream's file descriptor, so the stream must stay open
            // until release in the finally block.
            retriever.setDataSource(fis.getFD());
            bitMap = retriever.getFrameAtTime();
            // The scale is a fixed 100x100 with no aspect ratio kept, so a 640x480 frame comes out
            // 100x100. If no frame is returned, this call throws, the RuntimeException branch logs
            // it, and the method returns null.
            bitMap = Bitmap.createScaledBitmap(bitMap, 100, 100, false);
        } catch (RuntimeException ex){
        	LoggerFactory.logger.error(GetBitmapSDKPre5.class, ex);
        } catch(FileNotFoundException e){
        	LoggerFactory.logger.error(GetBitmapSDKPre5.class, e);
            e.printStackTrace();
        } catch (IOException e) {
        	LoggerFactory.logger.error(GetBitmapSDKPre5.class, e);
        }finally{
            // release and close run on every path. A failure in either is only logged, so it
            // cannot replace the result.
            try {
                retriever.release();
            } catch (RuntimeException e) {
                LoggerFactory.logger.error(GetBitmapSDKPre5.class, e);
            } catch (IOException e) {
                LoggerFactory.logger.error(GetBitmapSDKPre5.class, e);
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    LoggerFactory.logger.error(GetBitmapSDKPre5.class, e);
                }
            }
        }
        return bitMap;
    }
	
	/**
	 * get photo thumbnails
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap getPhotoThumbnails(ContentResolver cr, long id){
		Bitmap b = null;
		// The thumbnail query can return null, and that case goes to the fallback in the else
		// branch below.
		Cursor ca = MediaStore.Images.Thumbnails.queryMiniThumbnail(cr,id,MediaStore.Images.Thumbnails.MINI_KIND,null);//缩小图
		InputStream in = null;
		if(ca!=null){
			try{
				if(ca.moveToNext()){ 
					String imagePath = ca.getString(ca.getColumnIndex(MediaStore.Images.Media.DATA));//获取图片路径 
					BitmapFactory.Options options= new BitmapFactory.Options(); 
					// For example, a 512x384 thumbnail file decodes to 128x96.
					options.inSampleSize = 4; //图片宽高都为原来的四分之一
					in = new FileInputStream(imagePath); 
					b = BitmapFactory.decodeStream(in, null, options);//获得显示用的缩略图
				}else{
					// No mini-thumbnail row exists, so the original image is decoded instead.
					b = getPhotoThumbnailsById(cr,id);
				}
			}catch(FileNotFoundException ex){				
				// The row can name a thumbnail file that no longer exists on disk. In that case
				// the original image is tried next.
				b = getPhotoThumbnailsById(cr,id);
			} finally {
				if (ca != null) {
					ca.close();
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}else{
			b = getPhotoThumbnailsById(cr,id);
		}
		return b;
	}
	/**
	 * Base on get Photo by _Id from media store
	 */
	@SuppressWarnings("deprecation")
	private static Bitmap getPhotoThumbnailsById(ContentResolver cr, long id){
		Bitmap b = null;
		String[] selectionArgs = {""+id};
        String selection = MediaStore.Images.Media._ID + "=?";
        Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);
        
		InputStream in = null;
		if(c!=null){
			try{
				if(c.moveToNext()){ 
					String imagePath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));//获取图片路径 
					
					BitmapFactory.Options options= new BitmapFactory.Options(); 
					// For example, a 2048x1536 photo decodes to 256x192.
					options.inSampleSize = 8; //图片宽高都为原来的八分之一
					
					in = new FileInputStream(imagePath); 
					b = BitmapFactory.decodeStream(in, null, options);//获得显示用的缩略图
				}
			}catch(FileNotFoundException ex){
				// A missing file is only logged, and the method returns null.
				LoggerFactory.logger.error(GetBitmapSDKPre5.class, "FileNotFoundException");
			} finally {				
				if (c != null) {
					c.close();
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}
		return b;
	}
}
