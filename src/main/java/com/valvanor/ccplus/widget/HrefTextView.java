/*
 * TextView that renders HTML, with an optional tag handler for custom tags, and makes its links
 * clickable.
 */
package com.valvanor.ccplus.widget;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for HTML text whose links show and open on a tap.
 */
public class HrefTextView extends TextView {
    public HrefTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHrefText(String html, Html.TagHandler tagHandler) {
        setText(Html.fromHtml(html, null, tagHandler));
        // Without LinkMovementMethod the link spans show, but taps on them do nothing.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
