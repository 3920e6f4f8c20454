/*
 * Checks the start-up routing and the login screen against the stub server. WelcomeActivity reads
 * the user name and password saved in the temp_info preferences and starts Home or Login depending
 * on the server's answer. LoginActivity validates the fields, shows the server's message on
 * failure, and saves credentials according to the remember box. The static login state in
 * StaticMember is reset before each test so that no test sees another's login.
 */
package com.mc.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mc.util.StaticMember;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start with saved credentials, and login. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	@Rule
	public StubServerRule server = new StubServerRule();

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedOut() {
		// Both flags are cleared so that each test starts logged out.
		StaticMember.NORMAL_FLAG = 0;
		StaticMember.userId = 0;
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Waits until the activity starts another one and returns its intent. */
	private static Intent nextStarted(Activity a) {
		// peek leaves the intent in place while polling, and getNextStartedActivity then takes it.
		StubServerRule.await(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	private Intent welcomeWith(String user, String password) {
		// A null user leaves the temp_info preferences untouched, so the welcome screen sees
		// whatever is stored there.
		if (user != null) {
			prefs("temp_info").edit().putString("user_name", user).putString("password", password).commit();
		}
		return nextStarted(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
	}

	@Test
	public void savedCredentialsOpenHome() {
		Intent home = welcomeWith("demo", "123456");
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(1, StaticMember.userId);
		assertEquals(1, StaticMember.NORMAL_FLAG);
		// Home starts at once: version check, device list and push tags, without error
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		StubServerRule.await(() -> !activity.getDeviceList().isEmpty());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void wrongOrNoSavedCredentialsOpenLogin() {
		// A wrong saved password and an empty store both lead to Login, and NORMAL_FLAG stays 0.
		assertEquals(LoginActivity.class.getName(), welcomeWith("demo", "bad").getComponent().getClassName());
		prefs("temp_info").edit().clear().commit();
		assertEquals(LoginActivity.class.getName(), welcomeWith(null, null).getComponent().getClassName());
		assertEquals(0, StaticMember.NORMAL_FLAG);
	}

	private LoginActivity login(String user, String password, boolean remember) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.login_user_name_edit)).setText(user);
		((EditText) a.findViewById(R.id.login_password_edit)).setText(password);
		((CheckBox) a.findViewById(R.id.remember_password_check)).setChecked(remember);
		// The toast record is cleared so that the latest toast belongs to this click.
		ShadowToast.reset();
		a.findViewById(R.id.login_btn).performClick();
		return a;
	}

	@Test
	public void emptyFieldsToastWithoutRequest() {
		// An empty user name or an empty password is refused with a toast before any request: no
		// dialog appears and the button stays enabled.
		login("", "123456", true);
		assertEquals(app.getString(R.string.username_empty_text), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		LoginActivity a = login("demo", "", true);
		assertEquals(app.getString(R.string.password_empty_text), ShadowToast.getTextOfLatestToast());
		assertTrue(a.findViewById(R.id.login_btn).isEnabled());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void wrongPasswordShowsServerMessage() {
		LoginActivity a = login("demo", "wrong1", true);
		StubServerRule.await(() -> ShadowToast.getTextOfLatestToast() != null);
		// On a wrong password, the server's own message is toasted and no screen is started.
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(0, StaticMember.NORMAL_FLAG);
	}

	@Test
	public void rightPasswordOpensHomeAndRemembersOnlyWhenTicked() {
		LoginActivity a = login("demo", "123456", true);
		assertEquals(HomeActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		assertEquals(app.getString(R.string.login_success_text), ShadowToast.getTextOfLatestToast());
		// With the box ticked, the password is saved in user_info and the user name in temp_info.
		assertEquals("123456", prefs("user_info").getString("password", null));
		assertEquals("demo", prefs("temp_info").getString("user_name", null));
		assertEquals(1, StaticMember.NORMAL_FLAG);

		LoginActivity b = login("demo", "123456", false);
		assertNotNull(nextStarted(b));
		// With the box unticked, user_info holds no user name, and both login screens finish after
		// opening Home.
		assertFalse(prefs("user_info").contains("user_name"));
		assertTrue(a.isFinishing() && b.isFinishing());
	}
}
