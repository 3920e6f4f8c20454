/*
 * A process-wide registry of tracked dialogs so they can be closed together. Each added dialog
 * gets a dismiss listener that removes it from the list again.
 */
package com.mc.util;

import android.app.Dialog;
import android.content.DialogInterface;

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

	public void addDialog(final Dialog dialog) {
		dialogList.add(dialog);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				dialogList.remove(dialog);
			}
		});
	}

	public void dismissAllDialog() {
		for (Dialog dialog : dialogList) {
			try {
				// Only dialogs that are showing are dismissed; hidden ones stay in the list.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
