/*
 * Computes order prices, shipping and trade numbers, and opens customer-service contact. A
 * delivery address's province is matched by prefix against the eastern and western lists to choose
 * both a shipping fee and a free-shipping threshold. calculateShippingFee compares the order
 * subtotal with that threshold, and getTotalWithShipping adds the result to the subtotal from
 * sumOrderPrice. The fee and threshold fields are public and mutable, so changing them at runtime
 * alters every later calculation. The QQ contact path checks for the app before opening a chat
 * link and shows a copy-number dialog if the launch fails.
 */
package com.beldenia.commerce.util;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.quavatra.base.util.ToastUtil;
import com.beldenia.commerce.module.model.order.CommerceOrderedModel;
import com.beldenia.commerce.module.settle.delivery.model.DeliveryAddressModel;
import com.beldenia.commerce.status.OrderStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/*
订单信息计算器
 */
public class OrderCalculator {

    // 各地区运费
    public static int regionFeeEastern = 6;  // 东部地区运费
    /**
     * Applies to every province that starts with none of the listed names.
     */
    public static int regionFeeDefault = 15; // 默认地区运费（中部）
    public static int regionFeeWestern = 20; // 边远地区（西部等）

    // 免邮门槛，达到此金额免运费
    public static int freeShippingEastern = 0;   // 东部免邮门槛（0=全部免邮）
    /**
     * With a threshold of 0, any non-negative subtotal ships free. A 0.0 subtotal to a
     * default-region province therefore pays no fee unless this value is raised.
     */
    public static int freeShippingDefault = 0; // 默认免邮门槛
    /**
     * With MAX_VALUE, no float total ever reaches the threshold, so western provinces always pay
     * the fee.
     */
    public static int freeShippingWestern = Integer.MAX_VALUE; // 边远地区默认不免邮

    // 定义东部省份（运费6元）
    private static String[] easternProvinces = new String[] {
            "江苏",
            "浙江",
            "安徽",
            "上海",
    };

    // 定义边远省份（最高运费20元）
    private static String[] westernProvinces = new String[] {
            "西藏",
            "青海",
            "内蒙古",
            "新疆",
            "海南",
            "宁夏",
    };

    /**
     * 获取订单运费
     *
     * @param deliveryAddress 收货地址
     * @return 运费金额
     */
    public static int getShippingFee(DeliveryAddressModel deliveryAddress) {
        // 1. 检查是否是东部地区
        for (int i = 0; i < easternProvinces.length; i++) {
            // Prefix matching lets full names such as 江苏省 or 上海市 match. province must not be null.
            if (deliveryAddress.province.startsWith(easternProvinces[i])) {
                return regionFeeEastern; // 东部固定运费6元
            }
        }

        // 2. 检查是否是边远地区
        for (int i = 0; i < westernProvinces.length; i++) {
            if (deliveryAddress.province.startsWith(westernProvinces[i])) {
                return regionFeeWestern;
            }
        }

        // 3. 其他地区返回默认运费（中部）
        return regionFeeDefault;
    }

    /**
     * 获取免邮门槛
     *
     * @param deliveryAddress 收货地址
     * @return 免邮门槛金额
     */
    public static int getFreeShippingThreshold(DeliveryAddressModel deliveryAddress) {
        // 检查是否是东部地区
        for (int i = 0; i < easternProvinces.length; i++) {
            // Uses the same lists, in the same order, as getShippingFee, so fee and threshold
            // always describe one region. Both loops must change together.
            if (deliveryAddress.province.startsWith(easternProvinces[i])) {
                return freeShippingEastern;
            }
        }

        // 检查是否是边远地区
        for (int i = 0; i < westernProvinces.length; i++) {
            if (deliveryAddress.province.startsWith(westernProvinces[i])) {
                return freeShippingWestern;
            }
        }

        // 其他地区返回默认免邮门槛
        return freeShippingDefault;
    }

    /*
    生成订单编号
     */
    public static String generateTradeNo() {
        // Ten digits of month to second. A random int is appended and the result is cut to 15
        // characters. For example "0315142530" and "-12345678" give "0315142530_1234".
        SimpleDateFormat df = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
        // The month-to-second text repeats each year, and two calls in the same second differ only
        // by the random part.
        String timestamp = df.format(new Date());
        String randomNumber = String.valueOf(new Random().nextInt());
        String orderNumber = timestamp + randomNumber;
        orderNumber = orderNumber.substring(0, 15);
        // A negative random int brings a '-', which is replaced by '_'.
        return orderNumber.replaceAll("-", "_");
    }

    /**
     * 联系客服QQ
     */
    public static void contactCustomerService(Context mContext) {
        // mqqwpa is the URI scheme the QQ app handles to open a chat with the given number.
        final String infoUrl = "mqqwpa://im/chat?chat_type=wpa&uin=" + OrderStatus.customerServiceQq;
        // Without the QQ app installed the chat link is not tried; a toast is shown instead.
        if (!isAppInstalled(mContext, "com.tencent.mobileqq")) {
            ToastUtil.showToast("请先安装QQ！", 0);
            return;
        }
        try {
            // If the launch throws, for example because no activity handles the scheme, a dialog
            // offers to copy the number instead.
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(infoUrl)));
        } catch (Exception e) {
            e.printStackTrace();
            showQqCopyDialog(mContext);
        }
    }

    private static void showQqCopyDialog(final Context mContext) {
        // The context must be able to show a dialog, such as an Activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("QQ客服打开失败，请手动添加客服账号：" + OrderStatus.customerServiceQq);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("复制QQ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ClipboardManager clipboardManager = (ClipboardManager) mContext
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setText(OrderStatus.customerServiceQq);
                ToastUtil.showShortToast("QQ号已复制");
            }
        });
        builder.show();
    }

    /**
     * 检测应用是否安装的方法
     */
    public static final boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm;
        boolean installed = false;
        try {
            pm = context.getPackageManager();
            // A package that isn't installed makes getApplicationInfo throw NameNotFoundException,
            // which is how absence is detected.
            pm.getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * 计算订单的价钱
     */
    public static float sumOrderPrice(List<CommerceOrderedModel> list) {
        // Unit price times count, summed; an empty list gives 0.
        float totalPrice = 0;
        for (int i = 0; i < list.size(); i++) {
            // getPrice is the unit price. A line at 12.5 with count 2 and one at 4.0 with count 3
            // give 25.0 + 12.0 = 37.0.
            float price = list.get(i).getPrice();
            totalPrice +=  price * list.get(i).count;
        }
        return totalPrice;
    }

    /**
     * 计算订单总价（包含运费）
     */
    public static float getTotalWithShipping(float subtotal, DeliveryAddressModel deliveryAddress) {
        // A 50.0 subtotal to 新疆 adds the 20 fee for 70.0. To 江苏 the 0 threshold keeps it at 50.0.
        return subtotal + calculateShippingFee(subtotal, deliveryAddress);
    }

    /**
     * 计算运费（根据订单总价和地址）
     */
    public static float calculateShippingFee(float orderTotal, DeliveryAddressModel deliveryAddress) {
        // With no address chosen yet, shipping is counted as 0.
        if (deliveryAddress == null) return 0;

        // 检查是否达到免邮门槛
        boolean freeShipping = orderTotal >= getFreeShippingThreshold(deliveryAddress);
        // The int fee widens to float. A 西藏 order of 1000.0 stays below the threshold and pays 20.
        return freeShipping ? 0 : getShippingFee(deliveryAddress);
    }

}
