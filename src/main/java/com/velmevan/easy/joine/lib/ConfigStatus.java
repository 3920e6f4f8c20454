package com.velmevan.easy.joine.lib;

/**
 * 配网状态（SmartConfig2Activity 每次初始化时新建一个）
 */
public class ConfigStatus {
}
