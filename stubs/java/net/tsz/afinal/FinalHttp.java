/*
 * Stand-in, not the afinal library (which no registry serves): a small working replacement with only
 * the member the app calls. download fetches a URL over HTTP into a file on a background thread and
 * reports on the main thread.
 */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FinalHttp {
	private final Handler main = new Handler(Looper.getMainLooper());

	/**
	 * Calls back onStart, onLoading(count, current) as bytes arrive, then onSuccess(new File(target)),
	 * or onFailure with the HTTP status (0 when there is none) as errorNo.
	 */
	public void download(final String url, final String target, final AjaxCallBack<File> callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				main.post(new Runnable() {
					public void run() {
						callBack.onStart();
					}
				});
				int status = 0;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					status = conn.getResponseCode();
					if (status != HttpURLConnection.HTTP_OK)
						throw new java.io.IOException("HTTP " + status + " for " + url);
					final long count = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(target);
					try {
						byte[] buf = new byte[8192];
						long current = 0;
						int n;
						while ((n = in.read(buf)) > 0) {
							out.write(buf, 0, n);
							current += n;
							final long done = current;
							main.post(new Runnable() {
								public void run() {
									callBack.onLoading(count, done);
								}
							});
						}
					} finally {
						out.close();
						in.close();
					}
					main.post(new Runnable() {
						public void run() {
							callBack.onSuccess(new File(target));
						}
					});
				} catch (final Exception e) {
					final int errorNo = status;
					main.post(new Runnable() {
						public void run() {
							callBack.onFailure(e, errorNo, e.toString());
						}
					});
				}
			}
		}).start();
	}
}
