/*
 * Downloads a hotel's room pictures into the app's files directory whenever a newer photo version
 * is reported, and records that version once all files are saved. A timer task polls every 10 s,
 * comparing CheckDataUpdate.new_photo_version with the "photo" entry in the "Version" preferences.
 * On a difference, it stops itself, arms a two-minute watchdog, fetches a '#'-separated list,
 * clears the files directory and posts one message per name. The handler picks the saved file name
 * from each message's code. Success callbacks count toward the list size; the last one saves the
 * version, cancels the watchdog and restarts polling, while the watchdog restarts polling if the
 * round stalls.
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

public class CheckPhotoVersion extends Service {
	private Timer getPhotoVersion_Timer;
	private SharedPreferences sp;
	private String old_photo_version = "", new_photo_version = "";
	/**
	 * Also read by CheckMusicVersion as its download base, so both services share this server
	 * path.
	 */
	protected final String DOWNLOAD_PHOTO_URL = "http://media.example/dbase/";
	private final String GET_PHOTO_URL = "http://media.example/main/stb/?cmd=getroompic&hotel_id=";
	/**
	 * Holds the absolute path of getFilesDir(); downloads go directly into it, not into a
	 * subfolder.
	 */
	private String local_file = "";
	private String getPhoto_Result; // 服务器返回的图片列表
	private String local_save_file = "";
	/**
	 * SUM is the number of names in the current list and COUNT the successful downloads so far;
	 * failed downloads are not counted, so a round with any failure can only end through the
	 * watchdog.
	 */
	private int SUM;
	private int COUNT;
	private String HOTEL_ID = "";
	private int checkdownload = 0;
	private checkdownloadFail downloadFail;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		sp = getSharedPreferences("Version", MODE_PRIVATE);
		local_file = getFilesDir().getAbsolutePath();
		getPhotoVersion_Timer = new Timer();
		MainActivity m = new MainActivity();
		// HOTEL_ID needs at least four characters, because every download URL uses its first four
		// as a folder name.
		HOTEL_ID = m.getHOTEL_ID();

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (getPhotoVersion_Timer != null) {
			// Each start request adds one more repeating poll to the same timer, first running
			// after 10 s and then every 10 s.
			getPhotoVersion_Timer.schedule(new checkPhotoVersion(), 10000,
					10000);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	class checkPhotoVersion extends TimerTask {

		@Override
		public void run() {

			try {
				old_photo_version = sp.getString("photo", "null");
				// 读取之前保存的图片版本号
				new_photo_version = CheckDataUpdate.new_photo_version;

				if (!new_photo_version.equals(old_photo_version)
						&& !new_photo_version.equals("")) {
					// cancel() stops only this repeating task; the timer stays usable for the
					// watchdog and for the poll scheduled again after the round.
					cancel();
					// Each round has its own watchdog, on the service's timer, which onDestroy
					// cancels. A successful round cancels it.
					checkdownload = 0;
					downloadFail = new checkdownloadFail();
					getPhotoVersion_Timer.schedule(downloadFail, 120000); // 两分钟后程序没有下载完，判断下载是否失败
					COUNT = 0;
					File file = new File(local_file);
					System.out.println(GET_PHOTO_URL+HOTEL_ID);
					getPhoto_Result = downloadText(GET_PHOTO_URL+HOTEL_ID);
					// All whitespace is removed, so " s1.jpg # h2.jpg\n" becomes "s1.jpg#h2.jpg".
					getPhoto_Result = getText(getPhoto_Result);
					// Deletes every entry under getFilesDir(), not only photos, and only once the
					// new list is here.
					if (!getPhoto_Result.equals(""))
						myDeleteFile(file);
					System.out
							.println(getPhoto_Result);
					// An empty list splits into one empty name, whose substring(0, 1) below
					// throws; the catch only logs it, so the watchdog restarts polling two minutes
					// later.
					String result[] = getPhoto_Result.split("#");
					
					// SUM is set before any message is posted, so every success callback compares
					// against the full count.
					SUM = result.length;
					System.out.println(SUM);
					for (int i = 0; i < result.length; i++) {
						// 依次下载图片
						if(result[i].substring(0, 1).equals("s")){
							System.out.println("0x123");
							Message msg = Message.obtain();
							msg.obj = result[i];
							msg.what = 292;
							handler.sendMessage(msg);
						}else if(result[i].substring(0, 1).equals("h")){
							Message msg = Message.obtain();
							msg.obj = result[i];
							msg.what = 293;
							handler.sendMessage(msg);
						}else{
							System.out.println("0x124");
							Message msg = Message.obtain();
							msg.obj = result[i];
							msg.what = 291;
							handler.sendMessage(msg);
						}
					}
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
				if (getPhotoVersion_Timer != null) {
					getPhotoVersion_Timer.schedule(new checkPhotoVersion(), 0,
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
				String result = (String) msg.obj;
				System.out.println(DOWNLOAD_PHOTO_URL
						+ HOTEL_ID.substring(0, 4) + "/" + HOTEL_ID + "/"
						+ result + "  下载");
				// For hotel id "12345678" and name "r3.jpg", the URL is the base plus
				// "1234/12345678/r3.jpg", saved as "r3.jpg".
				downloadFile(DOWNLOAD_PHOTO_URL + HOTEL_ID.substring(0, 4) + "/" + HOTEL_ID
						+ "/" + result, result);
			}
			if (msg.what == 292) {
				String result = (String) msg.obj;
				downloadFile(DOWNLOAD_PHOTO_URL + HOTEL_ID.substring(0, 4) + "/" + HOTEL_ID
						+ "/" + result, "hotel_shu.jpg");
			}
			if (msg.what == 293) {
				String result = (String) msg.obj;
				downloadFile(DOWNLOAD_PHOTO_URL + HOTEL_ID.substring(0, 4) + "/" + HOTEL_ID
						+ "/" + result, "hotel_heng.jpg");
			}

		}
	};

	private void downloadFile(String url, final String name) {

		// This field is overwritten on every call; the callbacks use the captured name instead.
		local_save_file = local_file + "/" + name;
		if (!isInsideDir(new File(local_file), new File(local_save_file))) {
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
				// Matching on the full saved path tells MainActivity as soon as either fixed-name
				// hotel picture changes, before the whole round finishes.
				if (t.toString().equals(local_file + "/" + "hotel_shu.jpg")
						|| t.toString().equals(
								local_file + "/" + "hotel_heng.jpg")) { // 如果是酒店竖图或横图，则更新界面
					MainActivity.handler.sendEmptyMessage(296);
				}

				// Two names with the same prefix both write the same fixed file, but each success
				// still counts, so COUNT can still reach SUM.
				if (COUNT == SUM) {
					SharedPreferences.Editor ed = sp.edit();
					ed.putString("photo", new_photo_version);
					ed.commit();
					checkdownload = 1;
					downloadFail.cancel();
					if (getPhotoVersion_Timer != null) {
						getPhotoVersion_Timer.schedule(new checkPhotoVersion(),
								0, 10000);
					}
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
	 * siblings sharing its prefix; an empty name therefore fails, because it resolves to the base
	 * directory.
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

		// 遍历目录下所有的文件
		for (File current : files) {
			if (current.isDirectory()) { // 若为文件夹
				myDeleteFile(current);
				try {
					current.delete();
				} catch (Exception e) {
				}
			} else if (current.exists()) { // 若为文件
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
			// Both the connect and read timeouts are 3 s, so a slow server yields an empty list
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

	private String getText(String str)
	{
		if (!str.equals("")) {
			// 中文空格未考虑
			/*
			 * \比如要表示\就是 Java的写法就是： \\ 如果把如果写成 replaceAll("\", ""); 就会报错:
			 * 默认把后面的引号当做要匹配的,然后就会出现java.lang.IllegalArgumentException:
			 * Character to be escaped is missing这样的错误了.
			 */
			str = str.replaceAll("\\s*", ""); // 替换0或n个空格

			String headStr = str.substring(0, 1);
			char ch = headStr.charAt(0);

			if (ch == 65279) { // 去掉 BOM 文件头
				str = str.substring(1);
			}

			return str;
		} else
			return "";
	}

	@Override
	public void onDestroy() {
		// Cancelling drops every queued task, the watchdog included; the null makes the
		// null-checked scheduling in the callbacks and watchdog do nothing afterwards.
		getPhotoVersion_Timer.cancel();
		getPhotoVersion_Timer = null;
		super.onDestroy();
	}

}
