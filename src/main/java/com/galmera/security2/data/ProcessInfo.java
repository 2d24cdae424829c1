/*
 * A plain holder for one running process: its pid, package and label names, a service flag, an
 * icon bitmap, memory use in MB and a CPU percentage, each read and written through getters and
 * setters. The icon can be decoded from a stream with the static getBitmap and turned back into
 * PNG bytes with getBytesFromBitmap, so it can be kept as a byte array. toString joins every field
 * except the bitmap into one line of text.
 */
package com.galmera.security2.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProcessInfo {
    int pid;
    String packageName;
    String labelName;
    boolean isService = false;
    public Bitmap bitmap = null;
    double memoryInMB;
    int cpuInPercent;
    
	public boolean getIsService() {
		return isService;
	}
	public void setIsService(boolean isservice) {
		this.isService = isservice;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public void setBitmap(Bitmap bm) {
      this.bitmap = bm;
	}
	
	/**
	 * A null stream gives null; otherwise the image is decoded with default options, so at full
	 * size, and the result is null if the data cannot be decoded.
	 */
	public static Bitmap getBitmap(InputStream istream) {
		if (istream != null) {
			return BitmapFactory.decodeStream(istream, null, null);
		}
		return null;
	}
	
	/**
	 * Returns null when no bitmap is set, otherwise the bitmap encoded as PNG bytes.
	 */
	public byte[] getBytesFromBitmap(){
		byte[] icon = null;
		if(bitmap != null){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				// PNG is lossless, so the quality argument of 80 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
				icon = baos.toByteArray();
			} finally{
				try {
					// Closing a byte array stream has no effect, so the caught IOException is
					// ignored.
					baos.close();
				} catch (IOException e) {
				}
			}
		}

		return icon;
	}	
	
	public int getPid() {
		return pid;
	}
	
	public void setPid(int pid) {
		this.pid = pid;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	public String getLabelName() {
		return labelName;
	}
	
	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}
	
	public double getMemoryInMB() {
		return memoryInMB;
	}

	public void setMemoryInMB(double memoryInMB) {
		this.memoryInMB = memoryInMB;
	}

	public int getCpuInPercent() {
		return cpuInPercent;
	}

	public void setCpuInPercent(int cpuInPercent) {
		this.cpuInPercent = cpuInPercent;
	}

	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("PID:").append(pid).append(" PackageName:").append(packageName).
		append(" LabelName:").append(labelName).append(" memoryinMB:").append(memoryInMB).
		append(" cpuInPercent:").append(cpuInPercent).append(" isService:").append(isService);
		return sb.toString();
	}
}
