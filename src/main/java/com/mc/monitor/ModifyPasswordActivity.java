/*
 * Lets a signed-in user change their password. On submit, onClick copies the three field values
 * and checks them in turn, and only when all checks pass does it call HttpConn. HttpConn posts the
 * user id from StaticMember and both passwords passed through EncryptUtil.md5. It reads the values
 * onClick just stored, so it must run only after that copy. The submit button stays disabled from
 * the send until the response callback runs. Three checkboxes toggle masking per field through
 * onCheckedChanged and showPassword, and a second button opens a web page in WebViewActivity.
 */
package com.mc.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.util.ApplicationList;
import com.mc.util.EncryptUtil;
import com.mc.util.StaticMember;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;

import org.json.JSONObject;

public class ModifyPasswordActivity extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private TextView activityTitle;
    private ImageButton backBtn, rightBtn;
    private EditText oldPasswordEdit, newPasswordEdit, confirmPasswordEdit;
    private Button submitBtn;
    private Button passwordBackBtn;
    /**
     * The plain values are refreshed from the edit texts on each submit; the En variants hold the
     * EncryptUtil.md5 results built in HttpConn, and those are what gets sent.
     */
    private String oldPasswordStr = "", newPasswordStr = "", confirmPasswordStr = "", oldPasswordEnStr = "",
            newPasswordEnStr = "";
    private Context context;
    private CheckBox showOldCheck, showNewCheck, showConfirmCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.find_password);
        this.context = this;
        ApplicationList.getInstance().addActivity(this);
        // findView must run before init, because init attaches listeners to the views findView
        // looks up; in the reverse order those fields would still be null.
        findView();
        init();
    }

    private void findView() {
        activityTitle = (TextView) this.findViewById(R.id.title_bar_name);
        backBtn = (ImageButton) this.findViewById(R.id.title_top_left);
        rightBtn = (ImageButton) this.findViewById(R.id.title_top_right);
        oldPasswordEdit = (EditText) this.findViewById(R.id.old_password_edit);
        newPasswordEdit = (EditText) this.findViewById(R.id.new_password_edit);
        confirmPasswordEdit = (EditText) this.findViewById(R.id.again_new_password_edit);
        submitBtn = (Button) this.findViewById(R.id.submit_btn);
        passwordBackBtn = (Button) this.findViewById(R.id.password_back_btn);
        showOldCheck = (CheckBox) this.findViewById(R.id.show_old_pass_check);
        showNewCheck = (CheckBox) this.findViewById(R.id.show_new_pass_check);
        showConfirmCheck = (CheckBox) this.findViewById(R.id.show_again_pass_check);
    }

    private void init() {
        activityTitle.setText(this.getResources().getString(R.string.modify_password_text));
        backBtn.setOnClickListener(this);
        // This screen has no right-hand title action, so that button is hidden and never gets a
        // listener.
        rightBtn.setVisibility(View.GONE);
        submitBtn.setOnClickListener(this);
        passwordBackBtn.setOnClickListener(this);
        // All three checkboxes share one listener, and onCheckedChanged tells them apart by view
        // id.
        showOldCheck.setOnCheckedChangeListener(this);
        showNewCheck.setOnCheckedChangeListener(this);
        showConfirmCheck.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.title_top_left:
                this.finish();
                break;
            case R.id.submit_btn:
                oldPasswordStr = oldPasswordEdit.getText().toString();
                newPasswordStr = newPasswordEdit.getText().toString();
                confirmPasswordStr = confirmPasswordEdit.getText().toString();
                // Checks run in a fixed order and only the first failure is shown: empty old,
                // empty new, empty confirm, then length, then equality. For example, new and
                // confirm both "abc12" pass the empty checks but fail the six-character minimum,
                // so no request is sent.
                if (oldPasswordStr.equals("")) {
                    Toast.makeText(context, getResources().getString(R.string.old_password_empty_text),
                            Toast.LENGTH_SHORT).show();
                } else if (newPasswordStr.equals("")) {
                    Toast.makeText(context, getResources().getString(R.string.new_password_empty_text),
                            Toast.LENGTH_SHORT).show();
                } else if (confirmPasswordStr.equals("")) {
                    Toast.makeText(context, getResources().getString(R.string.confirm_password_empty_text),
                            Toast.LENGTH_SHORT).show();
                } else if (newPasswordStr.length() < 6) {
                    Toast.makeText(context, getResources().getString(R.string.password_length_too_short_text),
                            Toast.LENGTH_SHORT).show();
                } else if (confirmPasswordStr.length() < 6) {
                    Toast.makeText(context, getResources().getString(R.string.password_length_too_short_text),
                            Toast.LENGTH_SHORT).show();
                } else if (!newPasswordStr.equals(confirmPasswordStr)) {
                    Toast.makeText(context, getResources().getString(R.string.confirm_password_error_text),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Disabled before sending so repeated taps cannot start a second request; the
                    // response callback turns it back on.
                    submitBtn.setEnabled(false);
                    HttpConn();
                }
                break;
            case R.id.password_back_btn:
                // Opens a web page in WebViewActivity, passing its address and a localized title
                // as the "url" and "title" extras.
                intent.setClass(context, WebViewActivity.class);
                intent.putExtra("url", "http://www.service.example");
                intent.putExtra("title", getResources().getString(R.string.password_back_text));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the response callback first, then hashes the stored passwords and posts them.
     */
    private void HttpConn() {
        HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {
            @Override
            public void onResult(String result) {
                // Re-enabled on every outcome, including a null result or a parse failure, so the
                // user can try again.
                submitBtn.setEnabled(true);
                if (result == null) {
                    Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        // getInt throws if "code" is missing or not numeric; the catch below then
                        // shows the generic failure toast.
                        int resultCode = json.getInt("code");
                        // Only code 1 counts as success and closes the screen; any other code
                        // keeps the form open with a failure message.
                        if (resultCode == 1) {
                            Toast.makeText(context, getResources().getString(R.string.modify_success_text),
                                    Toast.LENGTH_SHORT).show();
                            ModifyPasswordActivity.this.finish();
                        } else {
                            Toast.makeText(context, getResources().getString(R.string.modify_fail_text), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }
        });
        oldPasswordEnStr = EncryptUtil.md5(oldPasswordStr);
        newPasswordEnStr = EncryptUtil.md5(newPasswordStr);
        httpRequest.postForJSON("http://www.service.example:5017//tools/User/UserUpdate.ashx",
                new String[] { "userId", "oldPass", "newPass" },
                new String[] { StaticMember.userId + "", oldPasswordEnStr, newPasswordEnStr }, true);
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean isShow) {
        switch (v.getId()) {
            case R.id.show_old_pass_check:
                showPassword(oldPasswordEdit, isShow);
                break;
            case R.id.show_new_pass_check:
                showPassword(newPasswordEdit, isShow);
                break;
            case R.id.show_again_pass_check:
                showPassword(confirmPasswordEdit, isShow);
                break;
            default:
                break;
        }
    }

    /**
     * Checked shows plain text through HideReturnsTransformationMethod; unchecked masks the text
     * with PasswordTransformationMethod.
     */
    private void showPassword(EditText mPasswordEditText, boolean isShowPassword) {
        if (isShowPassword) {
            mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Requests a redraw so the new transformation is displayed.
        mPasswordEditText.postInvalidate();
        // 切换后将EditText光标置于末尾
        CharSequence charSequence = mPasswordEditText.getText();
        // Selection.setSelection needs Spannable text; an EditText normally holds an Editable,
        // which is Spannable, so the guard only avoids a bad cast.
        if (charSequence instanceof Spannable) {
            Spannable spanText = (Spannable) charSequence;
            Selection.setSelection(spanText, charSequence.length());
        }
    }
}
