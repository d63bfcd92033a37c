/*
 * Collects a name, a description and an optional icon, then creates a forum board. Submit shows a
 * loading view, and a TaskExecutor task uploads the icon, if there is one, through
 * RemoteRepository.uploadFile, builds a ForumModel and saves it with saveForums. Success closes
 * the screen. Picking an icon runs ACTION_GET_CONTENT, then ImageUtils.cropImage, then a crop
 * result that is saved to a file whose path goes into imagePath and is previewed.
 */
package com.quavatra.forum.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.DrawableUtils;
import com.quavatra.base.util.TaskExecutor;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.common.ImageHelper;
import com.quavatra.common.ImageUtils;
import com.quavatra.forum.R;
import com.quavatra.forum.data.RemoteRepository;
import com.quavatra.forum.model.ForumModel;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CreateForumActivity extends BaseSwipeBackActivity implements
		View.OnClickListener {
	private EditText nameEdit;
	private EditText descriptionEdit;
	private TextView submitView;
	private ImageView backButton;
	private LinearLayout imageLayout;
	private ImageView iconView;
	/**
	 * Local file path of the cropped icon; it stays null until a crop is saved, and null means the
	 * board is created without an icon.
	 */
	private String imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_forum);
		initViews();
		bindListeners();
	}

	private void initViews() {
		nameEdit = (EditText) findViewById(R.id.etName);
		descriptionEdit = (EditText) findViewById(R.id.etDes);
		submitView = (TextView) findViewById(R.id.tvAsk);
		backButton = (ImageView) findViewById(R.id.imgBack);
		imageLayout = (LinearLayout) findViewById(R.id.imgLayout);
		iconView = (ImageView) findViewById(R.id.icon);
		imageLayout.setBackgroundDrawable(DrawableUtils.createStateDrawable(
				new ColorDrawable(Color.WHITE),
				new ColorDrawable(-2039584)));
	}

	private void bindListeners() {
		submitView.setOnClickListener(this);
		backButton.setOnClickListener(this);
		imageLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == submitView) {
			// Only the name is required; an empty description is accepted.
			if (TextUtils.isEmpty(nameEdit.getText())) {
				ToastUtil.showShortToast("请输入板块名");
				return;
			}
			showLoading("正在创建板块");
			TaskExecutor.execute(new Runnable() {

				@Override
				public void run() {
					// uploadFile is called inside the background task and its returned URL is used
					// directly as iconUrl.
					String url = imagePath == null ? null : RemoteRepository.uploadFile(imagePath);
					ForumModel forum = new ForumModel();
					// name and description are filled from their own input fields.
					forum.description = descriptionEdit.getText().toString();
					forum.name = nameEdit.getText().toString();
					// iconUrl stores the uploaded icon's URL.
					forum.iconUrl = url;
					// Every board created here gets the same fixed age range.
					forum.minAge = 18;
					forum.maxAge = 100;
					RemoteRepository.saveForums(new SaveCallback() {

						@Override
						public void done(AVException e) {
							if (e == null) {
								ToastUtil.showShortToast("创建成功");
								hideLoading();
								finish();
							} else {
								// On failure the screen stays open.
								hideLoading();
								ToastUtil.showShortToast("创建失败："
										+ e.getMessage());
							}
						}
					}, forum);
				}
			});
		} else if (v == backButton) {
			finish();
		} else if (v == imageLayout) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/jpeg");
			// Both branches launch the same intent, and onActivityResult handles the two request
			// codes the same way.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				startActivityForResult(intent, 3);
			} else {
				startActivityForResult(intent, 0);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// A cancelled pick is ignored; otherwise the picked URI is handed to the crop step.
		case 3:
			if (resultCode != Activity.RESULT_CANCELED) {
				ImageUtils.cropImage(this, data.getData());
			}
			break;
		case 0:
			if (resultCode != Activity.RESULT_CANCELED) {
				ImageUtils.cropImage(this, data.getData());
			}
			break;
		case 2:
			// result of the crop step
			if (resultCode == Activity.RESULT_OK) {
				Bitmap photo;
				try {
					// The cropped bitmap is read from the shared ImageUtils.cropUri. If reading
					// fails, a toast is shown and imagePath keeps its earlier value.
					photo = MediaStore.Images.Media.getBitmap(
							this.getContentResolver(), ImageUtils.cropUri);
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.showShortToast("错误：" + e.getMessage());
					return;
				}

				// 图片保存到本地，得到图片路径
				imagePath = ImageUtils.saveBitmap(photo);
				// imagePath has already been overwritten here, so a failed save also drops any
				// icon chosen earlier.
				if (imagePath == null) {
					ToastUtil.showShortToast("图片保存失败");
					return;
				}
				ImageLoader.getInstance().displayImage("file:///" + imagePath,
						iconView, ImageHelper.avatarOptions());
			}
			break;
		}
	}
}
