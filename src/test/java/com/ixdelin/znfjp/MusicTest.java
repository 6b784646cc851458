package com.ixdelin.znfjp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** The music folder plays in a loop; after a music update, its new tracks. */
public class MusicTest extends HotelBoard {
	private File music;

	private static boolean waitForTrack(File expected) throws Exception {
		final DataSource source = DataSource.toDataSource(expected.getPath());
		return waitFor(3, new Until() {
			boolean done() {
				return MainActivity.Mp3Player.isPlaying()
						&& source.equals(shadowOf(MainActivity.Mp3Player).getDataSource());
			}
		});
	}

	@Before
	public void tracksLastOneSecond() {
		music = RuntimeEnvironment.getApplication().getDir("music", 0);
		// as on a device, a track in the music folder has a length and a file that is gone can't be set
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				for (File track : music.listFiles())
					if (source.equals(DataSource.toDataSource(track.getPath())))
						return new ShadowMediaPlayer.MediaInfo(1000, 0);
				return null;
			}
		});
	}

	@Test
	public void musicFolderPlaysInNameOrderAndStartsOver() throws Exception {
		open(PORTRAIT);
		runFor(1);
		assertFalse(MainActivity.Mp3Player.isPlaying());

		File a = new File(music, "a.mp3"), b = new File(music, "b.mp3");
		write(b, new byte[] { 2 });
		write(a, new byte[] { 1 });
		open(PORTRAIT);
		for (File track : new File[] { a, b, a }) {
			assertTrue(track.getName(), waitForTrack(track));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		}
	}

	@Test
	public void tracksReplacedByAnUpdatePlayOnceDownloaded() throws Exception {
		File old = new File(music, "old.mp3");
		write(old, new byte[] { 1 });
		RuntimeEnvironment.getApplication().getSharedPreferences("Version", 0).edit().putString("mp3", "3").commit();
		reply("getver", "1--100--1--1--1--4");
		reply("getbackgroundmusic", "track-a.mp3#track-b.mp3");
		file("track-a.mp3", new byte[] { 2 });
		file("track-b.mp3", new byte[] { 3 });
		open(PORTRAIT);
		start(CheckDataUpdate.class);
		start(CheckMusicVersion.class);
		assertTrue(waitForTrack(old));
		assertTrue(waitFor(20, new Until() {
			boolean done() {
				return "4".equals(version("mp3"));
			}
		}));
		assertFalse(old.exists());
		assertTrue(waitForTrack(new File(music, "track-a.mp3")));
	}
}
