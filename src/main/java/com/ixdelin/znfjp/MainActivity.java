/*
 * Shows a room-type price table, rotating photos, background music, a weekday clock and a
 * three-day weather forecast, all fed by HTTP downloads and local files. Background threads and
 * java.util.Timer tasks fetch or scan data into static fields, then post numbered messages to the
 * static handler, which updates the views on the handler's thread. The price table needs a set
 * order: getRoom_Type and getPrice_Type each raise a flag, getDataThread polls once a second until
 * both are 1, and getData_Price then fills myData before message 291 builds DATA for FragmentMain.
 * init must run before any task is scheduled, because it binds the views and creates the timers,
 * lists and player the tasks use.
 */
package com.ixdelin.znfjp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Views, lists and tables are static so that the static handler and the static task classes can
 * reach them without an activity reference.
 */
public class MainActivity extends Activity {
	/**
	 * Appended to MEMBER_TYPE, ROOM_TYPE and PRICE to form each request URL, and shown as a
	 * literal in the key-sequence dialog.
	 */
	private static final String HOTEL_ID = "170327001";
	private static final String MEMBER_TYPE = "http://www.hotel-board.example/main/stb/?cmd=getmembertype&hotel_id=";
	private static final String ROOM_TYPE = "http://www.hotel-board.example/main/stb/?cmd=getroomtype&hotel_id=";
	private static final String PRICE = "http://www.hotel-board.example/main/stb/?cmd=getprice&hotel_id=";
	/**
	 * Followed by the URL-encoded Chinese city name in getWeather.
	 */
	private static final String Weather_Url = "http://www.hotel-board.example/main/stb/?cmd=getweather&city=";
	private long local = 0;// 本地时间
	/**
	 * getTime and getWeather skip the weekday work while the clock reads at or below this value,
	 * so an unset device clock shows no weekday.
	 */
	private long ABS_TIME = 1490920913000L;// 本地时间的有效下限（毫秒）
	/**
	 * In seconds, because getWeek is passed seconds-of-week and not milliseconds.
	 */
	private final long TIME = 60 * 60 * 24;// 一天的秒数
	private static final String AREA_Ch = "成都";// 城市名
	private static final String AREA_En = "chengdu";// 对应的英文名称
	// 通用变量
	public static Context context;
	static boolean isScreenOriatation;
	/**
	 * Screen height divided by 720, set in setTextSize; a 1440-pixel height gives 2.0, which
	 * scales portrait text and padding.
	 */
	public static float shu_size;
	/**
	 * Screen width divided by 1280, the landscape counterpart of shu_size.
	 */
	public static float heng_size;
	/**
	 * Member-type code to name, in TreeMap key order, which sets the price column order in row 0
	 * of myData.
	 */
	public static Map<String, String> price_Sort;
	private List<String> data;
	private static LinearLayout linear1, linear2, linear3, week_linear;
	private static String today="";
	private static Date date;
	/**
	 * Rebuilt from myData by case 291, one inner list per room type, then handed to FragmentMain's
	 * list.
	 */
	private static List<List<String>> DATA=new ArrayList<List<String>>();
	/**
	 * Row 0 is the header. Column 0 holds room names and the other cells hold prices as strings,
	 * with "0" meaning no price.
	 */
	static String[][] myData = new String[10][10];
	static ImageView hotel_image;
	static TextView tips, month, week, time, area, wea1, tem1, wea2, tem2, wea3, tem3;
	static ListView show_list;
	static LinearLayout hotel_main;
	static Toast in_toast;
	private Intent CheckDataUpdate, CheckPhotoVersion, CheckMusicVersion, CheckVideoVersion;

	private static Timer timer;
	private static Timer show_image;
	private static Timer time_timer;
	private Timer Weather_Timer;
	static List<String> image_List;
	static List<String> mp3_List;
	static Map<String, List<String>> WEATHER;
	private static String path = "";

	/**
	 * Last page handled by case 305, or -1 after it jumped back to the top, so repeated zero pages
	 * do not reselect row 0.
	 */
	static int flag = 0;
	/**
	 * Page count used by case 305 to clamp scrolling at the last position.
	 */
	static int Sum_Page = 0;
	 static int num=0;
	static int music_num = 0;
	/**
	 * Set to 1 once room types parse. getDataThread waits for this and Download_PriceType, and
	 * getData_Price resets both to 0.
	 */
	private static int Download_RoomType = 0;
	private static int Download_PriceType = 0;
	private int value;
	static Timer Show_Timer;
	static MediaPlayer Mp3Player;
	/**
	 * Lets only the first music scan start playback.
	 */
	private boolean isSetPlay = true;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		// 调用父类的核心方法
		super.onCreate(savedInstanceState);

		// 获取当前屏幕方向
		isScreenOriatation = isScreenOriatationPortrait(this);
		// Orientation is read once here. isScreenOriatation also picks the sizes in setTextSize
		// and the background in InitLogo.
		if (isScreenOriatation) {// 获取当前的屏幕的方向  竖屏  1   横屏 2
			setContentView(R.layout.activity_vertical);

			
		} else {
			
			setContentView(R.layout.activity_horizontal);
		}
		// Bugly错误日志跟踪
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
		// Must be set before the handler runs, since cases 296 and 306 cast it to MainActivity.
		context = this;
		// init comes first: setTextSize needs the bound views, and the schedule calls below need
		// the timers it creates.
		init();
		initData();
		setTextSize();
		// Both downloads run in parallel; getDataThread below waits for both flags before fetching
		// prices.
		new Thread(new getRoom_Type()).start();
		new Thread(new getPrice_Type()).start();
		// Photo and music folders are rescanned every 10 s, starting at once.
		timer.schedule(new getPhotoPath_List(), 0, 10000);// （Timer任务，delay时间，间隔）
		timer.schedule(new getMusicPath_List(), 0, 10000);
		timer.schedule(new getDataThread(), 500, 1000);
		// Weekday refresh every 100 ms through message 295.
		time_timer.schedule(new getTime(), 0, 100);
		
		// A single run; each getWeather run schedules the next one itself.
		Weather_Timer.schedule(new getWeather(), 100);
		// 启动后台检测更新服务
		startService(CheckDataUpdate);
		startService(CheckPhotoVersion);
		startService(CheckMusicVersion);
		startService(CheckVideoVersion);

	}

	/**
	 * Run counter for getWeather, compared with weatherInterval to decide when to download again.
	 */
	private int COUNT = 0;

	/**
	 * 控件初始化函数
	 */
	private void init() {
		hotel_image = (ImageView) findViewById(R.id.hotel_image);// id寻找控件
		show_list = (ListView) findViewById(R.id.show_list);
		hotel_main = (LinearLayout) findViewById(R.id.bg_image);
		linear1 = (LinearLayout) findViewById(R.id.linear1);
		linear2 = (LinearLayout) findViewById(R.id.linear2);
		linear3 = (LinearLayout) findViewById(R.id.linear3);
		week_linear = (LinearLayout) findViewById(R.id.week_linear);
		tips = (TextView) findViewById(R.id.tips);
		month = (TextView) findViewById(R.id.mouth);
		week = (TextView) findViewById(R.id.week);
		time = (TextView) findViewById(R.id.time);
		area = (TextView) findViewById(R.id.area);
		wea1 = (TextView) findViewById(R.id.wea1);
		tem1 = (TextView) findViewById(R.id.tem1);
		wea2 = (TextView) findViewById(R.id.wea2);
		tem2 = (TextView) findViewById(R.id.tem2);
		wea3 = (TextView) findViewById(R.id.wea3);
		tem3 = (TextView) findViewById(R.id.tem3);
		// 图片存储路径获取
		path = this.getFilesDir().getAbsolutePath();// 程序安装目录下的/filedir
		image_List = new ArrayList<String>();// 存一堆图片的列表
		mp3_List = new ArrayList<String>();// 存一堆音乐的列表
		// 后台库标更新
		CheckDataUpdate = new Intent(this, CheckDataUpdate.class);// 数据库标更新
		CheckPhotoVersion = new Intent(this, CheckPhotoVersion.class);// 图片标更新
		CheckMusicVersion = new Intent(this, CheckMusicVersion.class);// 音乐标更新
		CheckVideoVersion = new Intent(this, CheckVideoVersion.class);// 视频标更新
		// One timer thread serves the photo, music and data tasks, so those tasks run one after
		// another and never overlap.
		timer = new Timer();// 图片、音乐与数据定时器
		time_timer = new Timer();// 星期显示定时器
		Weather_Timer = new Timer();
		Mp3Player = new MediaPlayer();
		WEATHER = new HashMap<String, List<String>>();
	}

	// 初始化数据，将数据都填补为0
	static void initData() {
		// Both loops use myData.length, which is correct only while the table is square.
		for(int i=0;i<myData.length;i++)
			for(int j=0;j<myData.length;j++)
				myData[i][j]="0";
	}

	/**
	 * Returns the whole response body, trimmed, or "" when the connection, status or read fails.
	 */
	public static String downloadText(String URL) {
		String text = "";
		int BUFFER_SIZE = 2000;
		InputStream in = null;
		try {
			in = openHttpConnection(URL);// 进入文本下载阶段
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			InputStreamReader isr = new InputStreamReader(in);// 接受从连接中传进来的文本。
			int charRead;
			char[] inputBuffer = new char[BUFFER_SIZE];// 建立一个2000大小的数组，接受一块数据。
			// If openHttpConnection returned null, the reader constructor throws
			// NullPointerException, which is swallowed. Every failure, a broken-off read too,
			// returns "", and callers treat "" as no data.
			while ((charRead = isr.read(inputBuffer)) > 0) {
				String readString = String.copyValueOf(inputBuffer, 0, charRead);// 把数组转换为字符串
				text += readString;// 累加读到的字符串
				// Each chunk is copied before the buffer is replaced, so the new array is not
				// needed for correctness.
				inputBuffer = new char[BUFFER_SIZE];// 每次读取后新建缓冲区
			}
		} catch (Exception e) {
			// a read that breaks off gives no data rather than part of it
			text = "";
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		return text.trim();

	}

	/**
	 * Returns the body stream only for HTTP 200. Another status or any failure during connect
	 * yields null, and only a malformed URL or a non-HTTP connection throws.
	 */
	public static InputStream openHttpConnection(String URL) throws IOException {
		InputStream in = null;
		int response = -1;

		URL url = new URL(URL);
		URLConnection conn = url.openConnection();// 打开连接

		if (!(conn instanceof HttpURLConnection))
			throw new IOException("It is not an HTTP connection");// 只接受HTTP连接

		try {
			HttpURLConnection hConn = (HttpURLConnection) conn;// 归类为http连接
			hConn.setAllowUserInteraction(false);// 不允许用户交互
			hConn.setInstanceFollowRedirects(true);
			hConn.setRequestMethod("GET");
			// 设定连接超时秒数
			hConn.setConnectTimeout(3000);
			// 设定读取超时秒数为3秒
			hConn.setReadTimeout(3000);
			// 连接
			hConn.connect();
			
			response = hConn.getResponseCode();// 通过response返回结果码

			if (response == HttpURLConnection.HTTP_OK) {// 若结果等于200，连接成功。
				in = hConn.getInputStream();// 返回一个流。
			}
		} catch (Exception ex) {
			System.out.println("Error connecting");
		}
		return in;
	}

	/**
	 * 根据一周内的秒数得出星期（从星期四零点起算）。The clock and the weather timers both call it, and it
	 * goes through the static today, hence synchronized.
	 */
	private synchronized String getWeek(long time) {
			// Example: 90000 s falls in TIME..2*TIME, giving 星期五. Values outside 0..7*TIME match
			// no branch and return the last stored day.
			if(time>=0&&time<TIME)
				today="星期四";
			if(time>=TIME&&time<TIME*2)
				today="星期五";
			if(time>=TIME*2&&time<TIME*3)
				today="星期六";
			if(time>=TIME*3&&time<TIME*4)
				today="星期日";
			if(time>=TIME*4&&time<TIME*5)
				today="星期一";
			if(time>=TIME*5&&time<TIME*6)
				today="星期二";
			if(time>=TIME*6&&time<TIME*7)
				today="星期三";
		return today;
	}

	/**
	 * Removes every whitespace character, not just the ends, then drops one leading byte-order
	 * mark; " 3--x \n" becomes "3--x".
	 */
	private static String getText(String data) {
		if (!data.equals("")) {// 数据为有效数据
			String dealData2 = data.replaceAll("\\s*", "");// 去除空白字符
			char[] head = dealData2.substring(0, 1).toCharArray();// 转换为字符，然后进行判断，如果头为BOM字符，去掉一个字符。
			if (head[0] == 0xfeff)
				dealData2 = dealData2.substring(1);
			data = dealData2;// 有效数据
		} else
			data = "";// 数据为无效数据，进行处理
		return data;
	}

	/**
	 * Maps a Chinese weather description to an icon code string. Anything not listed gives "".
	 */
	static String getIcon(String msg) {
		String icon = "";
		if (msg.equals("晴"))
			icon = "0";
		else if (msg.equals("多云"))
			icon = "1";
		else if (msg.equals("阴"))
			icon = "2";
		else if (msg.equals("阵雨"))
			icon = "3";
		else if (msg.equals("雷阵雨"))
			icon = "4";
		else if (msg.equals("雷阵雨伴有冰雹"))
			icon = "5";
		else if (msg.equals("雨夹雪"))
			icon = "6";
		else if (msg.equals("小雨"))
			icon = "7";
		else if (msg.equals("中雨"))
			icon = "8";
		else if (msg.equals("大雨"))
			icon = "9";
		else if (msg.equals("暴雨"))
			icon = "10";
		else if (msg.equals("大暴雨"))
			icon = "11";
		else if (msg.equals("特大暴雨"))
			icon = "12";
		else if (msg.equals("阵雪"))
			icon = "13";
		else if (msg.equals("小雪"))
			icon = "14";
		else if (msg.equals("中雪"))
			icon = "15";
		else if (msg.equals("大雪"))
			icon = "16";
		else if (msg.equals("暴雪"))
			icon = "17";
		else if (msg.equals("雾"))
			icon = "18";
		else if (msg.equals("冻雨"))
			icon = "19";
		else if (msg.equals("沙城暴"))
			icon = "20";
		else if (msg.equals("小雨-中雨"))
			icon = "21";
		else if (msg.equals("中雨-大雨"))
			icon = "22";
		else if (msg.equals("大雨-暴雨"))
			icon = "23";
		else if (msg.equals("暴雨-大暴雨"))
			icon = "24";
		else if (msg.equals("大暴雨-特大暴雨"))
			icon = "25";
		else if (msg.equals("小雪-中雪"))
			icon = "26";
		else if (msg.equals("中雪-大雪"))
			icon = "27";
		else if (msg.equals("大雪-暴雪"))
			icon = "28";
		else if (msg.equals("浮尘"))
			icon = "29";
		else if (msg.equals("扬沙"))
			icon = "30";
		else if (msg.equals("强沙尘暴"))
			icon = "31";
		else if (msg.equals("霾"))
			icon = "53";
		return icon;
	}

	@SuppressLint("NewApi")
	private int[] getScreenSizeOfDevice2() {
		Point point = new Point();
		getWindowManager().getDefaultDisplay().getRealSize(point);
		return new int[] { point.x, point.y };
	}

	static class getPhotoPath_List extends TimerTask {
		@Override
		public void run() {	
			File fHotelIntroDir = new File(path);
			File[] files = fHotelIntroDir.listFiles();// 获取目录下文件列表
			// 需要对文件进行排序
			List<File> list = Arrays.asList(files);
			Collections.sort(list, new Comparator<File>() {
				public int compare(File o1, File o2) {
					if (o1.isDirectory() && o2.isFile())
						return -1;
					if (o1.isFile() && o2.isDirectory())
						return 1;
					return o1.getName().compareTo(o2.getName());
				}
			});
			// An empty directory keeps the previous list rather than clearing it.
			if (files.length > 0)
				image_List.clear();// 清空列表，重新填入新数据。
			for (File file1 : files) {
				// Only entries whose names start with "r" count as photos.
				if (file1.toString().length() > 4 && (file1.getName().substring(0, 1).equals("r"))) {
					System.out.println(fHotelIntroDir + "/" + file1.getName()+"  图片文件名");
					image_List.add(fHotelIntroDir + "/" + file1.getName());// 加入图片路径
				}
			}
			// The slideshow timer starts once, on the first scan that finds a photo. Later scans
			// refill image_List in place, and the timer keeps reading it.
			if(show_image==null)
			{
				
				if (image_List.size() != 0) {
			show_image = new Timer();
			show_image.schedule(new TimerTask() {
				int index = 0;
				@Override
				public void run() {
					
					// A refresh may leave no r* photo for a while; the show waits for one.
					if (image_List.size() == 0)
						return;
					Message msg = new Message();
					msg.what = 290;
					// Wraps to the current size, since a rescan can shrink the list; with three
					// photos the index runs 0, 1, 2, 0.
					index %= image_List.size();
					msg.arg1 = index;
					handler.sendMessage(msg);
					index++;
				}
			}, 0, 5000);}
			}
		}

	}

	class getMusicPath_List extends TimerTask {
		@Override
		public void run() {
			// Private app directory "music"; every file there is queued, with no name filter.
			File musicDir = MainActivity.this.getDir("music", MODE_PRIVATE);
			File[] files = musicDir.listFiles();// 获取目录下文件列表
			// 需要对文件进行排序
			List<File> list = Arrays.asList(files);
			Collections.sort(list, new Comparator<File>() {
				public int compare(File o1, File o2) {
					if (o1.isDirectory() && o2.isFile())
						return -1;
					if (o1.isFile() && o2.isDirectory())
						return 1;
					return o1.getName().compareTo(o2.getName());
				}
			});
			// As with photos, an empty folder keeps the previous list.
			if (files.length > 0)
				mp3_List.clear();// 清空列表，重新填入新数据。
			for (File file1 : files) {
				mp3_List.add(musicDir + "/" + file1.getName());// 加入音乐路径
			}
			// Only the first run asks for a play. MusicPlayer.Play keeps the mp3_List object itself,
			// which later runs, and case 306 before each play, refill in place.
			if (isSetPlay) {
				isSetPlay = false;
				handler.sendEmptyMessage(306);
			}
		}
	}

	public static boolean isScreenOriatationPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public String getHOTEL_ID() {
		return HOTEL_ID;
	}

	/**
	 * Progress through the up, down, left, right sequence: 1, 3, 5, then 7.
	 */
	private int keyStep = 1;
	/**
	 * Runs of getWeather between downloads: 25 while data is missing, 6000 once a reply with
	 * records arrives.
	 */
	private int weatherInterval = 25;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Up, down, left, right in this order opens the hotel ID dialog. keyStep never goes back to
		// 1, so after the sequence every right press shows it again. Out-of-order D-pad presses
		// are consumed without resetting.
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (keyStep == 1)
				keyStep = 3;// 上建交互
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (keyStep == 3)
				keyStep = 5;// 下建交互
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (keyStep == 5)
				keyStep = 7;// 左建交互
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {// 右交互
			if (keyStep == 7) {
				new AlertDialog.Builder(MainActivity.this).setTitle("酒店ID").setMessage("170327001").show();
			}
		} else {
			// 其他交互输入，调用默认处理函数
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	// 通过异步消息处理机制，让handler在主线程中处理消息，更新UI。

	public static Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 290:// 轮播房间图片
				// arg1 is the slideshow index into image_List.
				hotel_image.setImageDrawable(Drawable.createFromPath(image_List.get(msg.arg1)));
				break;
			case 291:
				// A new table replaces the rows of the last one.
				DATA.clear();
				// Copies rows 1..roomSort.size() and columns 0..price_Sort.size() of myData; two
				// rooms and three member types give 2 rows of 4 cells.
				for(int i=0;i<roomSort.size();i++)
					   DATA.add(i, new ArrayList<String>());
				for(int i=0;i<roomSort.size();i++)
					    for(int j=0;j<=price_Sort.size();j++)
				               DATA.get(i).add(j,myData[i+1][j]);
				if (FragmentMain.hotel_type_list != null) {
					FragmentMain.hotel_type_list.AddList(DATA);
					FragmentMain.hotel_type_list.ShowList();
				}
				// The table area is shown only when at least one room row exists.
				if (DATA.size() != 0)
					linear3.setVisibility(View.VISIBLE);
				hotel_image.requestFocus();
				// Passes both scale factors on in a further 298 message through the same handler.
				Message msg1 = Message.obtain();
				msg1.what = 298;
				Bundle bun = new Bundle();
				bun.putFloat("shu", shu_size);
				bun.putFloat("heng", heng_size);
				msg1.setData(bun);
				handler.sendMessage(msg1);
				break;
			case 292:// 价格数据有更新：与 onCreate 一样重新获取房型、会员类型与价格
				new Thread(new getRoom_Type()).start();
				new Thread(new getPrice_Type()).start();
				// A fresh poller is needed because the previous getDataThread cancelled itself
				// after firing.
				timer.schedule(new getDataThread(), 500, 1000);
				break;
			case 294:
				linear1.requestFocus();
				Bundle data = msg.getData();
				String tipsText = "";
				// 设置提示栏
				if (tips != null){
					String wea0 = data.getString("wea0");
					tipsText += wea0 + "  ";}
				if (time != null){
					String time0 = data.getString("time");
					// Pads the time field with trailing zeros to four characters, so "2.5" becomes
					// "2.50".
					while(time0.length()<4)
						time0+="0";
					tipsText += time0 + "  ";}
				if (area != null){
					String area = data.getString("area");
					tipsText += area;
				}
				if (tips != null){
					SetTips(tipsText);}
				// 设置星期
				if (week != null && week_linear.getVisibility() == View.VISIBLE) {
					String week0 = data.getString("week");
					// Weekday shown after the fixed prefix "RPC/", and only while its row is
					// visible.
					week.setText("RPC/" + week0);
				}
				// 设置日期
				if (month != null){
					String month0 = data.getString("month");
				month.setText(month0);}
				break;
			case 295:
				if (week != null && week_linear.getVisibility() == View.VISIBLE) {
					String week1 = (String) msg.obj;
					week.setText("RPC/" + week1);
				}
				break;
			case 296:// 设置时间；不带时间的 296 来自 CheckPhotoVersion：背景图已下载，重新载入
				if (msg.obj == null) {
					((MainActivity) context).InitLogo();
					break;
				}
				String times = (String) msg.obj;
				// A value of three characters or fewer gets a single "0" appended.
				if(times.length()<=3)
					times+="0";
				if (time != null)
					time.setText(times);
				break;
			case 297:
				if (tips != null){
				Bundle data1 = msg.getData();
				String r_tips="";
				// WEATHER is keyed by field 3 of each record, so a lookup succeeds only when that
				// field equals the weekday string getWeek produced.
				List<String> list1 = WEATHER.get(data1.getString("day1"));
				if (week != null && week_linear != null && list1 != null){
					r_tips=list1.get(0)+"  ";
					}
				if (time != null && list1 != null){
					String time1=list1.get(1);
					while(time1.length()<4)
						time1+="0";
					r_tips+=time1+"  ";
					}
				if (area != null && list1 != null){
					// Tips line holds fields 0, 1 (zero-padded like case 294), 2 and 3 of today's
					// record.
					r_tips+=list1.get(2)+" "+list1.get(3);
					}
				if (tips != null)
					SetTips(r_tips);
				// Fields 4 to 6 are needed, so short records leave the forecast column unchanged.
				// Field 5 is shown before field 4.
				if (list1 != null && list1.size() > 6) {
					wea1.setText(list1.get(6));
					tem1.setText(list1.get(5) + "°C~" + list1.get(4) + "°C");
				}

				List<String> list2 = WEATHER.get(data1.getString("day2"));
				if (list2 != null && list2.size() > 6) {
					wea2.setText(list2.get(6));
					tem2.setText(list2.get(5) + "°C~" + list2.get(4) + "°C");
				}

				List<String> list3 = WEATHER.get(data1.getString("day3"));
				if (list3 != null && list3.size() > 6) {
					wea3.setText(list3.get(6));
					tem3.setText(list3.get(5) + "°C~" + list3.get(4) + "°C");
				}
				}
				break;
			case 305:
				// Show_Data sends 305 with no arguments, so arg1 is 0 and the list jumps to the
				// top once.
				if (msg.arg1 == 0) {
					if (flag != -1) {
						show_list.setSelection(0);
						flag = -1;
					}
				} else {
					// A repeated page number nudges the list by one pixel. A page past the end
					// clamps: with Sum_Page 5, page 7 scrolls to position 4.
					if (flag == msg.arg1) {
						show_list.smoothScrollBy(1, 0);
					}
					flag = msg.arg1;
					
					if (msg.arg1 >= (Sum_Page - 1)) {
						show_list.smoothScrollToPosition(Sum_Page - 1);
					} else {
						show_list.smoothScrollToPosition(msg.arg1);
					}
				}
				break;
			case 306:
				// A music update replaces the folder's files, so the list is read again first.
				((MainActivity) context).new getMusicPath_List().run();
				MusicPlayer.Play(mp3_List);
				break;
			case 307: {
				break;
			}
			case 301:{
				String Mess = (String) msg.obj;
				String[] message = Mess.split("\n");
				if (WelcomeTextDialog.instance == null) {
					WelcomeTextDialog.Refresh(message[0], message[1]);
				} else {
					WelcomeTextDialog.instance.RefreshSelf(message[0], message[1]);
				}
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}

		// 设置提示栏文字，空文字时显示欢迎语
		private void SetTips(String mess) {
			if(mess.equals(""))
				mess="WELCOME     欢迎光临";
			// One line per started 27 characters: a 30-character message gets 2 lines.
			int count=mess.length()/27+1;
			tips.setLines(count);
			tips.setText(mess);
		}
	};

	/**
	 * 线程部分
	 */
	// 获取酒店房型列表
	static Map<String,String> roomSort;
	static class getRoom_Type implements Runnable {
		@Override
		public void run() {
			try {
				String URL = ROOM_TYPE + HOTEL_ID;
				String data = downloadText(URL);
				// An empty download changes nothing and leaves the flag at 0, so getDataThread
				// keeps waiting.
				if (!data.equals("")) {
					if (roomSort == null)
						roomSort = new TreeMap<String, String>();
					else
						roomSort.clear();
					String[] sData = data.split("#");// <room_type,room_name>
					for(int i = 0; i < sData.length; i++) {
						sData[i] = getText(sData[i]);
						// Each record reads "code--name".
						String msg_Data[] = sData[i].split("--");
						roomSort.put(msg_Data[0], msg_Data[1]);
					}
					// Set only after every record parsed. An exception leaves the flag at 0 with
					// roomSort partly filled.
					Download_RoomType = 1;
				}
			} catch (Exception e) {

			}
		}
	}

	// 房型与会员类型都下载完成后获取价格
	static class getDataThread extends TimerTask {
		@Override
		public void run() {
			// Polled each second; once both flags are 1 it starts one price fetch and cancels only
			// itself.
			if (Download_PriceType == 1 && Download_RoomType == 1) {// 房价
				new Thread(new getData_Price()).start();
				cancel();
			}
		}
	}

	static class getData_Price implements Runnable {
		@Override
		public void run() {
			try {
				String Data = downloadText(PRICE + HOTEL_ID);
				if (!Data.equals("")) {// 获取到有效数据
					Map<Double, Integer> priceShow = new TreeMap<Double, Integer>();// <房型+会员类型/10, 价格>
					// Each record reads "room--member--price".
					String sData[] = Data.split("#");
					for(int i = 0; i < sData.length; i++) {
						sData[i] = getText(sData[i]);
						String msg_Data[] = sData[i].split("--");
						// Records whose room or member code is unknown are skipped.
						if(roomSort.containsKey(msg_Data[0]) && price_Sort.containsKey(msg_Data[1]))
							for (int j = 0; j < msg_Data.length; j++) {
								// Room and member codes are merged into one key: room 3, member 2
								// gives 3.2.
								double PriceOffset = Double.parseDouble(msg_Data[1]) / 10;
								priceShow.put(Integer.parseInt(msg_Data[0]) + PriceOffset, Integer.parseInt(msg_Data[2]));
							}
					}
					Iterator<String> iter = roomSort.keySet().iterator();
					int j = 1;
					while (iter.hasNext()) {// 房型
						String room = iter.next();// 房型下标
						int roomIndex = Integer.parseInt(room);
						String msgIndex = roomSort.get(room);// 获取房型
						// Names go to row j in roomSort order, while prices below go to the row
						// given by the room code and the column given by the member code.
						myData[j][0] = msgIndex;

						Iterator<String> iter1 = price_Sort.keySet().iterator();
						while (iter1.hasNext()) {// 价格
							int Price = Integer.parseInt(iter1.next());// 更改价格下脚标
							double PriceOffset = ((double) Price) / 10;
							double type = Double.parseDouble(room) + PriceOffset;
							// Pairs with no price record get "0".
							if (priceShow.get(type) == null)
								myData[roomIndex][Price] = "0";
							else
								myData[roomIndex][Price] = "" + priceShow.get(type);// 更改数据，加入数据
						}
						j += 1;// j用来控制位置
					}
					// Reset so that a later 292 cycle waits for fresh room and member loads.
					Download_PriceType = 0;// 复位
					Download_RoomType = 0;// 复位
					handler.sendEmptyMessage(291);// 更新房型 
				}
			} catch (Exception e) {

			}
		}
	}

	// 获取酒店会员类型
	static class getPrice_Type implements Runnable {
		@Override
		public void run() {
			String URL = MEMBER_TYPE + HOTEL_ID;
			String data = downloadText(URL);
			if (!data.equals("")) {// 有效数据
				try {
					if (price_Sort == null)
						price_Sort = new TreeMap<String, String>();
					else
						price_Sort.clear();
					String[] sData = data.split("#");// 数据进行处理
					// Label for the corner cell of the header row.
					myData[0][0] = "房型";// 制作表头
					for(int i = 0; i < sData.length; i++) {// <money_type,money_name>
						sData[i] = getText(sData[i]);
						String msgData[] = sData[i].split("--");
						price_Sort.put(msgData[0], msgData[1]);
					}
					// Row 0 is the table header: column 0 holds the label, and columns 1..n hold
					// the member names in price_Sort's key order, the order of the adapters' price
					// columns. More than 9 types overflow the 10-column row.
					int column = 1;
					for (String name : price_Sort.values())
						myData[0][column++] = name;
				} catch (Exception e) {

				}
			}
			// Unlike the room types, this flag is set even when the download is empty or parsing
			// fails, so that the prices are fetched with the member types of an earlier load; with
			// none yet, getDataThread waits, and a later 292 fetches them again.
			if (price_Sort != null)
				Download_PriceType = 1;
		}
	}

	class getTime extends TimerTask {
		@Override
		public void run() {

			local = System.currentTimeMillis();

			if (local > ABS_TIME)
			{
				// 东八区，1970-01-01 为星期四
				long time = (local / 1000 + 8 * 60 * 60) % (TIME * 7);
				String day = getWeek(time);
				Message msg = Message.obtain();
				msg.what = 295;
				msg.obj = day;
				handler.sendMessage(msg);
			}
		}
	}

	class getWeather extends TimerTask {
		@Override
		public void run() {
			try {
				// Each run reschedules itself 100 ms later, so COUNT counts runs. A download
				// happens on the first run and again whenever COUNT reaches weatherInterval,
				// that many runs later: 25 is about 2.5 s plus run time; 6000 is about 600 s.
				if (COUNT == weatherInterval || COUNT == 0) {
					COUNT = 0;
					try {
						String URL = Weather_Url + URLEncoder.encode(AREA_Ch, "UTF-8");
						String result = downloadText(URL);
						// A "#" means the reply holds records, so the next download waits 6000
						// runs; otherwise it retries after 25.
						if(result.contains("#"))
							weatherInterval=6000;
						else weatherInterval=25;
						result = getText(result);
						String[] CITY = result.split("#");
						// Fewer than three records also sends 307.
						if(CITY.length < 3)
							handler.sendEmptyMessage(307);
						for (int i = 0; i < CITY.length; i++) {
							// Every field is kept: case 297 reads 0 to 3 for the tips line, 4 to 6 for the
							// forecast.
							List<String> msg_Data = new ArrayList<String>(Arrays.asList(CITY[i].split(",")));
							WEATHER.put(CITY[i].split(",")[3], msg_Data);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// 更新时间
					local = System.currentTimeMillis();
					if (local > ABS_TIME) {
						long time = (local / 1000 + 8 * 60 * 60) % (TIME * 7);// 东八区
						String day1 = getWeek(time);
						// The day is added before the modulo, so the day after 星期三 wraps to 星期四.
						long time_1 = (local / 1000 + 8 * 60 * 60 + TIME) % (TIME * 7);
						String day2 = getWeek(time_1);
						long time_2 = (local / 1000 + 8 * 60 * 60 + TIME * 2) % (TIME * 7);
						String day3 = getWeek(time_2);
						Message msg = Message.obtain();
						msg.what = 297;
						Bundle data1 = new Bundle();
						data1.putString("day1", day1);
						data1.putString("day2", day2);
						data1.putString("day3", day3);
						msg.setData(data1);
						handler.sendMessage(msg);
					}
				} else {
					
					// 更新时间
					local = System.currentTimeMillis();
					if (local > ABS_TIME) {
						long time = (local / 1000 + 8 * 60 * 60) % (TIME * 7);// 东八区
						String day1 = getWeek(time);
						long time_1 = (local / 1000 + 8 * 60 * 60 + TIME) % (TIME * 7);
						String day2 = getWeek(time_1);
						long time_2 = (local / 1000 + 8 * 60 * 60 + TIME * 2) % (TIME * 7);
						String day3 = getWeek(time_2);
						Message msg = Message.obtain();
						msg.what = 297;
						Bundle data1 = new Bundle();
						data1.putString("day1", day1);
						data1.putString("day2", day2);
						data1.putString("day3", day3);
						msg.setData(data1);
						handler.sendMessage(msg);
					}
				}
				COUNT++;
				
				// The next run is queued 100 ms after this one ends. An exception thrown before
				// this line, or a null timer after onDestroy, ends the chain.
				Weather_Timer.schedule(new MainActivity.getWeather(), 100);
			} catch (Exception e) {
			}
		}
	}

	@SuppressLint("NewApi")
	private void setTextSize() {
		// Baseline 720 by 1280: a 1440 by 2560 screen gives 2.0 for both factors.
		shu_size = (float) (getScreenSizeOfDevice2()[1] / 720.0);
		heng_size = (float) (getScreenSizeOfDevice2()[0] / 1280.0);
		System.out.println(getScreenSizeOfDevice2()[1]+"*"+getScreenSizeOfDevice2()[0]+shu_size+"   "+heng_size);
		if (isScreenOriatation) {
			// Portrait text sizes are pixel values scaled from the 720-high baseline.
			float price = shu_size * 12;
			month.setTextSize(TypedValue.COMPLEX_UNIT_PX, price);
			week.setTextSize(TypedValue.COMPLEX_UNIT_PX, price);
			time.setTextSize(TypedValue.COMPLEX_UNIT_PX, price);
			show_list.setDividerHeight((int) (4.5 * shu_size));
			area.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * shu_size);
			float price2 = shu_size * 10;
			wea1.setTextSize(TypedValue.COMPLEX_UNIT_PX, price2);
			wea2.setTextSize(TypedValue.COMPLEX_UNIT_PX, price2);
			wea3.setTextSize(TypedValue.COMPLEX_UNIT_PX, price2);
			tem1.setTextSize(TypedValue.COMPLEX_UNIT_PX, price2);
			tem2.setTextSize(TypedValue.COMPLEX_UNIT_PX, price2);
			tem3.setTextSize(TypedValue.COMPLEX_UNIT_PX, price2);
			tips.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * shu_size);
			
			linear1.setPadding(0, (int) (8 * shu_size), 0, 0);
			linear2.setPadding(0, (int) (8 * shu_size), 0, 0);
			linear3.setPadding(0, (int) (8 * shu_size), 0, 0);
		} else {
			month.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * heng_size);
			week.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * heng_size);
			time.setTextSize(TypedValue.COMPLEX_UNIT_PX, 64 * heng_size);
			show_list.setDividerHeight((int) (5 * heng_size));
			area.setTextSize(TypedValue.COMPLEX_UNIT_PX, 64 * heng_size);
			float price2 = heng_size * 21;
			wea1.setTextSize(TypedValue.COMPLEX_UNIT_PX, price2);
			wea2.setTextSize(TypedValue.COMPLEX_UNIT_PX, price2);
			wea3.setTextSize(TypedValue.COMPLEX_UNIT_PX, price2);
			tem1.setTextSize(TypedValue.COMPLEX_UNIT_PX, price2);
			tem2.setTextSize(TypedValue.COMPLEX_UNIT_PX, price2);
			tem3.setTextSize(TypedValue.COMPLEX_UNIT_PX, price2);
			tips.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * heng_size);
			
			week_linear.setPaddingRelative(0, (int) (25 * heng_size), 0, 0);
			area.setPaddingRelative(0, 0, 0, (int) (23 * heng_size));
			time.setPaddingRelative(0, (int) (25 * heng_size), 0, 0);
		}
	}

	@Override
	protected void onResume() {
		// Reloads the background on every resume, so a newly downloaded image appears.
		InitLogo();
		super.onResume();
	}

	@Override
	protected void onStop() {
		System.out.println("onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// Each timer is cancelled and nulled so no scheduled task outlives the activity.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (show_image != null) {
			show_image.cancel();
			show_image = null;
		}
		if (time_timer != null) {
			time_timer.cancel();
			time_timer = null;
		}
		if (Weather_Timer != null) {
			Weather_Timer.cancel();
			Weather_Timer = null;
		}
		if (Show_Timer != null) {
			Show_Timer.cancel();
			Show_Timer = null;
		}
		try {

			Mp3Player.stop();
			Mp3Player.release();
		} catch (Exception e) {

		}
		stopService(CheckDataUpdate);
		stopService(CheckPhotoVersion);
		stopService(CheckMusicVersion);
		stopService(CheckVideoVersion);
		super.onDestroy();
	}

	// 载入背景图，本地没有时使用内置图片
	public void InitLogo() {
		Drawable dr_main;
		File file = context.getFilesDir();
		String path = file.getAbsolutePath();
		if (isScreenOriatation) {
			dr_main=Drawable.createFromPath(path + "/" + "hotel_shu.jpg");
		}else {
			dr_main = Drawable.createFromPath(path + "/" + "hotel_heng.jpg");
		}
		if(dr_main==null)
		{
			if(isScreenOriatation)
			dr_main= getResources().getDrawable(R.drawable.hotel_shu);
			else dr_main=getResources().getDrawable(R.drawable.hotel_heng);
		}
		hotel_main.setBackgroundDrawable(dr_main);
	}

	/**
	 * Posts 305 with arg1 0, which returns the list to its first row.
	 */
	static class Show_Data extends TimerTask {
		@Override
		public void run() {
			handler.sendEmptyMessage(305);
		}
	}
	

}
