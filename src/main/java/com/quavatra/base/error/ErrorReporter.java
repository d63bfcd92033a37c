/*
 * Sends an error report to the AVOS cloud. It builds an ErrorModel from the type, code and result,
 * then, on a TaskExecutor thread, copies those fields and the app's package name into an AVObject
 * named after ErrorModel and saves it in the background.
 */
package com.quavatra.base.error;

import com.avos.avoscloud.AVObject;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.TaskExecutor;

public class ErrorReporter {

    public static void report(String errorType, int code, String errorResult) {
        final ErrorModel errorModel = new ErrorModel();
        errorModel.code = code;
        errorModel.result = errorResult;
        errorModel.type = errorType;
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AVObject object = new AVObject(ErrorModel.class.getSimpleName());
                object.put("code", errorModel.code);
                object.put("result", errorModel.result);
                object.put("type", errorModel.type);
                object.put("package_name", AppConfig.packageName);
                object.saveInBackground();
            }
        });
    }

}
