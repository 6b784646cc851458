package com.ixdelin.znfjp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Photo, music and video sync, and the failures they rest on. */
public class SyncTest extends HotelBoard {

	private boolean waitForVersion(final String key) throws Exception {
		return waitFor(30, new Until() {
			boolean done() {
				return version(key) != null;
			}
		});
	}

	private static boolean waitForFile(final File file) throws Exception {
		return waitFor(30, new Until() {
			boolean done() {
				return file.exists();
			}
		});
	}

	private static void assertFile(byte[] expected, File file) throws Exception {
		assertArrayEquals(file.getName(), expected, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void newPhotoVersionDownloadsTheListAndReloadsTheBackground() throws Exception {
		reply("getver", "1--100--3--1--1--1");
		reply("getroompic", "s1.png#h1.png#r1.png");
		byte[] s1 = png(18, 32), h1 = png(32, 18), r1 = png(40, 30);
		file("s1.png", s1);
		file("h1.png", h1);
		file("r1.png", r1);
		open(PORTRAIT);
		start(CheckDataUpdate.class);
		start(CheckPhotoVersion.class);
		assertTrue(waitForVersion("photo"));
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		assertFile(s1, new File(files, "hotel_shu.jpg"));
		assertFile(h1, new File(files, "hotel_heng.jpg"));
		assertFile(r1, new File(files, "r1.png"));
		assertEquals("3", version("photo"));
		assertTrue(waitFor(2, new Until() {
			boolean done() {
				return Start.describe(MainActivity.hotel_main.getBackground()).equals("hotel_shu.jpg");
			}
		}));
	}

	@Test
	public void aPhotoThatFailsKeepsTheVersionUnstored() throws Exception {
		reply("getver", "1--100--3--1--1--1");
		reply("getroompic", "r1.png#r9.png");
		file("r1.png", png(40, 30));
		open(PORTRAIT);
		start(CheckDataUpdate.class);
		start(CheckPhotoVersion.class);
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		assertTrue(waitForFile(new File(files, "r1.png")));
		runFor(1);
		assertFalse(new File(files, "r9.png").exists());
		assertNull(version("photo"));
	}

	@Test
	public void newMusicVersionDownloadsTheListIntoTheMusicFolder() throws Exception {
		reply("getver", "1--100--1--1--1--5");
		reply("getbackgroundmusic", "m1.mp3#m2.mp3");
		file("m1.mp3", new byte[] { 1, 2, 3 });
		file("m2.mp3", new byte[] { 4, 5 });
		open(PORTRAIT);
		start(CheckDataUpdate.class);
		start(CheckMusicVersion.class);
		assertTrue(waitForVersion("mp3"));
		File music = RuntimeEnvironment.getApplication().getDir("music", 0);
		assertFile(new byte[] { 1, 2, 3 }, new File(music, "m1.mp3"));
		assertFile(new byte[] { 4, 5 }, new File(music, "m2.mp3"));
		assertEquals("5", version("mp3"));
	}

	@Test
	public void aNameThatLeavesTheMusicFolderIsNotWrittenAndKeepsTheVersionUnstored() throws Exception {
		reply("getver", "1--100--1--1--1--5");
		reply("getbackgroundmusic", "m1.mp3#../x");
		file("m1.mp3", new byte[] { 1 });
		write(new File(data, "dbase/1703/x"), new byte[] { 9 });
		open(PORTRAIT);
		start(CheckDataUpdate.class);
		start(CheckMusicVersion.class);
		File music = RuntimeEnvironment.getApplication().getDir("music", 0);
		assertTrue(waitForFile(new File(music, "m1.mp3")));
		runFor(1);
		assertFalse(new File(music.getParentFile(), "x").exists());
		assertNull(version("mp3"));
	}

	@Test
	public void theAppStartsTheVideoServiceWhichDownloadsTheList() throws Exception {
		reply("getver", "1--100--1--4--1--1");
		reply("getvideo", "v1.mp4");
		file("v1.mp4", new byte[] { 7, 8, 9 });
		open(PORTRAIT);
		startAsked();
		assertTrue(waitForVersion("mp4"));
		assertFile(new byte[] { 7, 8, 9 }, new File(RuntimeEnvironment.getApplication().getDir("video", 0), "v1.mp4"));
		assertEquals("4", version("mp4"));
	}

	@Test
	public void aFailedUpdateKeepsTheOldVersionAndFilesAndIsTriedAgain() throws Exception {
		reply("getver", "1--100--3--4--1--5");
		reply("getroompic", "r1.png");
		reply("getbackgroundmusic", "m1.mp3");
		reply("getvideo", "v1.mp4");
		file("r1.png", png(40, 30));
		file("m1.mp3", new byte[] { 1 });
		file("v1.mp4", new byte[] { 1 });
		open(PORTRAIT);
		start(CheckDataUpdate.class);
		CheckPhotoVersion photo = start(CheckPhotoVersion.class);
		CheckMusicVersion music = start(CheckMusicVersion.class);
		CheckVideoVersion video = start(CheckVideoVersion.class);
		assertTrue(waitForVersion("photo") && waitForVersion("mp3") && waitForVersion("mp4"));

		// a new version whose lists name a missing file, while the video list can't be had
		reply("getroompic", "r2.png#r9.png");
		reply("getbackgroundmusic", "m2.mp3#m9.mp3");
		new File(data, "getvideo").delete();
		file("r2.png", png(30, 40));
		file("m2.mp3", new byte[] { 2 });
		file("v2.mp4", new byte[] { 2 });
		reply("getver", "1--100--6--7--1--8");
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		File videos = RuntimeEnvironment.getApplication().getDir("video", 0);
		assertTrue(waitForFile(new File(files, "r2.png")));
		assertTrue(waitForFile(new File(RuntimeEnvironment.getApplication().getDir("music", 0), "m2.mp3")));
		runFor(11);
		assertTrue(new File(videos, "v1.mp4").exists());
		assertEquals("3 5 4", version("photo") + " " + version("mp3") + " " + version("mp4"));

		// two minutes on, each service looks again
		file("r9.png", png(20, 20));
		file("m9.mp3", new byte[] { 9 });
		reply("getvideo", "v2.mp4#v9.mp4");
		photo.new checkdownloadFail().run();
		music.new checkdownloadFail().run();
		video.new checkdownloadFail().run();
		assertTrue(waitForFile(new File(videos, "v2.mp4")));
		assertTrue(waitFor(10, new Until() {
			boolean done() {
				return "6".equals(version("photo")) && "8".equals(version("mp3"));
			}
		}));
		runFor(1);
		assertEquals("4", version("mp4"));
	}
}
