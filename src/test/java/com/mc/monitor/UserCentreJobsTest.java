/*
 * Drives the user centre, avatar upload, feedback form and push-message handling under Robolectric
 * with native graphics, against the StubServerRule server. @Before signs the demo account in by
 * writing StaticMember fields and clears the activities' static instance fields, and @After zeroes
 * the unread count. Server-side results are read back through state(): the user's push and face
 * fields, the uploaded files and the stored feedback. The push tests send JPush broadcasts to the
 * app after arranging the foreground and overlay conditions through shadows. They then check the
 * unread count, the dialogs and the rows in MessageDataBaseHelper, whose rows are kept per
 * StaticMember.userId.
 */
package com.mc.monitor;

import static com.mc.monitor.AccountJobsTest.clickForToast;
import static com.mc.monitor.AccountJobsTest.next;
import static com.mc.monitor.CloudTestBase.set;
import static com.mc.monitor.CloudTestBase.string;
import static com.mc.monitor.CloudTestBase.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.mc.monitor.bean.MessageBean;
import com.mc.util.MessageDataBaseHelper;
import com.mc.util.StaticMember;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The user centre, avatar, feedback and push messages, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserCentreJobsTest {
	/**
	 * A fresh server per test, so changes such as push, face and feedbacks start from data.json
	 * each time.
	 */
	@Rule
	public StubServerRule server = new StubServerRule();
	/**
	 * The Robolectric application, used for broadcasts, preferences, the content resolver and the
	 * message database.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void logIn() {
		// NORMAL_FLAG 1 with userId 1 and the name "demo" matches the demo account in the server
		// data (projects 1-2, monitors 1-5).
		StaticMember.NORMAL_FLAG = 1;
		StaticMember.userId = 1;
		StaticMember.userName = "demo";
		// msgNumber is a static counter, so it is zeroed both here and in @After to keep push
		// counts from passing between tests.
		StaticMember.msgNumber = 0;
		// Clearing these static instance fields means no activity built by an earlier test is
		// still referenced when this test starts.
		HomeActivity.instance = null;
		MainActivity.instance = null;
		UserCenterActivity.instance = null;
	}

	@After
	public void clearCount() {
		StaticMember.msgNumber = 0;
	}

	/**
	 * Returns the live user map from the server state, so puts here change what later requests
	 * see.
	 */
	private Map<String, Object> demo() {
		return server.state().find("users", "userName", "demo");
	}

	/**
	 * Waits until the project count text is filled in, which is the sign that the server's profile
	 * reply has been shown.
	 */
	private static UserCenterActivity centre() {
		UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		StubServerRule.await(() -> ((TextView) centre.findViewById(R.id.user_center_my_project_number)).length() > 0);
		return centre;
	}

	@Test
	public void profilePushTypeAndLogout() {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		home.get().findViewById(R.id.user_center_btn).performClick();
		UserCenterActivity centre = next(home.get(), UserCenterActivity.class);
		StubServerRule.await(() -> text(centre, R.id.user_center_my_project_number).length() > 0);
		assertEquals("demo", text(centre, R.id.user_center_name));
		// Matches the demo data: projects 1-2 give "2" and monitors 1-5 give "5".
		assertEquals("2", text(centre, R.id.user_center_my_project_number));
		assertEquals("5", text(centre, R.id.user_center_my_monitor_point_number));
		assertEquals("V1.0", text(centre, R.id.user_center_version_update_version));
		assertEquals(string(R.string.message_push_text), text(centre, R.id.user_center_push_type_text));

		// Item 0 of the push-type list switches to SMS push: the label becomes the SMS text and
		// the server stores push as 0.
		centre.findViewById(R.id.user_center_push_type).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		StubServerRule.await(() -> string(R.string.setup_success_text).equals(ShadowToast.getTextOfLatestToast()));
		// One more idle runs whatever is still queued on the main looper after the toast, before
		// the label is read.
		ShadowLooper.idleMainLooper();
		assertEquals(string(R.string.sms_push_text), text(centre, R.id.user_center_push_type_text));
		// Numbers in the server state are Integer, so the expected value is the int 0.
		assertEquals(0, demo().get("push"));

		// commit() writes synchronously, so the stored name and password are in place before
		// logout is clicked.
		app.getSharedPreferences("temp_info", 0).edit().putString("user_name", "demo").putString("password", "123456")
				.commit(); // as the sign-in left them
		centre.findViewById(R.id.user_center_logout).performClick();
		// Logout must clear NORMAL_FLAG, open LoginActivity and finish both the centre and Home.
		assertEquals(0, StaticMember.NORMAL_FLAG);
		assertEquals(LoginActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
		assertTrue(centre.isFinishing() && home.get().isFinishing());
		// Home is taken down before WelcomeActivity is built so the next launch starts with no
		// Home alive.
		home.pause().stop().destroy();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get(); // the next start
		// Waits for the start instead of checking at once, because Welcome opens its next screen
		// after a delay; after logout that screen must be Login.
		StubServerRule.await(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void galleryImageIsClippedUploadedAndShown() {
		UserCenterActivity centre = centre();
		// A 400x300 red image; the PNG bytes are served for the content URI, and the supplier
		// makes a new stream each time the URI is opened.
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri,
				() -> new ByteArrayInputStream(png.toByteArray()));

		centre.findViewById(R.id.user_center_image).performClick();
		// Item 0 is the gallery, which must be asked for with ACTION_GET_CONTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(centre).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Delivers the picked URI as the result; the clip screen must then receive it as its
		// "album" extra.
		shadowOf(centre).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		ClipImageActivity clip = next(centre, ClipImageActivity.class);
		assertEquals(uri.toString(), clip.getIntent().getStringExtra("album"));

		assertEquals(string(R.string.upload_success_text), clickForToast(clip, R.id.clip_confirm_btn));
		assertTrue(clip.isFinishing());
		// face holds the key of the uploaded file in state().files; the decoded upload is 300x300,
		// so the 400x300 picture was clipped to a square of its shorter side.
		String face = (String) demo().get("face");
		Bitmap stored = android.graphics.BitmapFactory.decodeByteArray(server.state().files.get(face), 0,
				server.state().files.get(face).length);
		assertEquals(300, stored.getWidth());
		assertEquals(300, stored.getHeight());

		// With face emptied, the containsKey check below only holds if the camera upload writes a
		// face value again.
		demo().put("face", ""); // the camera's "data" bitmap is clipped and stored the same way
		centre.findViewById(R.id.user_center_image).performClick();
		// Item 1 is the camera, asked for with ACTION_IMAGE_CAPTURE.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent capture = shadowOf(centre).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage, where it is saved
		// The result carries only a "data" bitmap and no URI.
		shadowOf(centre).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		ClipImageActivity shot = next(centre, ClipImageActivity.class);
		assertEquals(string(R.string.upload_success_text), clickForToast(shot, R.id.clip_confirm_btn));
		assertTrue(server.state().files.containsKey(demo().get("face")));

		// A new centre loads the face from the server; a red channel above 200 at pixel (2,2)
		// shows that the uploaded red image is displayed.
		UserCenterActivity again = centre();
		ImageView faceView = (ImageView) again.findViewById(R.id.user_center_image);
		StubServerRule.await(() -> {
			Drawable d = faceView.getDrawable();
			return d instanceof BitmapDrawable && Color.red(((BitmapDrawable) d).getBitmap().getPixel(2, 2)) > 200;
		});

		// A MediaStore provider whose query returns null, so no saved copy of the shot can be read
		// back.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() { // writes no copy
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return u; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		again.findViewById(R.id.user_center_image).performClick(); // a shot with no uri and no gallery copy
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		capture = shadowOf(again).getNextStartedActivityForResult().intent;
		shadowOf(again).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// With neither a URI nor a readable copy, the clip screen must finish straight away.
		assertTrue(next(again, ClipImageActivity.class).isFinishing());
	}

	@Test
	public void feedback() {
		UserCenterActivity centre = centre();
		centre.findViewById(R.id.user_center_feed_back).performClick();
		FeedBackActivity feedBack = next(centre, FeedBackActivity.class);
		set(feedBack, R.id.consult_content_edit, "温度偏高");
		// With only the content filled in, submitting shows the empty-title toast and nothing
		// reaches the server.
		assertEquals(string(R.string.feed_back_title_empty_text), clickForToast(feedBack, R.id.submit_btn));
		assertTrue(server.state().list("feedbacks").isEmpty());
		set(feedBack, R.id.consult_title_edit, "冷库报警");
		assertEquals(string(R.string.submit_success_text), clickForToast(feedBack, R.id.submit_btn));
		assertTrue(feedBack.isFinishing());
		// The first stored feedback carries the title and content under feedTitle and feedContent.
		Map<String, Object> stored = server.state().list("feedbacks").get(0);
		assertEquals("冷库报警", stored.get("feedTitle"));
		assertEquals("温度偏高", stored.get("feedContent"));
	}

	/**
	 * Builds a JPush message-received broadcast for the app's package; with a null id, both the id
	 * and the title extras are left out, and only the message is always set.
	 */
	private void push(String id, String title, String message) {
		Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName());
		if (id != null) {
			intent.putExtra(JPushInterface.EXTRA_MSG_ID, id).putExtra(JPushInterface.EXTRA_TITLE, title);
		}
		app.sendBroadcast(intent.putExtra(JPushInterface.EXTRA_MESSAGE, message));
		// Idling runs the receiver before the caller checks its effects.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Sends one touch event stamped with the current uptime as both down and event time, recycles
	 * it after dispatch, then idles so posted work runs.
	 */
	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pushMessageStoredCountedShownListedAndDeleted() {
		// A recent task and a running task whose base and top activity is MainActivity, so the app
		// appears in the foreground.
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo(); // the app is in front
		task.baseIntent = new Intent().setClassName(app, MainActivity.class.getName());
		ActivityManager.RunningTaskInfo running = new ActivityManager.RunningTaskInfo();
		running.topActivity = task.baseIntent.getComponent();
		ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		am.setRecentTasks(Collections.singletonList(task));
		am.setTasks(Collections.singletonList(running));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Overlay permission starts off, so this first message must be stored and counted without
		// a dialog; it is enabled before the second.
		push("1001", "报警", "设备1温度过高"); // drawing over other apps is off: stored and counted, no window
		ShadowSettings.setCanDrawOverlays(true);
		push("1002", "通知", "设备2已恢复");
		// Only one shown dialog has push_detail_text: the second message's.
		assertEquals(1, ShadowDialog.getShownDialogs().stream()
				.filter(d -> d.findViewById(R.id.push_detail_text) != null).count());
		assertEquals(2, StaticMember.msgNumber);
		// The unread dot sits beside the bottom user tab, so it is looked up through the tab's
		// parent.
		assertEquals(View.VISIBLE, ((View) main.findViewById(R.id.bottom_user_page).getParent())
				.findViewById(R.id.user_center_point).getVisibility());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("设备2已恢复", ((TextView) dialog.findViewById(R.id.push_detail_text)).getText().toString());

		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// Opening the message list zeroes the unread count.
		assertEquals(0, StaticMember.msgNumber);
		ListView list = (ListView) messages.findViewById(R.id.message_list_view);
		assertEquals(2, list.getChildCount());
		// The list shows the newest message first: the second push's title.
		assertEquals("通知", ((TextView) list.getChildAt(0).findViewById(R.id.message_title_text)).getText());
		// The swipe starts 5 px inside the right edge at the first row's middle, moves 40 px and
		// then 150 px to the left, and lifts; the row must end scrolled to open its delete area.
		float y = list.getChildAt(0).getHeight() / 2f, right = list.getWidth() - 5;
		touch(list, MotionEvent.ACTION_DOWN, right, y);
		touch(list, MotionEvent.ACTION_MOVE, right - 40, y);
		touch(list, MotionEvent.ACTION_MOVE, right - 150, y);
		touch(list, MotionEvent.ACTION_UP, right - 150, y);
		assertTrue(list.getChildAt(0).getScrollX() > 0);
		// A tap at the right edge then deletes that row, leaving one entry in the adapter and in
		// the database.
		touch(list, MotionEvent.ACTION_DOWN, right, y);
		touch(list, MotionEvent.ACTION_UP, right, y);
		assertEquals(1, list.getAdapter().getCount());
		List<MessageBean> stored = new MessageDataBaseHelper(app).getAllData();
		assertEquals(1, stored.size());
		// The remaining row is the first push, whose string id "1001" is stored as the number
		// 1001.
		assertEquals(1001, stored.get(0).getId());
	}

	@Test
	public void receiverWithoutIdOrTitleInBackgroundAndDatabasePerUser() {
		// No tasks are set up here, so the app is not in front; the message is counted but no
		// dialog is shown.
		push(null, null, "后台消息"); // no console or Home open
		assertEquals(1, StaticMember.msgNumber);
		assertNull(ShadowDialog.getLatestDialog());
		MessageDataBaseHelper db = new MessageDataBaseHelper(app);
		MessageBean bean = db.getAllData().get(0);
		// A missing title is stored as the empty string.
		assertEquals("", bean.getTitle());
		// Rows belong to a user: userId 2 sees none, and deleting as user 2 leaves user 1's row in
		// place.
		StaticMember.userId = 2;
		assertTrue(db.getAllData().isEmpty());
		db.deleteData(bean);
		StaticMember.userId = 1;
		assertEquals(1, db.getAllData().size());
		db.deleteData(bean);
		assertTrue(db.getAllData().isEmpty());
	}

	@Test
	public void unreadableImage() {
		// A content URI with nothing registered, so the image cannot be read.
		Intent intent = new Intent(app, ClipImageActivity.class).putExtra("album", "content://media/none/1");
		ClipImageActivity clip = Robolectric.buildActivity(ClipImageActivity.class, intent).setup().get();
		// An unreadable image gives the load-failure toast and closes the clip screen.
		assertEquals(string(R.string.load_image_fail_text), ShadowToast.getTextOfLatestToast());
		assertTrue(clip.isFinishing());
	}
}
