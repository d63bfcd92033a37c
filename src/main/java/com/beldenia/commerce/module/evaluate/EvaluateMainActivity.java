/*
 * Collects a review for one ordered product: text, a star level preset to 5, optional images and
 * an anonymous toggle. It submits them and finishes with RESULT_OK on success. The product arrives
 * as a serialized extra under "commerce", written by start, which launches with request code 100.
 * Results with request code 10000 are read as Matisse selections and turned into file paths. Those
 * paths go into the ImageAddAdapter, whose list becomes the review's images.
 */
package com.beldenia.commerce.module.evaluate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.util.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.beldenia.commerce.R;
import com.beldenia.commerce.util.ImageOptions;
import com.beldenia.commerce.common.CommerceSwipeBackActivity;
import com.beldenia.commerce.module.evaluate.adapter.ImageAddAdapter;
import com.beldenia.commerce.module.evaluate.model.EvaluateReviewModel;
import com.beldenia.commerce.module.evaluate.view.StarLevelView;
import com.beldenia.commerce.module.model.order.CommerceOrderedModel;
import com.zhihu.matisse.Matisse;

import java.util.ArrayList;
import java.util.List;

/**
 * 发表评论页面
 */
public class EvaluateMainActivity extends CommerceSwipeBackActivity implements View.OnClickListener {

    private TextView submitButton;
    private EditText editText;
    private CommerceOrderedModel orderedModel;
    private RecyclerView imageRecyclerView; // 展示图片的
    private ImageAddAdapter imageAdapter;
    private RelativeLayout anonymousLayout;
    private ImageView selectImage;
    private boolean anonymous = false; // 是否匿名
    private StarLevelView starLevelView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate_main);

        // This is read before initViews, which uses it to show the product's first image.
        orderedModel = (CommerceOrderedModel) getIntent().getSerializableExtra("commerce");
        initViews();
        setupAdapter();
        setListeners();
    }

    private void initViews() {
        submitButton = (TextView) findViewById(R.id.submit);
        editText = (EditText) findViewById(R.id.edit);
        starLevelView = (StarLevelView) findViewById(R.id.adapter_star_level);
        starLevelView.setEditable(true);
        starLevelView.setLevel(5);

        ImageView imageView = (ImageView) findViewById(R.id.pre_img);
        // Needs at least one entry in imgList, because index 0 is shown as the cover.
        ImageLoader.getInstance().displayImage(orderedModel.commerceType.imgList.get(0), imageView, ImageOptions.getListOptions());

        imageRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        imageRecyclerView.setLayoutManager(layoutManager);

        anonymousLayout = (RelativeLayout) findViewById(R.id.anonymousLayout);
        selectImage = (ImageView) findViewById(R.id.select_img);
    }

    private void setupAdapter() {
        imageAdapter = new ImageAddAdapter(imageRecyclerView);
        imageRecyclerView.setAdapter(imageAdapter);
    }

    private void setListeners() {
        submitButton.setOnClickListener(this);
        anonymousLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == submitButton) {
            // The text is trimmed, so input of only spaces counts as empty and blocks submission.
            String content = editText.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                ToastUtil.showShortToast("您还没有输入评价");
                return;
            }
            // The callback dismisses this loading indicator on both success and failure.
            showLoading("正在提交评价");
            EvaluateReviewModel reviewModel = new EvaluateReviewModel();
            reviewModel.anonymous = anonymous;
            reviewModel.content = content;
            reviewModel.images = imageAdapter.getImagePaths();
            // The cast to int drops any fractional part, so a level of 4.5 is stored as 4.
            reviewModel.level = (int) starLevelView.getLevel();
            reviewModel.specDes = orderedModel.getOrderedSpecDesExt();
            EvaluateUploader.submitEvaluate(orderedModel, reviewModel, getPackageName(), new SaveCallback() {
                @Override
                public void done(AVException e) {
                    dismissLoading();
                    if (e == null) {
                        // The result is set before finish so that the launching activity sees
                        // success in its onActivityResult.
                        setResult(Activity.RESULT_OK);
                        ToastUtil.showShortToast("评价成功");
                        finish();
                    } else {
                        ToastUtil.showShortToast("提交评价失败:" + e.getMessage());
                    }
                }
            });
        } else if (view == anonymousLayout) {
            // Flips the flag and swaps the check icon to match; the flag is read only when the
            // review is submitted.
            anonymous = !anonymous;
            if (anonymous) {
                selectImage.setImageResource(R.drawable.commerce_icon_selected);
            } else {
                selectImage.setImageResource(R.drawable.commerce_icon_unselect);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10000 with RESULT_OK is handled here. Each returned URI is resolved to
        // a path by ImageOptions.getPath before it is added.
        if (requestCode == 10000 && resultCode == Activity.RESULT_OK) {
            List<Uri> uriList = Matisse.obtainResult(data);
            ArrayList<String> datas = new ArrayList<>();
            for (int i = 0; i < uriList.size(); i++) {
                datas.add(ImageOptions.getPath(this, uriList.get(i)));
            }
            imageAdapter.addImages(datas);
            imageAdapter.notifyDataSetChanged();
        }
    }

    public static void start(Activity activity, CommerceOrderedModel orderedModel) {
        Intent intent = new Intent(activity, EvaluateMainActivity.class);
        intent.putExtra("commerce", orderedModel);
        // Request code 100 is the code the launching activity gets back with this screen's result.
        activity.startActivityForResult(intent, 100);
    }
}
