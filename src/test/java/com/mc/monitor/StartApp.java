package com.mc.monitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): launches the manifest's launcher WelcomeActivity with MainApp under
 * Robolectric, follows the screens it opens, and saves a PNG of the screen it reaches to the path
 * in -Dscreenshot (default target/screen.png). The stand-ins must be running and the proxy set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0);
		ResolveInfo entry = launchers.get(0); // two launcher entries: start from WelcomeActivity's, as the README says
		for (ResolveInfo r : launchers) {
			if (r.activityInfo.name.equals(WelcomeActivity.class.getName())) {
				entry = r;
			}
		}
		Intent intent = launch.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
		Activity activity = null;
		for (int hop = 0; intent != null && hop < 5; hop++) {
			activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			System.out.println("screen: " + activity.getClass().getName());
			intent = null;
			for (int i = 0; i < 300 && intent == null; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
		}
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String path = System.getProperty("screenshot", "target/screen.png");
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("saved " + path);
	}
}
