/*
 * Checks the app's update prompt against the in-process server from StubServerRule, whose data is
 * reloaded from data.json for each test. One test raises the server's versionCode so that
 * HomeActivity's start-up check offers an update. It then confirms that accepting the offer writes
 * Monitor.apk under FileUtils.getFilePath() and starts a package-install intent. The other test
 * leaves the version as stored and runs the check from UserCenterActivity, expecting the
 * already-latest message. Both tests seed the static login fields in StaticMember before building
 * a screen.
 */
package com.mc.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.mc.util.StaticMember;
import com.mc.utils.File.FileUtils;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The update check at Home's start and from the user centre. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
	/**
	 * Each test gets a new server started from data.json, so the raised versionCode in one test
	 * does not reach the other.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	/**
	 * Casts the dialog's content_msg view to TextView, so a dialog without that view makes the
	 * test fail with an exception rather than an assertion.
	 */
	private static String dialogText(Dialog d) {
		return ((TextView) d.findViewById(R.id.content_msg)).getText().toString();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void newerVersionOffersDownloadAndInstall() {
		((Map<String, Object>) server.state().root.get("version")).put("versionCode", "2.0");
		// userId 1 is the demo account in the server data; NORMAL_FLAG 1 marks the session as
		// logged in.
		StaticMember.userId = 1;
		StaticMember.NORMAL_FLAG = 1;
		// setup() runs create, start and resume; the check's reply comes back later, so the test
		// waits for its dialog instead of reading it at once.
		Robolectric.buildActivity(HomeActivity.class).setup();
		StubServerRule.await(() -> ShadowDialog.getLatestDialog() != null);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("检测到有新版本，请更新最新版本！！！", dialogText(offer));
		assertTrue(StaticMember.hasUpdate);

		// Set before clicking OK so the download step sees mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's SD card
		offer.findViewById(R.id.ok).performClick();
		// Same 5 s limit as every await(cond), covering both the HTTP download and the file write.
		StubServerRule.await(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
		File apk = new File(FileUtils.getFilePath(), "Monitor.apk");
		assertTrue(apk.length() > 0);
		// getNextStartedActivity removes the intent from the application's queue, so this is the
		// one started after the download.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The expected data is a file: URI built from the APK's path, typed as an Android package
		// archive.
		assertEquals("file://" + apk, install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void sameVersionFromUserCentreSaysLatest() {
		// No version change here, so the server answers with the same "1" the data starts with.
		StaticMember.userId = 1;
		StaticMember.NORMAL_FLAG = 1;
		UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		// Runs the same check by hand from the version row.
		centre.findViewById(R.id.user_center_version_update).performClick();
		StubServerRule.await(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("已是最新版本！", dialogText(ShadowDialog.getLatestDialog()));
		// hasUpdate is static and must stay false when no newer version is offered.
		assertEquals(false, StaticMember.hasUpdate);
	}
}
