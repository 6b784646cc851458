/*
 * A started service that checks every ten seconds whether CheckDataUpdate holds a video version
 * different from the one saved under "mp4", and, when it does, replaces the local videos with the
 * new list. The polling task cancels itself, arms a two-minute watchdog, fetches the '#'-separated
 * name list, empties the video directory and passes message 291 to the handler, which starts one
 * download per name. Each successful download raises COUNT; once it equals SUM the new version is
 * saved and polling restarts. If that has not happened within two minutes, the watchdog restarts
 * polling without saving, so the next check begins a new round.
 */
package com.ixdelin.znfjp;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class CheckVideoVersion extends Service{
	/**
	 * Last version whose whole file list arrived; read from preferences on every check.
	 */
	private String old_video_version ="";
	private static String new_video_version ="";
	private Timer getVideo_version_Timer;
	private SharedPreferences sp;
	private File local_file;
	private String GETVIDEO_URL="http://www.stb-portal.example/main/stb?cmd=getvideo&hotel_id=";
	private String getVideo_Result="";
	/**
	 * SUM is the number of names in the current list and COUNT the downloads that have succeeded
	 * so far; they are compared in onSuccess.
	 */
	private int SUM=0,COUNT;
	private String HOTEL_ID="";
	/**
	 * 0 while a round is running, 1 once onSuccess or the watchdog has restarted polling, so only
	 * one of them reschedules the check.
	 */
	private int checkdownload=0;
	private String DOWNLOAD_VIDEO_URL="";
	private String local_save_file="";
	private checkdownloadFail downloadFail;
		
	@Override
	public void onCreate() {	
		sp=getSharedPreferences("Version",MODE_PRIVATE);
		getVideo_version_Timer = new Timer();
		local_file=this.getDir("video", MODE_PRIVATE);
		DOWNLOAD_VIDEO_URL="http://www.stb-portal.example/dbase/";
		MainActivity main = new MainActivity();
		// The handler cuts the first four characters from this id, so it needs at least four.
		HOTEL_ID=main.getHOTEL_ID();
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(getVideo_version_Timer!=null){
			// Each start command adds another polling task to the same timer, first run after 10
			// s, then every 10 s.
			getVideo_version_Timer.schedule(new checkVideoVersion(), 10000, 10000);
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	class  checkVideoVersion extends TimerTask{
		public void run() {
			try {
			// With nothing saved yet the default "null" differs from any published version other
			// than that string.
			old_video_version=sp.getString("mp4","null");
			new_video_version=CheckDataUpdate.new_video_version;
			if(CheckDataUpdate.new_video_version.equals(old_video_version)||CheckDataUpdate.new_video_version.equals("")){
			}else{
				// Stops only this polling task, so no second round starts during the downloads.
				cancel();
				// A new round: its own watchdog on the service's timer, which onDestroy cancels.
				checkdownload=0;
				downloadFail=new checkdownloadFail();
				// One-shot, after 120000 ms (two minutes).
				getVideo_version_Timer.schedule(downloadFail, 120000);
				COUNT=0;
				
				getVideo_Result=downloadText(GETVIDEO_URL+HOTEL_ID);
				getVideo_Result=getText(getVideo_Result);
				// The old videos go only once the new list is here.
				if(!getVideo_Result.equals(""))
					myDeleteFile(local_file);
				System.out.println(getVideo_Result+"    video");
				// The downloads are started from the handler's thread, not from the timer thread.
				handler.sendEmptyMessage(291);
			}
				
			} catch (Exception e) {
				Log.i("version", "比较版本号出错");
			}
		}
	}
	
	/**
	 * Empties root but keeps root itself; a plain file has no listing, so its recursive call does
	 * nothing before it is deleted.
	 */
	private void myDeleteFile(File root){
		File files[] = root.listFiles();
		if(files != null){
		for (File f : files){	
		     if(f.isDirectory()){ 
		    	 myDeleteFile(f);
		    	 try{ 
		    	     f.delete();
		         }catch (Exception ex) { 
		        } 
		     }
		     else{
		        if(f.exists()){
		           myDeleteFile(f);
		           try{
		              f.delete();
		           }catch (Exception ex) {  
		           } 
		        }
		}
		}
		}
		}

		
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 291:
				// E.g. "a.mp4#b.mp4" gives SUM 2, and with HOTEL_ID "12345678" the first address
				// ends in "1234/12345678/a.mp4". Skipped names still count in SUM, so COUNT cannot
				// reach it and the watchdog ends the round.
				String str[] = getVideo_Result.split("#");
				SUM=str.length;	
				for(int i=0;i<str.length;i++){
					System.out.println(DOWNLOAD_VIDEO_URL+HOTEL_ID.substring(0,4)+"/"+HOTEL_ID+"/"+str[i]);
					downloadFile(DOWNLOAD_VIDEO_URL+HOTEL_ID.substring(0,4)+"/"+HOTEL_ID+"/"+str[i], str[i]);
				}
				break;

			default:
				break;
			}
		};
	};
	
	
	private void downloadFile(String downloadUrl, final String name){
		if (!isInsideVideoDir(name)) {
			System.out.println("skip video "+name);
			return;
		}
		// Shared field, overwritten by each call; the download already holds the value passed
		// here.
		local_save_file = local_file.toString()+"/"+name;
		FinalHttp fh = new FinalHttp();
		fh.download(downloadUrl, local_save_file, new AjaxCallBack<File>() {
			public void onStart() {
				System.out.println("onstart");
				super.onStart();
			}

			@Override
			public void onLoading(long count, long current) {
				// Progress in bytes, with the file name, goes to MainActivity as message 293.
				Bundle bundle = new Bundle();
				bundle.putLong("current", current); 
				bundle.putLong("count", count);
				bundle.putString("name",name);
				Message msg = Message.obtain();
				msg.what=293;
				msg.setData(bundle);
				MainActivity.handler.sendMessage(msg);
				super.onLoading(count, current);
				System.out.println("正在下载视频");
			}

			@Override
			public void onSuccess(File t) {
				// Failures do not count, so a round with one failed file is left to the watchdog.
				COUNT++;
				// The version is saved, and the check restarted, only when every file of the list
				// has come.
				if(COUNT==SUM){
					SharedPreferences.Editor ed = sp.edit();
					ed.putString("mp4", new_video_version);
					ed.commit();

					checkdownload=1;
					downloadFail.cancel();
					if(getVideo_version_Timer!=null){
						// Delay 0: the next check runs at once.
						getVideo_version_Timer.schedule(new checkVideoVersion(), 0, 10000);
					}
					MainActivity.handler.sendEmptyMessage(306);
					System.out.println("下载完毕，更改标志位，开启检查版本号线程");
				}
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				System.out.println("onFailure"+name);
				super.onFailure(t, errorNo, strMsg);
			}	
		});	
	}
	
	/**
	 * Canonical paths resolve "..", so a name like "../x" falls outside and is refused; an empty
	 * name resolves to the directory itself and lacks the trailing separator, so it is refused
	 * too.
	 */
	private boolean isInsideVideoDir(String name){
		try {
			String base = local_file.getCanonicalPath();
			String target = new File(local_file, name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	class checkdownloadFail extends TimerTask{
		public void run() {
			System.out.println("是否需要重启检查版本号线程");
			// Restarts polling without saving the version, so the next check finds the mismatch
			// again and starts a fresh round.
			if(checkdownload==0 && getVideo_version_Timer!=null){
				getVideo_version_Timer.schedule(new checkVideoVersion(), 0, 10000);
				checkdownload=1;
			}	
		}
	}
	
	public static String downloadText(String url) {
	    int BUFFER_SIZE = 2000;
	    InputStream in = null;
	    // A null stream (no connection or a non-200 reply) makes the reader throw, and the catch
	    // below then returns "".
	    try {
	        in = openHttpConnection(url);
	    } catch (IOException e1) {
	        e1.printStackTrace();
	    }

	    String str = "";
	    try {
	        InputStreamReader isr = new InputStreamReader(in);
	        int charRead;
	        char[] inputBuffer = new char[BUFFER_SIZE];          
	        while ((charRead = isr.read(inputBuffer)) > 0) {                  
	            String readString = String.copyValueOf(inputBuffer, 0, charRead);
	            str += readString;
	            inputBuffer = new char[BUFFER_SIZE];
	        }
	    } catch (Exception e) {
	        // a read that breaks off gives no list rather than part of one
	        str = "";
	    } finally {
	        try {
	            in.close();
	        } catch (Exception e) {
	        }
	    }
	    // Surrounding whitespace is dropped before getText looks at the first character.
	    return str.trim();
	}
	
	public static InputStream openHttpConnection(String urlString) 
	        throws IOException {
	    InputStream in = null;
	    int response = -1;

	    // A malformed URL throws here as an IOException, unlike connection errors below, which
	    // return null.
	    URL url = new URL(urlString);     
	    URLConnection conn = url.openConnection();

	    if (!(conn instanceof HttpURLConnection)) {   
	        throw new IOException("It is not an HTTP connection");
	    }

	    try {
	        HttpURLConnection httpConn = (HttpURLConnection) conn;
	        httpConn.setAllowUserInteraction(false);
	        httpConn.setInstanceFollowRedirects(true);
	        httpConn.setConnectTimeout(3000);
	        httpConn.setReadTimeout(3000);
	        httpConn.setRequestMethod("GET");
	        httpConn.connect();
	        response = httpConn.getResponseCode();

	        // Any other status leaves in null.
	        if (response == HttpURLConnection.HTTP_OK) {
	            in = httpConn.getInputStream();
	        } 
	    } catch (Exception ex) {
	       System.out.println("Error connecting");
	    }
	    return in;     
	}
	
	private String getText(String str){
		String text = "";
		if (!str.equals("")){
			// Removes every whitespace character, including any inside names.
			text = str.replaceAll("\\s*", "");
			char[]d = text.substring(0,1).toCharArray();
			// drop a leading byte order mark
			if (d[0] == 65279) {
				text = text.substring(1);
				}
			}
		return text;
	}

	
	@Override
	public IBinder onBind(Intent intent) {	
		return null;
	}
	
	@Override
	public void onDestroy() {
		// After cancel no scheduled polling or watchdog task runs; the null set next makes the
		// null checks skip rescheduling on the cancelled timer.
		getVideo_version_Timer.cancel();
		getVideo_version_Timer=null;
		super.onDestroy();
	}
}
