/*
 * Turns HTML into its visible text with Jsoup and cuts it to a maximum length.
 */
package com.ixvoria.utils;

import com.ixvoria.base.config.Constants;

import org.jsoup.Jsoup;

public class HtmlUtils {

    public static String extractText(String htmlStr) {
        return extractText(htmlStr, Constants.HTML_ABSTRACT_MAXLENGTH);
    }

    /**
     * Empty input returns "" without parsing; e.g. maxLength 5 turns "<p>Hello world</p>" into
     * "Hello".
     */
    public static String extractText(String htmlStr, int maxLength) {
        if (StringUtils.isEmpty(htmlStr)) {
            return "";
        }
        String text = Jsoup.parse(htmlStr).text();
        if (text != null && text.length() > maxLength) {
            return text.substring(0, maxLength);
        }
        return text;
    }
}
