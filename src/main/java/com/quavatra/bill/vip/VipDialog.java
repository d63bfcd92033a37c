/*
 * Builds and shows a two-button alert that either opens VipActivity or only closes. The confirm
 * button starts the VIP screen with the caller's activity as context and then dismisses itself;
 * the other button only dismisses.
 */
package com.quavatra.bill.vip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.quavatra.bill.vip.activity.VipActivity;

public class VipDialog {
    /**
     * Shows a dialog that offers to open the VIP purchase screen.
     */
    public static void showVipDialog(final Activity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setPositiveButton("", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(activity, VipActivity.class);
                activity.startActivity(intent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dialog is shown only while the caller is not finishing, because adding a window for
        // an activity that is going away fails.
        if (!activity.isFinishing()) {
            builder.show();
        }
    }

}
