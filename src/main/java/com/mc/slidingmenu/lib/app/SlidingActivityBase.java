/*
 * Declares what an activity hosting a sliding menu offers callers: opening the left or right menu,
 * returning to the main content, toggling, letting the action bar slide with the menu, setting the
 * view placed behind the content, and reaching the underlying SlidingMenu.
 */
package com.mc.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.mc.slidingmenu.lib.SlidingMenu;

public interface SlidingActivityBase {

    /**
     * 
     * 方法名：showMenu<br/>
     * 方法用法：显示菜单
     */
    public void showMenu();

    /**
     * 
     * 方法名：showContent<br/>
     * 方法用法：显示主要视图
     */
    public void showContent();

    /**
     * 
     * 方法名：showSecondaryMenu<br/>
     * 方法用法：显示右侧菜单
     */
    public void showSecondaryMenu();

    /**
     * 
     * 方法名：toggle<br/>
     * 方法用法：切换菜单
     */
    public void toggle();

    /**
     * 
     * 方法名：setSlidingActionBarEnabled<br/>
     * 方法用法：设置滑动动作栏
     * 
     * @param b
     */
    public void setSlidingActionBarEnabled(boolean b);

    /**
     * Three overloads set the view behind the content: by View with layout params, by View alone,
     * or by an int id.
     */
    public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

    public void setBehindContentView(View view);

    public void setBehindContentView(int id);

    /**
     * 
     * 方法名：getSlidingMenu<br/>
     * 方法用法：获取滑动菜单
     */
    public SlidingMenu getSlidingMenu();

}
