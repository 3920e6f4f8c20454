/*
 * Loads a picture from the gallery or the camera, crops its centred square, shrinks it to the
 * avatar size and hands it to the user centre. onCreate runs loadBitmap, which calls decode twice
 * (first for bounds, then for pixels with a sample size), and then clipSquare. A null at any stage
 * shows a toast and finishes the activity. On confirm, the bitmap goes to UserCenterActivity if it
 * is alive and not finishing, otherwise to UserFragment. Either one displays the bitmap and
 * uploads it.
 */
package com.mc.monitor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.monitor.fragment.UserFragment;
import com.mc.util.ApplicationList;

import java.io.IOException;
import java.io.InputStream;

/**
 * 头像裁剪：显示相册（album，content uri）或拍照（camera，文件路径）得到的图片居中的正方形部分，
 * 确定后交给打开它的用户中心显示并上传
 */
public class ClipImageActivity extends Activity implements View.OnClickListener {
	/** 头像边长上限（像素） */
	private static final int FACE_SIZE = 300;
	/** 读入图片的边长上限（像素） */
	private static final int MAX_DECODE_SIZE = 1024;

	private Context context;
	private TextView activityTitle;
	private ImageButton backBtn, rightBtn;
	private ImageView clipImage;
	private Button confirmBtn, cancelBtn;
	/**
	 * Set in onCreate. A null result finishes the activity before the picture is shown.
	 */
	private Bitmap clipBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clip_image_layout);
		context = this;
		ApplicationList.getInstance().addActivity(this);

		activityTitle = (TextView) findViewById(R.id.title_bar_name);
		backBtn = (ImageButton) findViewById(R.id.title_top_left);
		rightBtn = (ImageButton) findViewById(R.id.title_top_right);
		clipImage = (ImageView) findViewById(R.id.clip_image_view);
		confirmBtn = (Button) findViewById(R.id.clip_confirm_btn);
		cancelBtn = (Button) findViewById(R.id.clip_cancel_btn);

		activityTitle.setText(getResources().getString(R.string.clip_image_text));
		rightBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		clipBitmap = clipSquare(loadBitmap());
		if (clipBitmap == null) {
			Toast.makeText(context, getResources().getString(R.string.load_image_fail_text), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		clipImage.setImageBitmap(clipBitmap);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clip_confirm_btn:
			// isFinishing is checked so that a user centre that is closing does not receive the
			// picture. UserFragment is the fallback, and if neither exists the picture is dropped.
			if (UserCenterActivity.instance != null && !UserCenterActivity.instance.isFinishing()) {
				UserCenterActivity.instance.setUserFace(clipBitmap);
				UserCenterActivity.instance.UploadHttpConn(clipBitmap);
			} else if (UserFragment.instance != null) {
				UserFragment.instance.setUserFace(clipBitmap);
				UserFragment.instance.UploadHttpConn(clipBitmap);
			}
			finish();
			break;
		case R.id.title_top_left:
		case R.id.clip_cancel_btn:
			finish();
			break;
		default:
			break;
		}
	}

	/** 按 album / camera 读入图片，过大时按2的幂缩小 */
	private Bitmap loadBitmap() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight and does not allocate pixels.
		options.inJustDecodeBounds = true;
		decode(options);
		// Non-positive sizes mean there was no source extra or the file could not be decoded.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = 1;
		// The sample size doubles until the longer side fits in 1024. For a 4000x3000 photo:
		// 4000/1 = 4000, 4000/2 = 2000, 4000/4 = 1000, so inSampleSize becomes 4 and the decode is
		// about 1000x750.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_DECODE_SIZE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return decode(options);
	}

	private Bitmap decode(BitmapFactory.Options options) {
		// Each pass re-reads the extras and reopens the source, because the stream used up by the
		// bounds pass cannot be rewound. If both extras are present, album wins.
		String album = getIntent().getStringExtra("album");
		String camera = getIntent().getStringExtra("camera");
		if (album != null) {
			InputStream in = null;
			try {
				in = getContentResolver().openInputStream(Uri.parse(album));
				return BitmapFactory.decodeStream(in, null, options);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (camera != null) {
			return BitmapFactory.decodeFile(camera, options);
		}
		return null;
	}

	/** 取居中的最大正方形，边长不超过 FACE_SIZE */
	static Bitmap clipSquare(Bitmap source) {
		if (source == null) {
			return null;
		}
		// The crop side is the shorter edge, offset by half of the spare length. For 1000x750 the
		// side is 750, x starts at 125 and y at 0.
		int side = Math.min(source.getWidth(), source.getHeight());
		Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2,
				side, side);
		// Only squares larger than 300 are scaled down, with filtering. Smaller ones keep their
		// size, so the result is never wider than 300.
		return side > FACE_SIZE ? Bitmap.createScaledBitmap(square, FACE_SIZE, FACE_SIZE, true) : square;
	}
}
