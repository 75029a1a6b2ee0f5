package com.valvanor.ccplus.utils;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static HTML helpers, plus a process-wide concurrent map for passing text between screens. The
 * map accepts no null keys or values.
 */
public class StringUtil {
    /**
     * Text handed from one screen to the next, such as "html_data" for WebActivity.
     */
    public static final Map<String, String> dataCache = new ConcurrentHashMap<>();

    /**
     * The title as a heading over the HTML.
     */
    public static String combine(String html, String title) {
        // The title is escaped and html is not. A null or empty title returns html unchanged. For
        // example, "A&B" gives <h3>A&amp;B</h3> followed by html.
        return TextUtils.isEmpty(title) ? html : "<h3>" + TextUtils.htmlEncode(title) + "</h3>" + html;
    }

    /**
     * A whole page around an HTML fragment.
     */
    public static String toHtml(String body) {
        // Adds a UTF-8 charset and a device-width viewport so the fragment renders at phone width.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body>"
                + body + "</body></html>";
    }
}
