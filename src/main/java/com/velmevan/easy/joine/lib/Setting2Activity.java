/*
 * Lets the user edit four static timing values held in SmartConfigTool2. onCreate copies their
 * current values into four text fields. doClick either closes the screen, or writes all four
 * values back and closes when every field parses as an int. If any field fails to parse, nothing
 * is written and a toast is shown.
 */
package com.velmevan.easy.joine.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.mc.monitor.R;

public class Setting2Activity extends Activity {
	EditText code_time;
	EditText code_interval_time;
	EditText code_times;
	EditText code_interval_times;
	InputMethodManager imm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_item_vertical);

		code_time = (EditText)this.findViewById(com.mc.utils.R.id.md__translationY);
		code_time.setText(String.valueOf(SmartConfigTool2.CODE_TIME));

		code_interval_time = (EditText)this.findViewById(R.id.auto_focus);
		code_interval_time.setText(String.valueOf(SmartConfigTool2.CODE_INTERVAL_TIME));

		code_times = (EditText)this.findViewById(R.id.decode);
		code_times.setText(String.valueOf(SmartConfigTool2.CODE_TIMES));

		code_interval_times = (EditText)this.findViewById(R.id.decode_failed);
		code_interval_times.setText(String.valueOf(SmartConfigTool2.CODE_INTERVAL_TIMES));
		imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
	}


	/**
	 * The keyboard is hidden first on every click, so it closes even when validation fails and the
	 * screen stays open.
	 */
	public void doClick(View v) {
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		if(v.getId() == R.id.mdActiveViewPosition) {
			finish();
		}
		else if(v.getId() == R.id.decode_succeeded) {
			boolean suc = true;
			// Each check runs only if the previous one passed, so at most one toast appears, for
			// the first bad field.
			suc = checkNumber(code_time.getText().toString());
			if(suc) suc = checkNumber(code_interval_time.getText().toString());
			if(suc) suc = checkNumber(code_times.getText().toString());
			if(suc) suc = checkNumber(code_interval_times.getText().toString());
			if(suc) {
				SmartConfigTool2.CODE_TIME = Integer.valueOf(code_time.getText().toString()).intValue();
				SmartConfigTool2.CODE_INTERVAL_TIME = Integer.valueOf(code_interval_time.getText().toString()).intValue();
				SmartConfigTool2.CODE_TIMES = Integer.valueOf(code_times.getText().toString()).intValue();
				SmartConfigTool2.CODE_INTERVAL_TIMES = Integer.valueOf(code_interval_times.getText().toString()).intValue();
				finish();
			}
		}
	}


	/**
	 * Parses with Integer.valueOf, so "-5" and "007" pass, while "", "1.5" and numbers beyond the
	 * int range fail. There is no range check.
	 */
	public boolean checkNumber(String str) {
		boolean suc = true;
		try {
			Integer.valueOf(str).intValue();
		} catch (Exception e) {
			suc = false;
			Toast.makeText(this, "请检查所有设置是否正确", 3000).show();
		}
		return suc;
	}
}
