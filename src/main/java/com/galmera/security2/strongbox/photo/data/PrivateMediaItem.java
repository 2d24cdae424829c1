/*
 * Plain record for one private media row; PrivateMediaAdapter keys selection by its id and
 * thumbnails by its path.
 */
package com.galmera.security2.strongbox.photo.data;

public class PrivateMediaItem
{
	public long id;
	public String title;
	public String displayName;
	public String mimeType;
	public int isPrivate;
	public long dateTaken;
	public long dateAdded;
	public long dateModified;
    public String description;
    public String path;
    public long size;
    public String data;
    public int orientation;
}
