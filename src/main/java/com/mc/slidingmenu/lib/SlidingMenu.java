package com.mc.slidingmenu.lib;

/** The sliding menu that {@link com.mc.slidingmenu.lib.app.SlidingActivityBase} hands out. */
public class SlidingMenu {
}
