/*
 * Lists saved messages in the reverse of the order MessageDataBaseHelper returns them, with a
 * swipe menu that deletes entries. A delete removes the row from the database and from the
 * in-memory list, so both stay in step with the screen. Opening the screen sets
 * StaticMember.msgNumber to 0, which hides MainActivity's unread dot the next time that activity
 * resumes.
 */
package com.mc.monitor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mc.monitor.adapter.MessageListAdapter;
import com.mc.monitor.bean.MessageBean;
import com.mc.swipemenulistview.SwipeMenu;
import com.mc.swipemenulistview.SwipeMenuCreator;
import com.mc.swipemenulistview.SwipeMenuItem;
import com.mc.swipemenulistview.SwipeMenuListView;
import com.mc.util.ApplicationList;
import com.mc.util.MessageDataBaseHelper;
import com.mc.util.StaticMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageActivity extends Activity implements View.OnClickListener,
		SwipeMenuListView.OnMenuItemClickListener {
	private ImageButton backBtn;
	private ImageButton rightBtn;
	private TextView activityTitle;

	private SwipeMenuListView listView;
	private List<MessageBean> list = new ArrayList<MessageBean>();
	private MessageListAdapter adapter;

	private MessageDataBaseHelper dbHelper;

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_list);
		context = this;

		ApplicationList.getInstance().addActivity(this);

		// 测试
		test();

		findView();
		// Must follow findView, because init uses the views that findView looks up.
		init();
	}

	private void test() {
	}

	private void findView() {
		activityTitle = (TextView) findViewById(R.id.title_bar_name);
		backBtn = (ImageButton) findViewById(R.id.title_top_left);
		rightBtn = (ImageButton) findViewById(R.id.title_top_right);
		listView = (SwipeMenuListView) findViewById(R.id.message_list_view);
	}

	private void init() {
		activityTitle.setText(getResources().getString(
				R.string.message_center_text));
		backBtn.setOnClickListener(this);
		rightBtn.setVisibility(View.GONE);

		adapter = new MessageListAdapter(context, list);

		dbHelper = new MessageDataBaseHelper(this);

		// Replaces the empty list passed to the first adapter; only the adapter created after this
		// load is attached to the list view.
		list = dbHelper.getAllData();

		// Reversing makes the last row returned by the database appear first on screen.
		Collections.reverse(list);

		System.out.println(list.size() + "");

		adapter = new MessageListAdapter(context, list);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(Color.TRANSPARENT);

		// Every row gets one delete item, so index 0 in onMenuItemClick is always that item.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				// set item width
				deleteItem.setWidth(dp2px(90));
				// set item title
				deleteItem.setTitle(getResources().getString(
						R.string.delete_text));
				// set item title color and fontsize
				deleteItem.setTitleColor(Color.WHITE);
				deleteItem.setTitleSize(18);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};

		listView.setMenuCreator(creator);
		// set OnMenuItemClickListener
		listView.setOnMenuItemClickListener(this);
		listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
				// swipe start
			}

			@Override
			public void onSwipeEnd(int position) {
				// swipe end
			}
		});

		// Marks all messages as seen as soon as the list is opened.
		StaticMember.msgNumber = 0;
	}

	/**
	 * 将dp转换成px
	 * 
	 * @param dp
	 * @return
	 */
	private int dp2px(int dp) {
		// Scales dp by the display density and truncates to int. Example: 90 dp at density 1.5
		// gives 135 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_top_left:
			finish();
		default:
			break;
		}
	}

	@Override
	public void onMenuItemClick(int position, SwipeMenu menu, int index) {
		switch (index) {
		case 0:
			// position refers to the reversed list shown on screen, so it is the same entry as the
			// row that was swiped. The database row is deleted before the list entry is removed.
			dbHelper.deleteData(list.get(position));
			list.remove(position);
			// Refreshing the adapter removes the row from the screen.
			adapter.notifyDataSetChanged();
			break;
		}
	}
}
