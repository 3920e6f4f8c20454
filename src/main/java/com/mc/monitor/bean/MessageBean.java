/*
 * Plain holder for one message with no validation; MessageListAdapter shows title, content and
 * time exactly as stored.
 */
package com.mc.monitor.bean;

/** 推送消息 */
public class MessageBean {
	private int id;
	private String title;
	private String content;
	/**
	 * A display string, not a timestamp, and nothing here parses or checks its format.
	 */
	private String time;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
