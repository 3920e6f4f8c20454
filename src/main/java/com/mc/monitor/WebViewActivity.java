/*
 * Shows the page named by the "url" extra in a WebView, with the "title" extra in the title bar.
 * The back button closes the screen. Without a url the WebView stays blank.
 */
package com.mc.monitor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mc.util.ApplicationList;

/**
 * 网页页面：标题栏显示 title，WebView 打开 url（from=1 表示来自帮助中心）
 */
public class WebViewActivity extends Activity implements View.OnClickListener {
	private TextView activityTitle;
	private ImageButton backBtn, rightBtn;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_layout);
		ApplicationList.getInstance().addActivity(this);
		activityTitle = (TextView) findViewById(R.id.title_bar_name);
		backBtn = (ImageButton) findViewById(R.id.title_top_left);
		rightBtn = (ImageButton) findViewById(R.id.title_top_right);
		webView = (WebView) findViewById(R.id.web_view);

		// A missing title extra passes null, which a TextView shows as empty text.
		activityTitle.setText(getIntent().getStringExtra("title"));
		backBtn.setOnClickListener(this);
		rightBtn.setVisibility(View.GONE);
		// 链接在本页面内打开
		webView.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_top_left:
			finish();
			break;
		default:
			break;
		}
	}
}
