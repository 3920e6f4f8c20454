/*
 * Abstract title-less dialog with OK and Cancel buttons: subclasses supply OnSure and OnCancel,
 * and a click on either button dismisses the dialog before calling the matching one.
 */
package com.mc.utils.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mc.monitor.R;

/**
 * 带确定、取消两个按钮的提示框
 */
public abstract class OkCancelDialog extends Dialog implements View.OnClickListener {
	private String title;
	private String message;
	private String okText;

	/**
	 * @param okText 确定按钮的文字，为空时用默认文字
	 */
	public OkCancelDialog(Context context, String title, String message, String okText) {
		super(context);
		this.title = title;
		this.message = message;
		this.okText = okText;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android refuses window features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ok_cancel_dialog_layout);
		((TextView) findViewById(R.id.tv_title)).setText(title);
		((TextView) findViewById(R.id.content_msg)).setText(message);
		Button ok = (Button) findViewById(R.id.ok);
		// Null or empty okText leaves the layout's own button text.
		if (okText != null && !okText.equals("")) {
			ok.setText(okText);
		}
		ok.setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		// Only the OK id calls OnSure; any other clicked view counts as cancel.
		if (v.getId() == R.id.ok) {
			OnSure();
		} else {
			OnCancel();
		}
	}

	protected abstract void OnSure();

	protected abstract void OnCancel();
}
