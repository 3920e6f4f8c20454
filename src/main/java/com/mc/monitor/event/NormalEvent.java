package com.mc.monitor.event;

//普通事件
public class NormalEvent {
}
