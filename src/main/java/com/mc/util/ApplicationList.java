/*
 * Keeps a process-wide list of live activities so that all of them can be finished at once.
 * addActivity records each activity and registers lifecycle callbacks that drop an activity from
 * the list when it is destroyed. applicationExit calls finish on every activity still in the list.
 */
package com.mc.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.List;

public class ApplicationList extends Application{
	//用于存放Activity
	private List<Activity> activityList = new LinkedList<Activity>();
	private static ApplicationList instance;
	//已登记销毁回调的应用
	private Application watched;

	//单例模式
	private ApplicationList(){
		
	}
	
	//获取单例对象
	public static ApplicationList getInstance(){
		if(instance == null){
			instance = new ApplicationList();
		}
		return instance;
	}
	
	//增加Activity，它销毁时移除
	public void addActivity(Activity activity){
		activityList.add(activity);
		// Compares by identity, so callbacks are registered again only when the owning Application
		// differs from the last one seen; repeated adds from the same Application reuse that
		// registration.
		if(watched != activity.getApplication()){
			watched = activity.getApplication();
			watched.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks(){
				public void onActivityDestroyed(Activity a){
					activityList.remove(a);
				}
				public void onActivityCreated(Activity a, Bundle b){}
				public void onActivityStarted(Activity a){}
				public void onActivityResumed(Activity a){}
				public void onActivityPaused(Activity a){}
				public void onActivityStopped(Activity a){}
				public void onActivitySaveInstanceState(Activity a, Bundle b){}
			});
		}
	}
	
	//关闭所有的Activity，退出应用程序
	public void applicationExit(){
		for(Activity activity : activityList){
			activity.finish();
		}
	}
	
}
