/*
 * Gathers link fields through setters, and show sends them as a single plain-text ACTION_SEND
 * inside a chooser.
 */
package com.valvanor.ccplus.widget;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares a link through Android's own share chooser.
 */
public class ShareDialog {
    private final Activity activity;
    private String shareUrl, shareTitle, shareContent, shareImageUrl;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public void setShareImageUrl(String shareImageUrl) {
        this.shareImageUrl = shareImageUrl;
    }

    public void show() {
        // For example, content "Hi", url "u" and no image give "Hi u". An unset content or url
        // prints as the word null. The image URL goes in as text and is not attached.
        String text = shareContent + " " + shareUrl + (shareImageUrl == null ? "" : " " + shareImageUrl);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, shareTitle)
                .putExtra(Intent.EXTRA_TEXT, text);
        // shareTitle serves as both the subject and the chooser heading.
        activity.startActivity(Intent.createChooser(send, shareTitle));
    }
}
