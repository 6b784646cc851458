/*
 * Runs as a background service that polls a server for version strings and reacts when they
 * change: a Timer runs getVersion right away and then every 10 seconds, and an OSD text fetch also
 * runs once at start. getVersion fetches and splits the reply into six "--" separated fields,
 * stores them in the new_*_version fields and hands off to the Check* methods. Those compare
 * against versions saved in the "Version" preferences and either message MainActivity.handler,
 * refetch the OSD text or ask about an APK update. The update prompt, download and install steps
 * hop between worker threads and the handler on the main thread.
 */
package com.ixdelin.znfjp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class CheckDataUpdate extends Service {

    private String VERSION_URL = "http://www.hotel-stb.example/main/stb/?cmd=getver&hotel_id=";
    public static String GETOSD_URL = "http://www.hotel-stb.example/main/stb/?cmd=getosd&hotel_id=";
    private String DOWNLOAD_APKURL = "http://www.hotel-stb.example/dbase/";
    /**
     * Static so that the static getOsd task can read it; it is set in onCreate and goes into every
     * request URL.
     */
    private static String HOTEL_ID;
    private Context context;
    private Timer check_version;
    private String version;
    private String new_data_version = "";
    private String new_apk_version = "";
    public static String new_photo_version = "";
    private static String new_osd_version = "";
    public static String new_video_version = "";
    public static String new_music_version = "";
    private String old_music_version = "";
    private String old_osd_version = "";
    private String old_video_version = "";
    private String old_data_version = "";
    private String LOCAL_APK_NAME = "znfjp.apk";
    /**
     * Static for the same reason; it holds the last seen version of each kind under the keys
     * "price", "osd" and "mp3".
     */
    private static SharedPreferences sp;
    /**
     * Set by the Cancel button on the main thread and read by the download thread after each chunk
     * to stop the loop.
     */
    private boolean interceptFlag = false;
    private final int DOWN_UPDATE = 0;
    private final int DOWN_COM = 1;
    private final int DOWN_CANCEL = 2;
    private final int IFDOWN = 3;
    private final int STARTDOWN = 4;
    private Dialog downloadDialog;
    private ProgressBar mProgress;
    private int progress = 0;
    private String savePath = "";
    /**
     * Keeps the update question to once per service lifetime, even though the 10-second poll keeps
     * finding the same newer version.
     */
    private boolean updatePromptShown = false;
    private String LOCAL_PATH;
    private int SUM_MUSIC = 0;
    private int COUNT = 0;

    public String getNew_photo_version() {
	return new_photo_version;
    }

    @Override
    public IBinder onBind(Intent intent) {
	return null;
    }

    @Override
    public void onCreate() {
	context = this;
	LOCAL_PATH = getFilesDir().getAbsolutePath();
	check_version = new Timer();
	MainActivity main = new MainActivity();
	// Read once, so a hotel id that changes later is not seen by this service.
	HOTEL_ID = main.getHOTEL_ID();
	sp = getSharedPreferences("Version", MODE_PRIVATE);
	super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// 获取更新的OSD信息
	new Thread(new getOsd()).start();
	// 开始版本检测
	check_version.schedule(new getVersion(), 0, 10000);

	return super.onStartCommand(intent, flags, startId);
    }

    // 检测本地数据库和服务器数据库版本号是否一致。
    private void CheckDataUpdate() {
	// "null" marks a first run: the server version is only saved then, so MainActivity is not told
	// about a change it has not seen.
	old_data_version = sp.getString("price", "null");
	if (old_data_version.equals("null")) {
	    SharedPreferences.Editor ed = sp.edit();
	    ed.putString("price", new_data_version);
	    ed.commit();
	} else if (!old_data_version.equals(new_data_version)
		&& !new_data_version.equals("")) {
	    MainActivity.handler.sendEmptyMessage(292);
	    SharedPreferences.Editor ed = sp.edit();
	    ed.putString("price", new_data_version);
	    ed.commit();
	}
    }

    private void CheckApkVersion() {
	// Any difference counts, not just a higher number, and an empty reply never triggers the
	// prompt.
	if (!getVersionName().equals(new_apk_version)
		&& !new_apk_version.equals(""))
	    download_apk();
    }

    private void CheckOsd() {
	old_osd_version = sp.getString("osd", "null");
	if (!old_osd_version.equals(new_osd_version)
		&& !new_osd_version.equals("")) {
	    // getOsd saves new_osd_version once the fetch succeeds, so this refetch stops on the next
	    // poll.
	    new Thread(new getOsd()).start();
	}
    }

    private void CheckMusic() {
	old_music_version = sp.getString("mp3", "null");
	if (!old_music_version.equals(new_music_version)) {
	    if (!new_music_version.equals("")) {
	    }
	}
    }

    /**
     * Returns "" when the connection fails, the status is not 200 or the read breaks off, because
     * the exception is swallowed. Callers treat "" as no data.
     */
    public static String downloadText(String URL) {
	// The text is read up to 2000 chars at a time and joined; a null stream from a non-200 reply
	// also ends in the catch below.
	int BUFFER_SIZE = 2000;
	InputStream in = null;
	try {
	    in = openHttpConnection(URL);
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
	    // a read that breaks off gives no reply rather than part of one
	    str = "";
	} finally {
	    try {
		in.close();
	    } catch (Exception e) {
	    }
	}

	return str.trim();
    }

    public static InputStream openHttpConnection(String urlString)
	    throws IOException {
	// Only a bad URL, a failed openConnection or a non-HTTP URL throw; later errors are printed
	// and give null, like any status other than 200.
	InputStream in = null;
	int response = -1;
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
	    if (response == HttpURLConnection.HTTP_OK) {
		in = httpConn.getInputStream();
	    }
	} catch (Exception ex) {
	    System.out.println("Error connecting");
	}
	return in;
    }

    /**
     * Built with the service, so it runs on the main thread; worker threads send it messages
     * because dialogs must be shown there.
     */
    Handler handler = new Handler() {

	@SuppressLint("NewApi")
	@Override
	public void handleMessage(Message msg) {
	    if (msg.what == DOWN_UPDATE) {
		mProgress.setProgress(progress);
	    } else if (msg.what == DOWN_COM) {
		downloadDialog.cancel();
		installApk();
	    } else if (msg.what == DOWN_CANCEL) {
	    } else if (msg.what == IFDOWN) {
		if (!updatePromptShown) {

		    // Version names are whole numbers read as hundredths: versionName "105" is shown as
		    // 1.05, so a name that is not numeric throws here.
		    double new_ver = Double.parseDouble(new_apk_version) / 100;
		    double old_ver = Double.parseDouble(getVersionName()) / 100;

		    // MainActivity.context is used because a service has no window to attach a dialog to.
		    new AlertDialog.Builder(
			    MainActivity.context, AlertDialog.THEME_TRADITIONAL)
			    .setTitle("软件更新")
			    .setMessage(
				    "有新版本:" + new_ver + ",更新?"
					    + "当前版本 :" + old_ver)
			    .setPositiveButton("是",
				    new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
						DialogInterface dialog,
						int which) {
					    dialog.dismiss();
					    showDownloadDialog();

					}
				    })
			    .setNegativeButton("否",
				    new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
						DialogInterface dialog,
						int which) {
					}
				    }).show();
		    updatePromptShown = true;
		}
	    } else if (msg.what == STARTDOWN) {
		// The dialog can't be dismissed by Back; only Cancel, which sets interceptFlag, ends it
		// before the download is done.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context,
			AlertDialog.THEME_TRADITIONAL);
		builder.setTitle("下载中");
		final LayoutInflater inflater = LayoutInflater
			.from(MainActivity.context);
		View v = inflater.inflate(R.layout.progress_bar, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		builder.setView(v);
		builder.setCancelable(false);
		builder.setNegativeButton("取消",
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {
				dialog.dismiss();
				handler.sendEmptyMessage(DOWN_CANCEL);
				interceptFlag = true;
			    }
			});
		downloadDialog = builder.create();
		downloadDialog.show();
		// The download starts right after the dialog is shown so that mProgress exists before the
		// first DOWN_UPDATE message.
		downloadApk();

	    }

	}
    };

    /**
     * Static, so it can only use the static HOTEL_ID and sp, which makes it depend on onCreate
     * having run first.
     */
    static class getOsd implements Runnable {

	@Override
	public void run() {
	    String osd = downloadText(GETOSD_URL + HOTEL_ID);
	    if (!osd.equals("")) {
		Message msg = Message.obtain();
		msg.obj = osd;
		// Message code 301 carries the OSD text in obj to MainActivity.handler.
		msg.what = 301;
		MainActivity.handler.sendMessage(msg);

		SharedPreferences.Editor ed = sp.edit();
		ed.putString("osd", new_osd_version);
		ed.commit();
	    }

	}

    }

    @SuppressLint("NewApi")
    private void download_apk() {
	handler.sendEmptyMessage(IFDOWN);
    }

    @SuppressLint("NewApi")
    private void showDownloadDialog() {
	handler.sendEmptyMessage(STARTDOWN);
    }

    /**
     * Returns "" when the package can't be found, which makes the callers that parse it as a
     * number throw.
     */
    private String getVersionName() {
	PackageManager packageManager = getPackageManager();
	PackageInfo packageInfo;
	String versionName = "";
	try {
	    packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
	    versionName = packageInfo.versionName;

	} catch (PackageManager.NameNotFoundException e) {
	    e.printStackTrace();
	}

	return versionName;
    }

    /**
     * 下载apk文件
     */
    private void downloadApk() {
	new Thread(new Runnable() {
	    @Override
	    public void run() {
		try {
		    File rootdir;
		    rootdir = context.getFilesDir();
		    savePath = rootdir.getAbsolutePath();
		    // The path uses the first four chars of HOTEL_ID, then the full id: id "ABCD01" gives
		    // ABCD/ABCD01/znfjp.apk, so ids shorter than four chars throw here.
		    URL url = new URL(DOWNLOAD_APKURL
			    + HOTEL_ID.substring(0, 4) + "/" + HOTEL_ID + "/"
			    + LOCAL_APK_NAME);
		    HttpURLConnection conn = (HttpURLConnection) url
			    .openConnection();
		    conn.connect();
		    int length = conn.getContentLength();
		    InputStream is = conn.getInputStream();
		    File file = new File(savePath);
		    if (!file.exists()) {
			file.mkdir();
		    }
		    String apkFile = savePath + "/" + LOCAL_APK_NAME;
		    File ApkFile = new File(apkFile);
		    FileOutputStream fos = new FileOutputStream(ApkFile);
		    // The streams are closed however the download ends.
		    try {
			int count = 0;
			byte buf[] = new byte[1024];
			do {
			    int numread = is.read(buf);
			    count += numread;
			    // Percent of the Content-Length read so far: 512 of 2048 bytes gives 25.
			    progress = (int) (((float) count / length) * 100);
			    // 更新进度
			    handler.sendEmptyMessage(DOWN_UPDATE);
			    // A read of zero or less marks the end of the stream; only this path sends
			    // DOWN_COM, so a cancelled download is never installed.
			    if (numread <= 0) {
				// 下载完成通知安装
				handler.sendEmptyMessage(DOWN_COM);
				break;
			    }
			    fos.write(buf, 0, numread);
			} while (!interceptFlag);// 点击取消就停止下载.
		    } finally {
			fos.close();
			is.close();
		    }
		} catch (MalformedURLException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}

	    }
	}).start();
    }

    class getVersion extends TimerTask {

	@Override
	public void run() {
	    double ver = Double.parseDouble(getVersionName()) / 100;
	    String result = downloadText(VERSION_URL + HOTEL_ID + "&apkver="
		    + ver);
	    // A full reply splits into data, apk, photo, video, OSD and music versions, in that order;
	    // with fewer fields the ones before the gap are set and the rest keep their previous
	    // values.
	    String[] arr = getText(result).split("--");
	    try {
		new_data_version = arr[0];
		new_apk_version = arr[1];
		new_photo_version = arr[2];
		new_video_version = arr[3];
		new_osd_version = arr[4];
		new_music_version = arr[5];
	    } catch (Exception e) {
		System.out.println("获取版本号出错");
	    }
	    // Runs even when the reply was empty; each check skips an empty new version (music aside).
	    CheckDataUpdate();
	    CheckApkVersion();
	    CheckOsd();
	}

    }

    /**
     * Each successful file adds one to COUNT; the music version is only saved once COUNT reaches
     * SUM_MUSIC, so it is saved only after that many files have finished.
     */
    private void downloadFile(String url, final String to) {

	FinalHttp fh = new FinalHttp();
	fh.download(url, to, new AjaxCallBack<File>() {
	    @Override
	    public void onStart() {
		System.out.println("onstart");
		super.onStart();
	    }

	    @Override
	    public void onLoading(long count, long current) {
		super.onLoading(count, current);
	    }

	    @Override
	    public void onSuccess(File t) {
		COUNT++;
		if (COUNT == SUM_MUSIC) {
		    SharedPreferences.Editor ed = sp.edit();
		    ed.putString("mp3", new_music_version);
		    ed.commit();
		}
		super.onSuccess(t);
	    }

	    @Override
	    public void onFailure(Throwable t, int errorNo, String strMsg) {
		System.out.println("onFailure" + to);
		super.onFailure(t, errorNo, strMsg);
	    }
	});
    }

    private void installApk() {
	File apkfile = new File(savePath + "/" + LOCAL_APK_NAME);
	if (!apkfile.exists()) {
	    return;
	}
	if (!hasSameSignature(apkfile)) {
	    return;
	}
	try {
	    // The file lives in the app's private files directory; mode 644 lets the system installer
	    // read it through the file Uri.
	    Runtime.getRuntime().exec("chmod 644 " + apkfile.getCanonicalPath());
	} catch (IOException e) {
	    e.printStackTrace();
	}
	Intent i = new Intent(Intent.ACTION_VIEW);
	Uri uri = Uri.fromFile(apkfile);
	i.setDataAndType(uri, "application/vnd.android.package-archive");
	System.out.println("toString:" + apkfile.toString());
	MainActivity.context.startActivity(i);

    }

    private boolean hasSameSignature(File apkfile) {
	PackageManager pm = getPackageManager();
	PackageInfo archive = pm.getPackageArchiveInfo(
		apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
	// The archive must parse, carry signatures and have this app's package name before any
	// signatures are compared.
	if (archive == null || archive.signatures == null
		|| !getPackageName().equals(archive.packageName)) {
	    return false;
	}
	try {
	    PackageInfo installed = pm.getPackageInfo(getPackageName(),
		    PackageManager.GET_SIGNATURES);
	    Signature[] own = installed.signatures;
	    // Arrays.equals compares element by element in order, so the new APK must carry the same
	    // signatures as the installed app, in the same order.
	    return own != null && own.length > 0
		    && Arrays.equals(own, archive.signatures);
	} catch (PackageManager.NameNotFoundException e) {
	    e.printStackTrace();
	    return false;
	}
    }

    private String getText(String str) {
	if (!str.equals("")) {
	    // All whitespace goes first, so " 3--105 " becomes "3--105"; a leading U+FEFF byte-order
	    // mark is not whitespace to this regex and is removed next.
	    str = str.replaceAll("\\s*", "");
	    String str1 = str.substring(0, 1);
	    char[] ch = str1.toCharArray();
	    if (ch[0] == '\ufeff')// 如果是顶头0xfeff，则去掉0xfeff
		str = str.substring(1);
	}

	return str;
    }

    @Override
    public void onDestroy() {
	// Stops further polls; a check already running still finishes.
	check_version.cancel();
	super.onDestroy();
    }

}
