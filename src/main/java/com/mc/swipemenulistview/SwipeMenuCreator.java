/*
 * Callback whose single method receives a SwipeMenu to fill in.
 */
package com.mc.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
