/*
 * Builds bottom-anchored share menus from the pop_share_grid layout, whose cancel text and four
 * option views, layout1 to layout4, are wired to ImageShareHelper and ShareIntentHelper calls.
 * showShareDialog and showShareDialogWithUrls host the menu in a Dialog stretched to full width at
 * the bottom of the screen, and showSharePopup hosts it in a PopupWindow. Every option dismisses
 * its host before starting its share. After wiring the options, each method passes the toplayout
 * container to springChildren, so its children slide up into place one after another.
 */
package com.quavatra.common;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringChain;
import com.quavatra.base.R;
import com.quavatra.base.listener.DebouncedClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.ToastUtil;
import com.quavatra.base.view.WarpLinearLayout;
import com.quavatra.share.ImageShareHelper;
import com.quavatra.share.ShareIntentHelper;

import java.io.File;
import java.util.List;

/**
 * 分享对话框
 */

public class ShareDialogHelper {

    /**
     * 分享图片
     * @param context 上下文
     * @param bitmap 分享的图片
     * @param type 0 或 2 时居中排列, 2 时隐藏第三项
     * @param id 保存路径的关键字
     */
    public static void showShareDialog(final View context, final Bitmap bitmap, final int type, final String id) {
        // The dialog is shown before any content exists, and contentView is only attached as the
        // last step of this method.
        final Dialog dialog = new Dialog(context.getContext(), R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        View contentView = LayoutInflater.from(context.getContext()).inflate(com.quavatra.forum.R.layout.pop_share_grid, null);
        final WarpLinearLayout layout = (WarpLinearLayout) contentView.findViewById(com.quavatra.forum.R.id.toplayout);
        // Any type other than 0 or 2 leaves WarpLinearLayout with its default arrangement.
        if (type == 0 || type == 2) layout.setGrivate(2);

        ((TextView) contentView.findViewById(com.quavatra.forum.R.id.tvShareCancel)).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
            }
        });

        contentView.findViewById(com.quavatra.forum.R.id.layout1).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                // The bitmap is checked at click time rather than when the dialog opens, because
                // it may be recycled while the dialog is up. A null or recycled bitmap produces a
                // failure toast instead of a share.
                if (bitmap == null || bitmap.isRecycled()){
                    ToastUtil.showShortToast("分享失败");
                }else {
                    // The second argument is 0 here, while the popup's layout2 passes 1 to the
                    // same call.
                    ImageShareHelper.shareBitmapToWx(context, 0, bitmap);
                }
            }
        });

        contentView.findViewById(com.quavatra.forum.R.id.layout2).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                // This option shares a PNG file rather than the bitmap. Its path is
                // AppConfig.deviceId + "share_img/share_img" + id + ".png", so id "42" ends in
                // share_img42.png, and the file is neither created nor checked here.
                ImageShareHelper.shareFileToTimeline(context, new File(AppConfig.deviceId + "share_img/share_img" + id + ".png"));
            }
        });

        // layout3 shares that same PNG path through shareImageToQq, and type 2 hides it.
        final View wechat = contentView.findViewById(com.quavatra.forum.R.id.layout3);
        if (type == 2) wechat.setVisibility(View.GONE);else wechat.setVisibility(View.VISIBLE);
        wechat.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                // The anchor view's context must be an Activity for this cast to succeed.
                ShareIntentHelper.shareImageToQq((Activity) context.getContext(), AppConfig.deviceId + "share_img/share_img" + id + ".png");
            }
        });

        // layout4 is always hidden here, so its listener runs only if the view is made visible
        // again elsewhere.
        View qq = contentView.findViewById(com.quavatra.forum.R.id.layout4);
        qq.setVisibility(View.GONE);
        qq.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                ShareIntentHelper.shareSiteToQq((Activity) context.getContext(), AppConfig.deviceId + "share_img/share_img" + id + ".png");
            }
        });

        // The animation starts before the content is attached to the dialog, and it moves the
        // children only through translationY.
        springChildren(layout);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(com.quavatra.forum.R.style.PopupAnimation);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Bottom gravity together with MATCH_PARENT width makes a full-width bottom sheet, and
        // onWindowAttributesChanged pushes these attributes to the window.
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(lp);

        dialog.setContentView(contentView);
    }

    /**
     * 以底部弹窗分享图片
     * @param context 上下文
     * @param bitmap 图片
     */
    public static void showSharePopup(final View context, final Bitmap bitmap) {
        final PopupWindow popupWindow = new PopupWindow();
        // Width comes from AppConfig.screenWidth rather than MATCH_PARENT. Being focusable,
        // touchable outside and given a background drawable lets an outside tap or the back key
        // dismiss the popup.
        popupWindow.setWidth(AppConfig.screenWidth);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(com.quavatra.forum.R.style.PopupAnimation);

        View contentView = LayoutInflater.from(context.getContext()).inflate(com.quavatra.forum.R.layout.pop_share_grid, null);
        final WarpLinearLayout layout = (WarpLinearLayout) contentView.findViewById(com.quavatra.forum.R.id.toplayout);
        // The options are always centred here, whereas in showShareDialog the type decides.
        layout.setGrivate(2);

        ((TextView) contentView.findViewById(com.quavatra.forum.R.id.tvShareCancel)).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                popupWindow.dismiss();
            }
        });

        contentView.findViewById(com.quavatra.forum.R.id.layout1).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                popupWindow.dismiss();
                if (bitmap == null || bitmap.isRecycled()){
                    ToastUtil.showShortToast("分享失败");
                }else {
                    ImageShareHelper.shareBitmapToWx(context, 0, bitmap);
                }
            }
        });

        contentView.findViewById(com.quavatra.forum.R.id.layout2).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                popupWindow.dismiss();
                // Unlike showShareDialog, layout2 here shares the in-memory bitmap with argument
                // 1, guarded by the same null and recycled check.
                if (bitmap == null || bitmap.isRecycled()){
                    ToastUtil.showShortToast("分享失败");
                }else {
                    ImageShareHelper.shareBitmapToWx(context, 1, bitmap);
                }
            }
        });

        View wechat = contentView.findViewById(com.quavatra.forum.R.id.layout3);
        // layout3 and layout4 are hidden. Their paths use the fixed name share_img.png without an
        // id.
        wechat.setVisibility(View.GONE);
        wechat.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                popupWindow.dismiss();
                ShareIntentHelper.shareImageToQq((Activity) context.getContext(), AppConfig.deviceId + "share_img/share_img.png");
            }
        });

        View qq = contentView.findViewById(com.quavatra.forum.R.id.layout4);
        qq.setVisibility(View.GONE);
        qq.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                popupWindow.dismiss();
                ShareIntentHelper.shareSiteToQq((Activity) context.getContext(), AppConfig.deviceId + "share_img/share_img.png");
            }
        });

        springChildren(layout);

        popupWindow.setContentView(contentView);
        // Anchored at the bottom of the window that holds the given view, with no offset.
        popupWindow.showAtLocation(context, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shares a web page link rather than an image. layout1 and layout2 call shareWebpageToWx with
     * 0 and 1, layout3 calls shareLinkToQq and layout4 calls shareLinkToQzone. All four options
     * stay visible, and setGrivate is not called, so the layout keeps its default arrangement.
     */
    public static void showShareDialogWithUrls(final View context, int[] address, final String targetUrl, final String title, final String summary, final String imageUrl) {
        final Dialog dialog = new Dialog(context.getContext(), com.quavatra.forum.R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        View contentView = LayoutInflater.from(context.getContext()).inflate(com.quavatra.forum.R.layout.pop_share_grid, null);
        final WarpLinearLayout layout = (WarpLinearLayout) contentView.findViewById(com.quavatra.forum.R.id.toplayout);

        ((TextView) contentView.findViewById(com.quavatra.forum.R.id.tvShareCancel)).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
            }
        });

        contentView.findViewById(com.quavatra.forum.R.id.layout1).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                ImageShareHelper.shareWebpageToWx(context.getContext(), 0, targetUrl, title, summary, imageUrl);
            }
        });

        contentView.findViewById(com.quavatra.forum.R.id.layout2).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                ImageShareHelper.shareWebpageToWx(context.getContext(), 1, targetUrl, title, summary, imageUrl);
            }
        });

        contentView.findViewById(com.quavatra.forum.R.id.layout3).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                ShareIntentHelper.shareLinkToQq((Activity) context.getContext(), targetUrl, title, summary, imageUrl);
            }
        });

        contentView.findViewById(com.quavatra.forum.R.id.layout4).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                ShareIntentHelper.shareLinkToQzone((Activity) context.getContext(), targetUrl, title, summary, imageUrl);
            }
        });

        springChildren(layout);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(com.quavatra.forum.R.style.PopupAnimation);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(lp);

        dialog.setContentView(contentView);
    }

    // 子视图依次从下方弹入的弹簧动画
    public static void springChildren(final ViewGroup layoutContainer) {
        // Rebound's arguments are main tension 40 and friction 6 for the control spring, and
        // attachment tension 50 and friction 7 for the springs that follow their neighbour.
        final SpringChain springChain = SpringChain.create(40, 6, 50, 7);
        int count = layoutContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            final View v = layoutContainer.getChildAt(i);
            // One spring is added per child in child order, so the chain follows the layout order,
            // and each listener moves only its own child.
            springChain.addSpring(new SimpleSpringListener() {
                @Override
                public void onSpringUpdate(Spring spring) {
                    float val = (float) spring.getCurrentValue();
                    v.setTranslationY(val);
                }
            });
        }

        List<Spring> springs = springChain.getAllSprings();
        for (int i = 0; i < springs.size(); i++) {
            Spring spring = springs.get(i);
            // Every spring starts at 400, which places each child 400 pixels below its laid-out
            // position.
            spring.setCurrentValue(400);
        }
        // Spring 0 becomes the control and its target is set to 0. The first child rises to its
        // place and each later spring chases its predecessor, so the children arrive one after
        // another.
        springChain.setControlSpringIndex(0).getControlSpring().setEndValue(0f);
    }
}
