/*
 * Handles the delayed broadcasts scheduled by SystemAlarmRefresh. A "value" action clears the
 * StaticMember sending flag and posts a device refresh event. It also posts a value refresh event
 * when the isValue extra is true. A "start" action does nothing.
 */
package com.mc.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mc.monitor.event.RefreshDeviceEvent;
import com.mc.monitor.event.RefreshValueEvent;

import org.greenrobot.eventbus.EventBus;

public class RefreshReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 接受广播事件
        if (intent.getAction().equals("value")) {
            StaticMember.isSending = false;
            boolean isValue = intent.getBooleanExtra("isValue", false);

            // 执行发出指令后设置的定时器事件
            EventBus.getDefault().post(new RefreshDeviceEvent());
            if (isValue) {
                EventBus.getDefault().post(new RefreshValueEvent());
            }

        } else if (intent.getAction().equals("start")) {
        }

    }
}
