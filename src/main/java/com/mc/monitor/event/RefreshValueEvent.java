/*
 * Carries no data; only its class sets it apart from other NormalEvents.
 */
package com.mc.monitor.event;

public class RefreshValueEvent extends NormalEvent{
}
