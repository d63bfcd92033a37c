/*
 * Shows one shipment's tracking: a timeline list of its items, the carrier's icon and name, and
 * the waybill number with a copy button. start() passes the model as a serializable extra under
 * "express". onCreate reads it before any view is built, because initViews uses it for the adapter
 * and the header.
 */
package com.beldenia.commerce.module.order.express;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.util.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.beldenia.commerce.R;
import com.beldenia.commerce.util.ImageOptions;
import com.beldenia.commerce.common.CommerceSwipeBackActivity;
import com.beldenia.commerce.module.order.express.adapter.ExpressTimelineAdapter;
import com.beldenia.commerce.network.ExpressApi;
import com.beldenia.commerce.network.express.ExpressModel;

public class ExpressMainActivity extends CommerceSwipeBackActivity implements View.OnClickListener{
    private RecyclerView recyclerView;
    private ExpressModel expressModel;
    private TextView copyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        expressModel = (ExpressModel) getIntent().getExtras().getSerializable("express");
        setContentView(R.layout.activity_express_main);
        initViews();
        bindData();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(new ExpressTimelineAdapter(expressModel.itemList));

        ImageView comIconView = (ImageView) findViewById(R.id.com_img);
        // The icon URL is built from the carrier's display name, and Universal Image Loader
        // fetches it asynchronously into the view using the shared display options.
        ImageLoader.getInstance().displayImage(ExpressApi.companyIconUrl(expressModel.comNameCn), comIconView,
                ImageOptions.displayOptions());

        ((TextView) findViewById(R.id.company)).setText(expressModel.comNameCn);
        ((TextView) findViewById(R.id.expressid)).setText("运单号：" + expressModel.expressId);
        copyButton = ((TextView) findViewById(R.id.expressid_copy));
    }

    private void bindData(){
        // Only the copy view gets this listener, and onClick also checks identity, so any other
        // view routed here does nothing.
        copyButton.setOnClickListener(this);
    }

    public static void start(Context ctx, ExpressModel model) {
        Intent intent = new Intent(ctx, ExpressMainActivity.class);
        intent.putExtra("express", model);
        // Plain startActivity, so no result comes back, unlike the order detail screen.
        ctx.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if(view == copyButton){
            ClipboardManager cManager = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the bare express id, without the label prefix shown in the text view.
            cManager.setText(expressModel.expressId);
            ToastUtil.showShortToast("快递单号已复制到粘贴板");
        }
    }
}
