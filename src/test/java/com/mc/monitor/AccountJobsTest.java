/*
 * Runs the account screens in Robolectric against the stub server rule: register, log in,
 * forgotten password by SMS code, and change password. Requests finish off the main thread, so
 * each click waits for a toast before asserting. server.state() is read to check the stored users.
 * StaticMember holds global login state that the activities read and write, so it is reset before
 * every test.
 */
package com.mc.monitor;

import static com.mc.monitor.CloudTestBase.set;
import static com.mc.monitor.CloudTestBase.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.mc.util.EncryptUtil;
import com.mc.util.StaticMember;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Register, forgotten password and change password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Gives each test its own stub server. state() exposes its stored users for lookups and
	 * counts.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void reset() {
		// Logged out, with no user and sending codes allowed, so no test depends on an earlier
		// test's login.
		StaticMember.NORMAL_FLAG = 0;
		StaticMember.userId = 0;
		StaticMember.isSendCode = true;
	}

	/** Clicks, then waits for a toast and returns its text. */
	static String clickForToast(Activity a, int id) {
		// Clearing toasts first makes sure an earlier click's toast is not mistaken for this
		// one's.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		// Polls until a toast appears, because the reply arrives from a background thread.
		StubServerRule.await(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Asserts that the last started intent targets cls. It then builds the activity from that
	 * intent so its extras carry over.
	 */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Logs in on the login screen; returns the toast. */
	static String login(String name, String password) {
		// Builds a fresh login screen each time, so it never depends on an existing one.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		set(login, R.id.login_user_name_edit, name);
		set(login, R.id.login_password_edit, password);
		return clickForToast(login, R.id.login_btn);
	}

	@Test
	public void registerThenLogIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.turn_to_regist).performClick();
		RegistActivity regist = next(login, RegistActivity.class);
		// Baseline count, used to check that exactly one user is added.
		int users = server.state().list("users").size();

		set(regist, R.id.regist_user_name_edit, "新用户");
		set(regist, R.id.regist_phone_edit, "1381234567");
		set(regist, R.id.regist_password_edit, "abcdef");
		set(regist, R.id.regist_confirm_password_edit, "abcdef");
		// A 10-digit phone number is rejected locally with the phone-format message.
		assertEquals(string(R.string.regist_phone_error_text), clickForToast(regist, R.id.regist_btn));
		set(regist, R.id.regist_phone_edit, "13812345678");
		assertEquals(string(R.string.regist_success_text), clickForToast(regist, R.id.regist_btn));
		assertTrue(regist.isFinishing());
		assertEquals(users + 1, server.state().list("users").size());

		assertEquals(string(R.string.login_success_text), login("新用户", "abcdef"));
		// A successful login stores the server's userId for that name in StaticMember.userId.
		assertEquals(server.state().find("users", "userName", "新用户").get("userId"), StaticMember.userId);

		// a name that exists: the server's message, no user added
		RegistActivity again = Robolectric.buildActivity(RegistActivity.class).setup().get();
		set(again, R.id.regist_user_name_edit, "demo");
		set(again, R.id.regist_phone_edit, "13812345678");
		set(again, R.id.regist_password_edit, "abcdef");
		set(again, R.id.regist_confirm_password_edit, "abcdef");
		// "demo" already exists, so the server's own message is shown, the screen stays open and
		// the count is unchanged.
		assertEquals("用户名已存在", clickForToast(again, R.id.regist_btn));
		assertFalse(again.isFinishing());
		assertEquals(users + 1, server.state().list("users").size());
	}

	@Test
	public void forgottenPasswordBySmsCode() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forget_password_text).performClick();
		ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
		set(forget, R.id.user_name_edit, "demo");
		assertEquals(string(R.string.get_verify_code_success_text), clickForToast(forget, R.id.get_verify_btn));
		// The code is read from the stub's stored user record, which stands in for the SMS.
		String code = (String) server.state().find("users", "userName", "demo").get("vCode");
		assertTrue(code.matches("[0-9]{6}"));
		// After one second the button shows the resend text with a countdown starting "11", and it
		// stays disabled until the countdown ends.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Button verify = (Button) forget.findViewById(R.id.get_verify_btn);
		assertTrue(verify.getText().toString().startsWith(string(R.string.send_verify_code_again_text) + "(11"));
		assertFalse(verify.isEnabled());

		set(forget, R.id.verify_code_edit, code.equals("111111") ? "222222" : "111111");
		set(forget, R.id.new_password_edit, "abc");
		set(forget, R.id.confirm_password_edit, "abc");
		// The checks run in this order: password length, then matching confirmation, then the
		// server's code check. The code entered is picked to differ from the real one.
		assertEquals(string(R.string.password_length_too_short_text), clickForToast(forget, R.id.submit_btn));
		set(forget, R.id.new_password_edit, "newpass1");
		set(forget, R.id.confirm_password_edit, "newpass2");
		assertEquals(string(R.string.confirm_password_error_text), clickForToast(forget, R.id.submit_btn));
		set(forget, R.id.confirm_password_edit, "newpass1");
		assertEquals(string(R.string.verify_code_error_text), clickForToast(forget, R.id.submit_btn));
		set(forget, R.id.verify_code_edit, code);
		assertEquals(string(R.string.modify_success_text), clickForToast(forget, R.id.submit_btn));
		assertTrue(forget.isFinishing());

		// After 120 seconds the countdown has finished, and the button is enabled again with its
		// first label.
		ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
		assertTrue(verify.isEnabled());
		assertEquals(string(R.string.send_verify_code_text), verify.getText().toString());
		// After the reset, only the new password logs in.
		assertFalse(string(R.string.login_success_text).equals(login("demo", "123456")));
		assertEquals(string(R.string.login_success_text), login("demo", "newpass1"));
	}

	@Test
	public void changePasswordWhileLoggedIn() {
		// Simulates user 2, "test", being logged in by setting the globals directly.
		StaticMember.NORMAL_FLAG = 1;
		StaticMember.userId = 2;
		StaticMember.userName = "test";
		UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		centre.findViewById(R.id.user_center_modify_password).performClick();
		ModifyPasswordActivity modify = next(centre, ModifyPasswordActivity.class);

		set(modify, R.id.old_password_edit, "wrong1");
		set(modify, R.id.new_password_edit, "secret7");
		set(modify, R.id.again_new_password_edit, "secret7");
		// A wrong old password gives the failure toast, and the screen stays open for the next
		// try.
		assertEquals(string(R.string.modify_fail_text), clickForToast(modify, R.id.submit_btn));
		set(modify, R.id.old_password_edit, "654321");
		assertEquals(string(R.string.modify_success_text), clickForToast(modify, R.id.submit_btn));
		assertTrue(modify.isFinishing());
		// The server stores the MD5 of the new password.
		assertEquals(EncryptUtil.md5("secret7"), server.state().find("users", "userName", "test").get("pass"));
		assertFalse(string(R.string.login_success_text).equals(login("test", "654321")));
		assertEquals(string(R.string.login_success_text), login("test", "secret7"));

		// The password-back link opens WebViewActivity with its title and the service URL.
		modify.findViewById(R.id.password_back_btn).performClick();
		WebViewActivity web = next(modify, WebViewActivity.class);
		assertEquals(string(R.string.password_back_text), ((TextView) web.findViewById(R.id.title_bar_name)).getText());
		assertEquals("http://www.service.example",
				shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
	}
}
