/*
 * Looks only at the top-level entries of external storage and logs each one that has not been
 * modified in the last 30 days; nothing is returned or deleted.
 */
package com.galmera.security2.scanner.files;

import android.os.Environment;

import com.galmera.logger.LoggerFactory;

import java.io.File;
import java.util.Date;

public class FileScanner {
	public static void scanFiles() {
		File root = Environment.getExternalStorageDirectory();  
        // 30 days is 2,592,000,000 ms, which is above the int range, hence the long literals.
        long oneMonthBeforeTime=System.currentTimeMillis()-30L*24L*60L*60L*1000L;
        System.err.println("One Month before date:"+new Date(oneMonthBeforeTime));
        File[] files = root.listFiles();
        // listFiles() returns null when the storage cannot be read
        if(files==null){
        	return;
        }
        for(File file:files){
        	if(file.lastModified()<oneMonthBeforeTime){
        		LoggerFactory.logger.info(FileScanner.class,"[ERR]:old file that have not been changed for 1 month\n:"+file.toURI()+ " Last mofiry:"+ new Date(file.lastModified()));
        	}
        }
	}
}
