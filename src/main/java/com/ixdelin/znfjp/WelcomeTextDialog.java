package com.ixdelin.znfjp;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 欢迎语对话框（MainActivity.handler case 301）：第一行为标题，第二行为内容。
 */
public class WelcomeTextDialog extends AlertDialog {
	static WelcomeTextDialog instance;

	private WelcomeTextDialog(Context context) {
		super(context);
	}

	static void Refresh(String title, String body) {
		instance = new WelcomeTextDialog(MainActivity.context);
		instance.RefreshSelf(title, body);
	}

	// 更新已有对话框的文字并再次显示
	void RefreshSelf(String title, String body) {
		setTitle(title);
		setMessage(body);
		show();
	}
}
