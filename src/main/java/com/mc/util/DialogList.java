package com.mc.util;

import android.app.Dialog;

import java.util.LinkedList;
import java.util.List;

public class DialogList {

	public static DialogList instance;
	private List<Dialog> dialogList = new LinkedList<Dialog>();

	public static DialogList getInstance() {
		if (instance == null) {
			instance = new DialogList();
		}
		return instance;
	}

	public void addDialog(Dialog dialog) {
		dialogList.add(dialog);
	}

	public void dismissAllDialog() {
		for (Dialog dialog : dialogList) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
