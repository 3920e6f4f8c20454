/*
 * Delivers one request's result.
 */
package com.mc.utils.Http;

/**
 * 网络请求的回调：在主线程收到服务器返回的内容，失败时为null
 */
public interface HttpRequestCallback<T> {
	public void onResult(T result);
}
