/*
 * Downloads a hotel's background-music files when a newer music version is reported, then records
 * that version once every file has arrived. A timer task polls every 10 s and compares
 * CheckDataUpdate.new_music_version with the version saved under "mp3" in the "Version"
 * preferences. When they differ, the task stops itself and arms a two-minute watchdog. It then
 * fetches a '#'-separated name list, empties the private "music" directory and asks the handler to
 * download each name with FinalHttp. Success callbacks count up to the list size; on a match they
 * save the version, cancel the watchdog and restart polling, otherwise the watchdog restarts
 * polling and the round repeats.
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

public class CheckMusicVersion extends Service {
	private Timer getMusic_version_Timer;
	private SharedPreferences sp;
	private String old_music_version = "";
	/**
	 * Copied from CheckDataUpdate on each poll and written to preferences only when a round
	 * completes, so a failed round leaves the old value stored and is retried.
	 */
	private static String new_music_version = "";
	private String GETMUSIC_URL = "http://media.example/main/stb/?cmd=getbackgroundmusic&hotel_id=";
	private String getMusic_Result = "";
	private File local_file;
	/**
	 * SUM is the size of the current name list and COUNT the successful downloads so far; failed
	 * downloads never increase COUNT, so any failure leaves completion to the watchdog.
	 */
	private int SUM=0,COUNT;
	private String HOTEL_ID="";
	private int checkdownload = 0;
	private checkdownloadFail downloadFail;
	private String DOWNLOAD_MUSIC_URL = "";
	private String local_save_file = "";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		sp = getSharedPreferences("Version", MODE_PRIVATE);
		getMusic_version_Timer = new Timer();
		local_file = getDir("music", MODE_PRIVATE);
		CheckPhotoVersion photo = new CheckPhotoVersion();
		// The download base comes from the photo service's constant field, so music and photos are
		// fetched under the same server path.
		DOWNLOAD_MUSIC_URL = photo.DOWNLOAD_PHOTO_URL;
		MainActivity m=new MainActivity();
		// HOTEL_ID needs at least four characters, because every download URL uses its first four
		// as a folder name.
		HOTEL_ID = m.getHOTEL_ID();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start request adds one more repeating poll to the same timer: the first run comes
		// after 10 s, then one every 10 s.
		if (getMusic_version_Timer != null) {
			getMusic_version_Timer
					.schedule(new checkMusicVersion(), 10000, 10000);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	class checkMusicVersion extends TimerTask {

		@Override
		public void run() {

			try {
				old_music_version = sp.getString("mp3", "null");
				// 读取之前保存的音乐版本号
				new_music_version = CheckDataUpdate.new_music_version;
				if (!new_music_version.equals(old_music_version)
						&& !new_music_version.equals("")) {
					// cancel() stops only this repeating task; the timer stays usable for the
					// watchdog and for the poll that is scheduled again later.
					cancel();
					// Each round has its own watchdog, on the service's timer, which onDestroy
					// cancels. A successful round cancels it.
					checkdownload = 0;
					downloadFail = new checkdownloadFail();
					getMusic_version_Timer.schedule(downloadFail, 120000); // 两分钟后程序没有下载完，判断下载是否失败
					COUNT = 0;
					getMusic_Result = downloadText(GETMUSIC_URL
							+ HOTEL_ID);
					// All whitespace is removed, so " a.mp3 # b.mp3\n" becomes "a.mp3#b.mp3".
					getMusic_Result = getText(getMusic_Result);
					// Clears the music folder, where downloadFile saves, once the new list is here.
					if (!getMusic_Result.equals(""))
						myDeleteFile(local_file);
					System.out.println(getMusic_Result + "    music");
					// Downloads are started from the handler rather than from this timer thread.
					handler.sendEmptyMessage(291);
				}
			} catch (Exception e) {
				Log.i("version", "比较版本号出错");
			}

		}

	}
	
	

	class checkdownloadFail extends TimerTask {
		@Override
		public void run() {
			System.out.println("是否需要重启检查版本号线程");
			// checkdownload is 0 from the start of a round until it succeeds or this restart runs.
			if (checkdownload == 0) {
				if (getMusic_version_Timer != null) {
					getMusic_version_Timer.schedule(new checkMusicVersion(), 0,
							10000);
					checkdownload = 1;
				}
			}
		}
	}


	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 291) {

				// A failed fetch leaves "", which splits into one empty name: SUM is 1,
				// downloadFile rejects the empty name, COUNT stays 0 and only the watchdog ends
				// the round.
				String result[] = getMusic_Result.split("#");
				SUM = result.length;
				for (int m = 0; m < result.length; m++) {
					System.out.println(DOWNLOAD_MUSIC_URL + HOTEL_ID.substring(0, 4) + "/" + HOTEL_ID
							+ "/" + result[m] );
					// For hotel id "12345678" and name "a.mp3", the URL is the base plus
					// "1234/12345678/a.mp3".
					downloadFile(DOWNLOAD_MUSIC_URL+ HOTEL_ID.substring(0, 4) + "/" + HOTEL_ID
							+ "/" + result[m], result[m]);
					
				} // 依次下载音乐
			}

		}
	};

	private void downloadFile(String url, final String name) {

		// This field is overwritten on every call; the callbacks use the captured name instead.
		local_save_file = local_file.toString() + "/" + name;
		if (!isInsideDir(local_file, new File(local_save_file))) {
			System.out.println("onFailure" + name);
			return;
		}
		FinalHttp fh = new FinalHttp();
		fh.download(url, local_save_file, new AjaxCallBack<File>() {

			@Override
			public void onStart() {
				System.out.println("onstart");
				super.onStart();
			}

			@Override
			public void onLoading(long count, long current) {
				Bundle bundle = new Bundle();
				bundle.putLong("current", current);
				bundle.putLong("count", count);
				bundle.putString("name", name);
				Message msg = Message.obtain();
				msg.what = 293;
				msg.setData(bundle);
				MainActivity.handler.sendMessage(msg);

				super.onLoading(count, current);
			}

			// download(url,target,callback)
			// callback onStart onloading onSuccess onFailure

			public void onSuccess(File t) {

				COUNT++;

				// The version is saved only after the last success, so the stored value never runs
				// ahead of the files on disk.
				if (COUNT == SUM) {
					SharedPreferences.Editor ed = sp.edit();
					ed.putString("mp3", new_music_version);
					ed.commit();
					checkdownload = 1;
					downloadFail.cancel();
					if (getMusic_version_Timer != null) {
						getMusic_version_Timer.schedule(
								new checkMusicVersion(), 0, 10000);
					}
					MainActivity.handler.sendEmptyMessage(306);
					System.out.println("下载完毕，更改标志位，开启检查版本号线程");
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				System.out.println("onFailure" + name);
				super.onFailure(t, errorNo, strMsg);
			}

		});
	}

	/**
	 * Canonical paths resolve ".." and links, and the added separator rejects the base itself and
	 * siblings sharing its prefix: "music/a.mp3" passes, while "music/../x" and "music2/x" fail.
	 */
	private static boolean isInsideDir(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void myDeleteFile(File dir) {

		File[] files = dir.listFiles();

		if (files == null) {
			return;
		}

		for (File current : files) {
			if (current.isDirectory()) {
				myDeleteFile(current);
				try {
					current.delete();
				} catch (Exception e) {
				}
			} else if (current.exists()) {
				myDeleteFile(current);
				try {
					current.delete();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Returns "" on a failed connection, a non-200 response or a broken-off read, because the
	 * exception is swallowed.
	 */
	public static String downloadText(String URL) {
		int BUFFER_SIZE = 2000;
		InputStream in = null;
		try {
			in = openHttpConnection(URL);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String str = "";
		char[] inputBuffer = new char[BUFFER_SIZE];
		try {
			InputStreamReader isr = new InputStreamReader(in);
			int charRead;
			while ((charRead = isr.read(inputBuffer)) > 0) {
				// ---将字符转化为字符串---
				String readString = String.copyValueOf(inputBuffer, 0,
						charRead);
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
		return str.trim();
	}

	// 打开 HTTP 连接，响应码为 200 时返回输入流，否则返回 null
	public static InputStream openHttpConnection(String urlString)
			throws IOException {
		InputStream in = null;
		int response = -1;
		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();
		if (!(conn instanceof HttpURLConnection))
			throw new IOException("It is not an HTTP connection");
		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			// Both the connect and read timeouts are 3 s, so a slow server empties the list
			// instead of holding the timer thread.
			httpConn.setConnectTimeout(3000);
			httpConn.setReadTimeout(3000);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			response = httpConn.getResponseCode();
			if (response == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();
			}
		} catch (Exception ex) {
			System.out.println("Error connecting");
		}
		return in;
	}

	private String getText(String txt)
	{
		if (!txt.equals("")) {
			// 中文空格未考虑
			/*
			 * \比如要表示\就是 Java的写法就是： \\ 如果把如果写成 replaceAll("\", ""); 就会报错:
			 * 默认把后面的引号当做要匹配的,然后就会出现java.lang.IllegalArgumentException:
			 * Character to be escaped is missing这样的错误了.
			 */
			String strTxt = txt.replaceAll("\\s*", ""); // 替换0或n个空格

			String headStr = strTxt.substring(0, 1);

			char ch = headStr.charAt(0);

			if (ch == 65279) { // 去掉 BOM 文件头
				strTxt = strTxt.substring(1);
			}

			return strTxt;
		} else
			return "";
	}

	@Override
	public void onDestroy() {
		// Cancelling drops every queued task, the watchdog included; the null makes the
		// null-checked scheduling in the callbacks and watchdog do nothing afterwards.
		getMusic_version_Timer.cancel();
		getMusic_version_Timer = null;
		super.onDestroy();
	}

}
