/*
 * Opens a screen for one commerce class. The static start() packs the class model into the intent
 * under the key "class". onCreate reads it back and passes it to a SubCommerceMainView, which
 * serves as the whole content view.
 */
package com.beldenia.commerce.activity.subclass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.beldenia.commerce.activity.subclass.view.SubCommerceMainView;
import com.beldenia.commerce.common.CommerceSwipeBackActivity;
import com.beldenia.commerce.module.model.CommerceClassModel;

public class SubClassCommerceMainActivity extends CommerceSwipeBackActivity {

    private SubCommerceMainView mainView;
    private CommerceClassModel classModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainView = new SubCommerceMainView(this);
        setContentView(mainView);
        // This expects extras written by start(). A launch without them has no extras bundle to
        // read the model from.
        classModel = (CommerceClassModel) getIntent().getExtras().getSerializable("class");
        mainView.loadCommerceClass(classModel);
    }

    public static void start(Context ctx, CommerceClassModel classModel) {
        Intent intent = new Intent(ctx, SubClassCommerceMainActivity.class);
        // This key must match the one read in onCreate.
        intent.putExtra("class", classModel);
        ctx.startActivity(intent);
    }

}
