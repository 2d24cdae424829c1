/*
 * Lists running non-system app processes by running the ps binary and parsing its text output into
 * ProcessInfo objects; it also answers memory queries and can stop a package. extractProcessInfo
 * first gathers the process names of running services. It then finds the heading row to locate the
 * PID, RSS and name columns. After that, it builds one entry for each later row whose name
 * resolves to an installed non-system package, and hands each entry to the optional listener as
 * soon as it is added.
 */
package com.galmera.security2.scanner.process;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import com.galmera.logger.LoggerFactory;
import com.galmera.security2.data.ProcessInfo;
import com.galmera.security2.scanner.application.AppInfoUtil;
import com.galmera.security2.util.CMDExecuter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class ProcessScanner {
	public static void stopProcess(String packageName,Context context){
		  ActivityManager am = (ActivityManager)(context.getSystemService(Context.ACTIVITY_SERVICE));
		  am.restartPackage(packageName);
	  }


/**
 * Returns null when running ps throws IOException, so callers must check for null as well as for
 * an empty list.
 */
public static List<ProcessInfo> scanProcess(Context context,OnProcessAddListener listener){
		String[] cmdStr={"/system/bin/ps"};
	try {
		String result= CMDExecuter.run(cmdStr,null);
		LoggerFactory.logger.info(ProcessScanner.class,"CMDExecuter:\n"+result);
		return extractProcessInfo(result,context,listener);   	
	} catch (IOException e) {
		e.printStackTrace();
	}
	return null;
}
	
protected static List<ProcessInfo> extractProcessInfo(String content,Context context,OnProcessAddListener listener){
	HashSet<String> runningServices=new HashSet<String>();
	// caching all running service , runing process is regard as service process
	ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    // At most 20 running services are returned, so a service process beyond that count is not
    // marked.
    List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(20);
    for (ActivityManager.RunningServiceInfo service : services) {
    	runningServices.add(service.process);
    }
    // The app's own package always counts as a service process.
    runningServices.add("com.galmera.security2");
	PackageManager pm = context.getPackageManager();
	List<ProcessInfo> processes=new ArrayList<ProcessInfo>();
	String[] lines=content.split("\n");
	boolean startFlag=false;
	int pidLoc=1;
	int rssLoc=4;
	int nameLoc=7;
	for(String line:lines){
		String[] tokens=line.split("\\s+");
		// A row whose length equals nameLoc passes this test but has no name token; that index
		// throws ArrayIndexOutOfBoundsException and the catch below skips the row.
		if(startFlag && tokens.length>=(nameLoc)){
			//should filter system application
			ApplicationInfo appInfo;
			try{
				appInfo = pm.getApplicationInfo(tokens[nameLoc], PackageManager.GET_UNINSTALLED_PACKAGES);
			}catch(PackageManager.NameNotFoundException e){
				LoggerFactory.logger.error(ProcessScanner.class,"NameNotFoundException:"+tokens[nameLoc]);
				continue;
			}catch(ArrayIndexOutOfBoundsException e1){
				LoggerFactory.logger.error(ProcessScanner.class,"ArrayIndexOutOfBoundsException:"+line);
				continue;
			}
			 if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
		            LoggerFactory.logger.error(ProcessScanner.class,"skip system process name:"+tokens[nameLoc]);
		            continue;
		    }
			ProcessInfo info=new ProcessInfo();
			info.setPid(Integer.parseInt(tokens[pidLoc]));
			String rss=tokens[rssLoc];
			try{
				double rssValue=Double.parseDouble(rss);
				// RSS is treated as kilobytes, so 1536 gives 1.5 MB; Locale.US keeps '.' as the
				// decimal mark so that Double.valueOf can parse the rounded text.
				info.setMemoryInMB(Double.valueOf(String.format(Locale.US, "%.1f", rssValue/1024.0d)));
			}catch(NumberFormatException e){
				e.printStackTrace();
				info.setMemoryInMB(0d);
			}
			
			info.setPackageName(tokens[nameLoc]);
			// Matches only when the process name exactly equals a running service's process name.
			if(runningServices.contains(info.getPackageName())){
				info.setIsService(true);
			}
			
			info.setLabelName(appInfo.loadLabel(pm).toString());
			info.setBitmap(AppInfoUtil.drawableToBitmap(appInfo.loadIcon(pm)));
			processes.add(info);
			if(listener!=null){
				listener.onAdd(info);
			}
		}else{
			// The heading row starts with USER; any later such row resets the column positions.
			if(tokens.length>1 && "USER".equals(tokens[0])){
				startFlag=true;
				int i=0;
				for(String head:tokens){
					if("PID".equals(head)){
						pidLoc=i;
					}else if("RSS".equals(head)){
						rssLoc=i;
					}else if("NAME".equals(head)){
						// The name is read one token past its heading, so the heading USER PID
						// PPID VSIZE RSS WCHAN PC NAME gives pidLoc 1, rssLoc 4 and nameLoc 8.
						nameLoc=i+1;
					}
					i++;
				}
			}
			
		}
		
	}
	return processes;
	

}
	
	 public static boolean isInLowMemory(Context context){
		  ActivityManager am = (ActivityManager)(context.getSystemService(Context.ACTIVITY_SERVICE));
		  ActivityManager.MemoryInfo minfo=new ActivityManager.MemoryInfo();
		  am.getMemoryInfo(minfo);
		  LoggerFactory.logger.info(ProcessScanner.class," minfo.lowMemory if in low memory situation" +minfo.lowMemory);
		  LoggerFactory.logger.info(ProcessScanner.class," minfo.threshold " +minfo.threshold);
		  return minfo.lowMemory;
	 }
	 
	 public static double getAvailMemInMB(Context context) {
		  ActivityManager am = (ActivityManager)(context.getSystemService(Context.ACTIVITY_SERVICE));
		  ActivityManager.MemoryInfo minfo=new ActivityManager.MemoryInfo();
		  am.getMemoryInfo(minfo);
		  LoggerFactory.logger.info(ProcessScanner.class," minfo.availMem " +minfo.availMem);
		  try{
			  // Divides availMem bytes by 1,048,576 and rounds to two decimals, so 536,870,912
			  // gives 512.0.
			  return Double.valueOf(String.format(Locale.US, "%.2f", minfo.availMem / (1024d * 1024)));
		  }catch(NumberFormatException e){
			  e.printStackTrace();
			  return 0d;
		  }
	 }
	 
	 
	 public static double getTotalMemInMB(Context context){
		  // Measures the size of the filesystem that holds the data directory, so 262,144 blocks
		  // of 4,096 bytes give 1024.0.
		  File path = Environment.getDataDirectory();
	      StatFs stat = new StatFs(path.getPath());
	      long blockSize = stat.getBlockSize();
	      long totalBlocks = stat.getBlockCount();
	      double totalMem=totalBlocks * blockSize;
	      LoggerFactory.logger.info(ProcessScanner.class," totalMem " +totalMem);
	      try{
	      return Double.valueOf(String.format(Locale.US, "%.2f", totalMem / (1024d * 1024)));
	      }catch(NumberFormatException e){
			  e.printStackTrace();
			  return 0d;
		  }
	}

	 
	
 /**
  * Called synchronously once per accepted process, in ps row order, before the list is returned.
  */
 public interface OnProcessAddListener{
	 public void onAdd(ProcessInfo info);
 }
}
