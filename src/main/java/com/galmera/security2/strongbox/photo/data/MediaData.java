/*
 * Holds one media file's id, path, directory and display name; the constructor always sets number
 * to 1.
 */
package com.galmera.security2.strongbox.photo.data;

/**
 * 相册中每一个文件的封装
 *
 */
public class MediaData
{
	public long id;
	public int number=0;
	public String path;
	public String dirName;
	public String displayName;
	
	public MediaData(long i,String p,String dir,String name)
	{
		id = i;
		path = p;
		dirName = dir;
		displayName = name;
		number = 1;
	}
}
