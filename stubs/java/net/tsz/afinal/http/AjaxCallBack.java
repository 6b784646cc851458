/*
 * Stand-in, not the afinal library (which no registry serves): the callback that FinalHttp.download
 * calls on the main thread. Only the members the app calls; they do nothing of their own.
 */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	public void onStart() {
	}

	/** count is the whole length (-1 when the server does not say it), current the bytes so far. */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
