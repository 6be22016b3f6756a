/*
 * Receives page-load progress and completion from either game view.
 */
package com.pribevik.utils;

public interface WebViewCallbacks {
    void onPageFinished();
    void onPageProgressChanged(int percent);
}
