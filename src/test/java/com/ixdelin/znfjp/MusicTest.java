package com.ixdelin.znfjp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** The music folder plays in a loop. */
public class MusicTest extends HotelBoard {

	private static boolean waitForTrack(File expected) throws Exception {
		final DataSource source = DataSource.toDataSource(expected.getPath());
		return waitFor(3, new Until() {
			boolean done() {
				return MainActivity.Mp3Player.isPlaying()
						&& source.equals(shadowOf(MainActivity.Mp3Player).getDataSource());
			}
		});
	}

	@Test
	public void musicFolderPlaysInNameOrderAndStartsOver() throws Exception {
		// a device knows each track's length: one second here
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		open(PORTRAIT);
		runFor(1);
		assertFalse(MainActivity.Mp3Player.isPlaying());

		File music = RuntimeEnvironment.getApplication().getDir("music", 0);
		File a = new File(music, "a.mp3"), b = new File(music, "b.mp3");
		write(b, new byte[] { 2 });
		write(a, new byte[] { 1 });
		open(PORTRAIT);
		for (File track : new File[] { a, b, a }) {
			assertTrue(track.getName(), waitForTrack(track));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		}
	}
}
