/*
 * Stand-in for zbar's QR scanning screen com.zbar.lib.CaptureActivity (the camera is a device and
 * the library is not served here). Its text field stands for what the camera read; the button
 * returns that text as extra "result", e.g. "SID:abc.KEY:xyz" on a monitor's label.
 */
package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptureActivity extends Activity {
	public EditText resultEdit;
	public Button doneBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView tip = new TextView(this);
		tip.setText("扫描结果 (SID:xxx.KEY:yyy)");
		resultEdit = new EditText(this);
		resultEdit.setSingleLine(true);
		doneBtn = new Button(this);
		doneBtn.setText("确定");
		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = resultEdit.getText().toString().trim();
				if (text.length() == 0) {
					setResult(RESULT_CANCELED);
				} else {
					Intent data = new Intent();
					data.putExtra("result", text);
					setResult(RESULT_OK, data);
				}
				finish();
			}
		});
		layout.addView(tip);
		layout.addView(resultEdit);
		layout.addView(doneBtn);
		setContentView(layout);
	}
}
