package com.sollavo.core.utils;

import android.text.Html;
import android.text.SpannableStringBuilder;

/** Turns the server's HTML descriptions into styled text whose links stay clickable (URLSpan). */
public final class HtmlConverterHelper {

    private HtmlConverterHelper() {
    }

    /** Plain line breaks are kept as breaks; trailing blank lines from paragraphs are dropped. */
    public static CharSequence convert(String html) {
        SpannableStringBuilder text = new SpannableStringBuilder(
                Html.fromHtml(html.replace("\n", "<br>"), Html.FROM_HTML_MODE_COMPACT));
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) end--;
        return text.delete(end, text.length());
    }
}
