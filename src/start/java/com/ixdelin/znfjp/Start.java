package com.ixdelin.znfjp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hotelserver.HotelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeMap;

/**
 * The start, not a test: runs the app on Robolectric as a device would, against the hotel-server
 * stand-in (stubs/server), then prints what the screen shows and what the services left.
 * mvn -B -ntp test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * [-Dstart.data=DIR] (default stubs/server/data) [-Dstart.seconds=N] (default 25)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h960dp-port-xhdpi") // a 1080 x 1920 portrait board
public class Start {

	@Test
	public void run() throws Exception {
		HotelServer hotel = HotelServer.start(new File(System.getProperty("start.data", "stubs/server/data")));
		// A device knows how long a track is; under Robolectric the start says it for every source.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(180000, 0);
			}
		});
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, MainActivity.class);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
		List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
		startAsked(services);
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 25);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		System.out.println("week:  " + MainActivity.week.getText());
		System.out.println("tips:  " + MainActivity.tips.getText());
		System.out.println("days:  " + MainActivity.wea1.getText() + " " + MainActivity.tem1.getText() + " | "
				+ MainActivity.wea2.getText() + " " + MainActivity.tem2.getText() + " | "
				+ MainActivity.wea3.getText() + " " + MainActivity.tem3.getText());
		System.out.println("prices (" + (MainActivity.show_list.isShown() ? "shown" : "hidden") + "):");
		for (int i = 0; i < MainActivity.show_list.getChildCount(); i++)
			System.out.println("  " + rowText(MainActivity.show_list.getChildAt(i)));
		System.out.println("room photo: " + describe(MainActivity.hotel_image.getDrawable()));
		System.out.println("background: " + describe(MainActivity.hotel_main.getBackground()));
		System.out.println("music: " + (MainActivity.Mp3Player.isPlaying()
				? new File(MainActivity.mp3_List.get(MainActivity.music_num)).getName() : "none"));
		for (Dialog dialog : new LinkedHashSet<Dialog>(ShadowDialog.getShownDialogs()))
			if (dialog.isShowing() && dialog instanceof android.app.AlertDialog) {
				ShadowAlertDialog alert = shadowOf((android.app.AlertDialog) dialog);
				System.out.println("dialog: " + alert.getTitle() + " / " + alert.getMessage());
			}
		System.out.println("files:");
		list(app.getFilesDir().getParentFile(), "  ");
		System.out.println("Version: " + new TreeMap<String, Object>(app.getSharedPreferences("Version", 0).getAll()));

		main.pause().stop().destroy();
		for (ServiceController<? extends Service> service : services)
			service.destroy();
		hotel.stop();
	}

	/** Starts each service the app asked for, with its own intent, as the system would. */
	@SuppressWarnings("unchecked")
	static void startAsked(List<ServiceController<? extends Service>> services) throws ClassNotFoundException {
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
			services.add(Robolectric.buildService(type, started).create().startCommand(0, services.size() + 1));
		}
	}

	static String rowText(View row) {
		if (!(row instanceof ViewGroup))
			return String.valueOf(((TextView) row).getText());
		StringBuilder text = new StringBuilder();
		ViewGroup group = (ViewGroup) row;
		for (int i = 0; i < group.getChildCount(); i++)
			text.append(i == 0 ? "" : " | ").append(rowText(group.getChildAt(i)));
		return text.toString();
	}

	/**
	 * Names the file of the app's files folder, or the built-in drawable, whose picture has the size
	 * of the one shown (Robolectric's default graphics keep a decoded stream's size, not its pixels).
	 */
	static String describe(Drawable drawable) {
		if (!(drawable instanceof BitmapDrawable))
			return String.valueOf(drawable);
		Bitmap shown = ((BitmapDrawable) drawable).getBitmap();
		Resources res = RuntimeEnvironment.getApplication().getResources();
		File[] files = RuntimeEnvironment.getApplication().getFilesDir().listFiles();
		for (File file : files == null ? new File[0] : files) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null && sameSize(bitmap, shown))
				return file.getName();
		}
		for (int id : new int[] { R.drawable.hotel_shu, R.drawable.hotel_heng })
			if (sameSize(((BitmapDrawable) res.getDrawable(id)).getBitmap(), shown))
				return "drawable/" + res.getResourceEntryName(id);
		return shown.getWidth() + "x" + shown.getHeight() + " image";
	}

	private static boolean sameSize(Bitmap a, Bitmap b) {
		return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight();
	}

	private static void list(File dir, String indent) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		java.util.Arrays.sort(files);
		for (File file : files) {
			System.out.println(indent + file.getName() + (file.isDirectory() ? "/" : " (" + file.length() + " bytes)"));
			list(file, indent + "  ");
		}
	}
}
