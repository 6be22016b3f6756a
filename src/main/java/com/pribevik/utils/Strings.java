/*
 * Looks up the app's string resources by name at run time, and URL-decodes text as UTF-8.
 */
package com.pribevik.utils;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Strings {

    /**
     * The app's string resource of that name.
     */
    public static String getString(Context context, String name) {
        // getIdentifier gives 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }

    /**
     * Decodes a URL-encoded UTF-8 string.
     */
    public static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this only hands back the undecoded input.
            return s;
        }
    }
}
