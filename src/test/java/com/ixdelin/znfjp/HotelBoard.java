package com.ixdelin.znfjp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import hotelserver.HotelServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/** What the board's tests share: the hotel-server stand-in on a folder the test fills, the app, a clock. */
@RunWith(RobolectricTestRunner.class)
public abstract class HotelBoard {
	static final String PORTRAIT = "w540dp-h960dp-port-xhdpi", LANDSCAPE = "w960dp-h540dp-land-xhdpi";
	static final String[] WEEK = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
	File data;
	private HotelServer hotel;
	private ActivityController<MainActivity> main;
	private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();

	abstract static class Until {
		abstract boolean done();
	}

	@Before
	public void serve() throws IOException {
		data = Files.createTempDirectory("hotel").toFile();
		hotel = HotelServer.start(data);
		// each test is a new start of the app's process
		WelcomeTextDialog.instance = null;
		MainActivity.music_num = 0;
	}

	@After
	public void close() {
		if (main != null)
			main.pause().stop().destroy();
		for (ServiceController<? extends Service> service : services)
			service.destroy();
		hotel.stop();
	}

	/** A reply of the server: the file name of its folder, or dbase/1703/170327001/name with file(). */
	void reply(String name, String text) throws IOException {
		write(new File(data, name), text.getBytes("UTF-8"));
	}

	void file(String name, byte[] bytes) throws IOException {
		write(new File(data, "dbase/1703/170327001/" + name), bytes);
	}

	static void write(File file, byte[] bytes) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	MainActivity open(String qualifiers) {
		if (main != null)
			main.pause().stop().destroy();
		RuntimeEnvironment.setQualifiers(qualifiers);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		return main.get();
	}

	/** Starts a service the activity asked for, as the system would. */
	<T extends Service> T start(Class<T> type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		services.add(service);
		return service.get();
	}

	/** Starts each service the app asked for, as the start does. */
	void startAsked() throws ClassNotFoundException {
		Start.startAsked(services);
	}

	String version(String key) {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Version", 0).getString(key, null);
	}

	/** Runs the main looper until done() or the seconds have passed; says whether done() came. */
	static boolean waitFor(double seconds, Until until) throws InterruptedException {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (until.done())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
	}

	static void runFor(double seconds) throws InterruptedException {
		waitFor(seconds, new Until() {
			boolean done() {
				return false;
			}
		});
	}

	/** The weekday name of now plus days, in UTC+8. */
	static String weekday(int days) {
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		now.add(Calendar.DAY_OF_MONTH, days);
		return WEEK[now.get(Calendar.DAY_OF_WEEK) - 1];
	}
}
