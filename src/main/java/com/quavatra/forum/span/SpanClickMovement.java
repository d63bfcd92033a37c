/*
 * Movement method for TextViews that sends touches to ClickableSpan links or ClickableImageSpan
 * images. On ACTION_DOWN the span under the finger is selected, and on ACTION_UP it is clicked.
 * getInstance creates one shared instance on first use.
 */
package com.quavatra.forum.span;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 可点击文本
 */
public class SpanClickMovement extends LinkMovementMethod {
    private static SpanClickMovement instance;

    public static SpanClickMovement getInstance() {
        if (instance == null) {
            instance = new SpanClickMovement();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable text, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Converts view coordinates to text layout coordinates by removing padding and adding
            // scroll; with x 50, left padding 10 and scrollX 0, x becomes 40.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = text.getSpans(off, off, ClickableSpan.class);
            ClickableImageSpan[] images = text.getSpans(off, off, ClickableImageSpan.class);
            // A link at the same offset takes priority over an image, and only the first span
            // found is used.
            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(text, text.getSpanStart(link[0]), text.getSpanEnd(link[0]));
                }
                return false;
            }
            if (images.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    images[0].onSpanClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(text, text.getSpanStart(images[0]), text.getSpanEnd(images[0]));
                }
                return false;
            }
            // A touch over neither kind of span clears the selection.
            Selection.removeSelection(text);
        }
        // Returns false on every path, even after a click, so the touch is reported as not
        // handled.
        return false;
    }
}
