/*
 * Handles JPush custom-message broadcasts: each message is stored as a MessageBean with a local
 * timestamp, the shared unread count StaticMember.msgNumber goes up by one, the main screen's dot
 * is refreshed, and a dialog shows the text if HomeActivity or MainActivity is in front.
 */
package com.mc.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.mc.monitor.HomeActivity;
import com.mc.monitor.MainActivity;
import com.mc.monitor.bean.MessageBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * JPush 自定义消息：存入消息库，未读数加一，更新控制台红点，应用在前台时弹出提示
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Any other action, or an intent without extras, is ignored.
		if (!JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()) || bundle == null) {
			return;
		}
		String title = bundle.getString(JPushInterface.EXTRA_TITLE);
		String content = bundle.getString(JPushInterface.EXTRA_MESSAGE);
		MessageBean bean = new MessageBean();
		bean.setId(messageId(bundle.getString(JPushInterface.EXTRA_MSG_ID)));
		bean.setTitle(title == null ? "" : title);
		bean.setContent(content == null ? "" : content);
		bean.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
		new MessageDataBaseHelper(context).doRecord(bean);

		StaticMember.msgNumber++;
		if (MainActivity.instance != null) {
			MainActivity.instance.updatePointVisible();
		}
		if ((HomeActivity.instance != null && HomeActivity.isForeground)
				|| (MainActivity.instance != null && MainActivity.isForeground)) {
			new PushDialog(context).showPushDialog(bean.getContent());
		}
	}

	/** 消息编号存为整数：取 JPush 消息号，没有时取当前秒数 */
	private static int messageId(String msgId) {
		try {
			// Example: id 2147483648 becomes 1 after the modulo; a null or non-numeric id falls
			// back to the current epoch seconds.
			return (int) (Long.parseLong(msgId) % Integer.MAX_VALUE);
		} catch (Exception e) {
			return (int) (System.currentTimeMillis() / 1000);
		}
	}
}
