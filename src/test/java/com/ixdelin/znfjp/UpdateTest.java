package com.ixdelin.znfjp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** The welcome text and the app update. */
public class UpdateTest extends HotelBoard {

	private static boolean waitForDialog(double seconds, final String title, final String message) throws Exception {
		return waitFor(seconds, new Until() {
			boolean done() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()))
						&& (message == null || message.equals(String.valueOf(shadowOf(dialog).getMessage())));
			}
		});
	}

	private static List<AlertDialog> shown(String title) {
		List<AlertDialog> dialogs = new ArrayList<AlertDialog>();
		for (Dialog dialog : new LinkedHashSet<Dialog>(ShadowDialog.getShownDialogs()))
			if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
				dialogs.add((AlertDialog) dialog);
		return dialogs;
	}

	@Test
	public void welcomeTextShowsAndIsReplacedInTheSameDialog() throws Exception {
		reply("getver", "1--100--1--1--1--1");
		reply("getosd", "欢迎入住\n祝您愉快");
		open(PORTRAIT);
		start(CheckDataUpdate.class);
		assertTrue(waitForDialog(10, "欢迎入住", "祝您愉快"));
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();

		reply("getosd", "新年快乐\n万事如意");
		reply("getver", "1--100--1--1--2--1");
		assertTrue(waitForDialog(25, "新年快乐", "万事如意"));
		assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void otherApkVersionPromptsOnceDownloadsAndInstallsNoForeignArchive() throws Exception {
		reply("getver", "1--101--1--1--1--1");
		byte[] apk = "not an archive of this package".getBytes("UTF-8");
		file("znfjp.apk", apk);
		MainActivity main = open(PORTRAIT);
		start(CheckDataUpdate.class);
		assertTrue(waitForDialog(10, "软件更新", "有新版本:1.01,更新?当前版本 :1.0"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final File saved = new File(main.getFilesDir(), "znfjp.apk");
		assertTrue(waitFor(5, new Until() {
			boolean done() {
				List<AlertDialog> download = shown("下载中");
				return saved.exists() && download.size() == 1 && !download.get(0).isShowing();
			}
		}));
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		assertTrue(((ProgressBar) shown("下载中").get(0).findViewById(R.id.progress)).getProgress() > 0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		runFor(11);// the next poll prompts no more
		assertEquals(1, shown("软件更新").size());
	}
}
