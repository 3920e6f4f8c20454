/*
 * Only item and url can be read back; id, header, itemContent and parentId have setters only.
 * HelpListSectionedAdapter shows item as the row title and takes section titles from its own
 * headers list.
 */
package com.mc.monitor.bean;

/**
 * 帮助中心文章：所在分组标题、文章标题、内容与网页地址
 */
public class HelpBean {
	private int id;
	private String header;
	private String item;
	private String itemContent;
	private String url;
	private int parentId;
	public void setId(int id) {
		this.id = id;
	}
	public void setHeader(String header) {
		this.header = header;
	}
	public String getItem() {
		return item;
	}
	public void setItem(String item) {
		this.item = item;
	}
	public void setItemContent(String itemContent) {
		this.itemContent = itemContent;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setParentId(int parentId) {
		this.parentId = parentId;
	}
}
