/*
 * Opens the help centre for one device and checks four things: its article list, the located
 * district's toast, the service phone dialog with its call intent, and the device buttons. Static
 * login state, location permissions and an enabled GPS provider are set before the activity is
 * built. The geocoder's answer is stubbed before a fix is simulated, so the toast can name the
 * district.
 */
package com.mc.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.mc.util.StaticMember;

import java.util.Collections;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The help centre's articles, location, service phone and device buttons. */
@RunWith(RobolectricTestRunner.class)
public class HelpCentreJobsTest {
	/**
	 * Serves the article list and the district's phone number that the screen fetches.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();

	@Test
	public void articlesLocationPhoneAndDeviceButtons() {
		// The user id and normal flag are set before the activity is built, as a login would.
		StaticMember.userId = 1;
		StaticMember.NORMAL_FLAG = 1;
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.ACCESS_FINE_LOCATION,
				permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setLocationEnabled(true);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		Intent start = new Intent().putExtra("deviceId", 3).putExtra("deviceName", "室温").putExtra("sid", "100003")
				.putExtra("moduleId", 7).putExtra("index", 3);
		HelpCenterActivity help = Robolectric.buildActivity(HelpCenterActivity.class, start).setup().get();

		// articles: two groups (headers) with three titles
		ListView list = help.findViewById(R.id.help_list_view);
		// Five rows: two section headers plus three article titles.
		StubServerRule.await(() -> list.getAdapter().getCount() == 5);
		assertEquals("常见问题", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.help_section_title)).getText().toString());
		assertEquals("如何设置温度", ((TextView) list.getAdapter().getView(4, null, list)
				.findViewById(R.id.help_item_title)).getText().toString());
		// Position 2 is an article. Its URL and title go to WebViewActivity along with from = 1.
		list.performItemClick(null, 2, 2);
		Intent web = shadowOf(help).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.service.example/help/2.html", web.getStringExtra("url"));
		assertEquals("如何添加监控点", web.getStringExtra("title"));
		assertEquals(1, web.getIntExtra("from", 0));
		// The null check shows that nothing was started by the header click.
		list.performItemClick(null, 3, 3); // a section header opens nothing
		assertNull(shadowOf(help).getNextStartedActivity());

		// the phone's location, reverse-geocoded to its district
		Address address = new Address(Locale.CHINA);
		address.setLocality("北京市");
		address.setSubLocality("东城区");
		// help.geoCoder wraps an Android Geocoder in a field named "geocoder", which is read by
		// reflection. setFromLocation makes that geocoder return this one address for any lookup.
		Geocoder geocoder = ReflectionHelpers.getField(help.geoCoder, "geocoder");
		shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.93);
		fix.setLongitude(116.42);
		fix.setTime(System.currentTimeMillis());
		locations.simulateLocation(fix);
		// The expected toast is the locate_success string followed by the sub-locality.
		String located = help.getString(R.string.locate_success) + "东城区";
		StubServerRule.await(() -> located.equals(ShadowToast.getTextOfLatestToast()));

		// that district's service phone, and calling it
		help.findViewById(R.id.telephone_btn).performClick();
		// Waits until the latest dialog is the phone dialog, which is recognised by its
		// telephone_text view.
		StubServerRule.await(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.telephone_text) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("010-6500-0001", ((TextView) dialog.findViewById(R.id.telephone_text)).getText().toString());
		dialog.findViewById(R.id.confirm_btn).performClick();
		// Confirming starts ACTION_CALL with a tel: URI built from the shown number.
		Intent call = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-6500-0001", call.getDataString());

		// the device buttons open the device's screens
		int[] buttons = { R.id.detail_info_btn, R.id.setting_btn, R.id.warning_btn };
		Class<?>[] screens = { DeviceDetailGroupActivity.class, SettingGroupActivity.class, WarningActivity.class };
		// buttons[i] pairs with screens[i]. Each started intent must carry all five extras
		// unchanged from the starting intent.
		for (int i = 0; i < buttons.length; i++) {
			help.findViewById(buttons[i]).performClick();
			Intent next = shadowOf(help).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(3, next.getIntExtra("deviceId", 0));
			assertEquals("100003", next.getStringExtra("sid"));
			assertEquals(7, next.getIntExtra("moduleId", 0));
			assertEquals("室温", next.getStringExtra("deviceName"));
			assertEquals(3, next.getIntExtra("index", 0)); // the device number those screens show
		}
	}
}
