/*
 * Schedules a one-shot broadcast to RefreshReceiver ten seconds from now with the given action,
 * waking the device if it is asleep.
 */
package com.mc.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mc.monitor.MainApp;

import java.util.Calendar;

public class SystemAlarmRefresh {

    public static void setSystemAlarmRefresh(String action,
            boolean isValue) {
        Context context = MainApp.getSystemContext();
        Intent intent = new Intent(context, RefreshReceiver.class);
        // The isValue extra is attached only when true; the receiver treats a missing extra as
        // false, so both cases read the same.
        if (isValue) {
            Bundle bundle = new Bundle();
            // 放入一个boolean值
            bundle.putBoolean("isValue", isValue);
            intent.putExtras(bundle);
        }
        intent.setAction(action);
        // Request code 0 with FLAG_UPDATE_CURRENT yields one PendingIntent per action.
        // AlarmManager.set replaces an alarm with an equal PendingIntent, so repeated calls
        // postpone the broadcast instead of stacking it.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // 10秒后通过PendingIntent执行广播发送
        calendar.add(Calendar.SECOND, 10);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        
    }
}
