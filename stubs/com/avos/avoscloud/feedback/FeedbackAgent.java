// Stands in for LeanCloud's SDK: user feedback, kept in the local store and shown in a dialog.
package com.avos.avoscloud.feedback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;

import java.util.List;

public class FeedbackAgent {
    private final Context context;
    private FeedbackThread thread;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    /** Reloads the thread from the store. */
    public void sync() {
        AVObject object = null;
        try {
            List<AVObject> found = new AVQuery<AVObject>("FeedbackThread").limit(1).find();
            object = found.isEmpty() ? null : found.get(0);
        } catch (AVException e) {
            e.printStackTrace();
        }
        thread = new FeedbackThread(object != null ? object : new AVObject("FeedbackThread"));
    }

    public FeedbackThread getDefaultThread() {
        if (thread == null) {
            sync();
        }
        return thread;
    }

    /** Shows the messages sent so far and a box to send another. */
    public void startDefaultThreadActivity() {
        final FeedbackThread current = getDefaultThread();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView history = new TextView(context);
        history.setText(TextUtils.join("\n", current.messages()));
        layout.addView(history);
        final EditText input = new EditText(context);
        input.setHint("请输入您的意见或建议");
        layout.addView(input);
        // Shows an AlertDialog over the given context, where LeanCloud's agent starts its own
        // feedback activity; Send stores the trimmed text only when it is not blank, and Close
        // discards it.
        new AlertDialog.Builder(context)
                .setTitle("意见反馈")
                .setView(layout)
                .setPositiveButton("发送", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();
                        if (text.length() > 0) {
                            current.send(text);
                        }
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }
}
