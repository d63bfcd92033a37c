/*
 * A horizontal bar that adds its own EditText after whatever children the layout gives it.
 * showEditor reveals and focuses that field and raises the soft keyboard. exitEditMode receives
 * key events from the host, lowers the keyboard on back, and hides the field again unless comment
 * mode is set.
 */
package com.quavatra.forum.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 底部评论栏：布局里的子控件（text、send、replyCount）之外，自带一个输入框。
 * 评论模式（setIsComment(true)）下输入框一直显示，否则只在 showEditor 后显示。
 */
public class EmojiEditText extends LinearLayout {
    private EditText editText;
    private boolean isComment = false;

    public EmojiEditText(Context context) {
        this(context, null);
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        // Width 0 with weight 1 lets the field take whatever width the other children leave in the
        // row.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public EditText getEditText() {
        return editText;
    }

    public void setIsComment(boolean isComment) {
        this.isComment = isComment;
        editText.setVisibility(VISIBLE);
    }

    public void showEditor() {
        editText.setVisibility(VISIBLE);
        // Focus comes first, because the soft keyboard attaches to the focused view.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * 返回键收起键盘；非评论模式时同时隐藏输入框。
     */
    public void exitEditMode(int keyCode, KeyEvent event) {
        // Any other key leaves the field and the keyboard as they are.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field's window token tells the input method which window's keyboard to close.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
        if (!isComment) {
            editText.setVisibility(GONE);
        }
    }

    public CharSequence getText() {
        return editText.getText();
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }
}
