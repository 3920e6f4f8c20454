/*
 * Abstract title-less dialog with one OK button; clicking it dismisses the dialog and then calls
 * the subclass's OnSure.
 */
package com.mc.utils.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mc.monitor.R;

/**
 * 只有一个确定按钮的提示框
 */
public abstract class SingleButtonDialog extends Dialog {
	private String title;
	private String message;

	public SingleButtonDialog(Context context, String title, String message) {
		super(context);
		this.title = title;
		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout must provide the tv_title, content_msg and ok ids looked up right after.
		setContentView(R.layout.single_button_dialog_layout);
		((TextView) findViewById(R.id.tv_title)).setText(title);
		((TextView) findViewById(R.id.content_msg)).setText(message);
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				OnSure();
			}
		});
	}

	protected abstract void OnSure();
}
