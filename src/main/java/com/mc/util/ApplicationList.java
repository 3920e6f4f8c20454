package com.mc.util;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

public class ApplicationList extends Application{
	//用于存放Activity
	private List<Activity> activityList = new LinkedList<Activity>();
	private static ApplicationList instance;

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
	
	//增加Activity
	public void addActivity(Activity activity){
		activityList.add(activity);
	}
	
	//关闭所有的Activity，退出应用程序
	public void applicationExit(){
		for(Activity activity : activityList){
			activity.finish();
		}
	}
	
}
