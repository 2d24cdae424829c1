/*
 * One directory entry with its name, path, file count, bucket id, and one file id used for its
 * thumbnail.
 */
package com.galmera.security2.strongbox.photo.data;

/**
 * 每一个显示在相册列表中的记录
 *
 */
public class MediaDir
{
	public String dirName;
	public String  path;
	public int number;
	public long bucketId;
	public long oneFileId;
	
	public MediaDir(String dir,String p,int n,long bid,long oid)
	{
		dirName = dir;
		path = p;
		number = n;
		bucketId = bid;
		oneFileId = oid;
	}
}
