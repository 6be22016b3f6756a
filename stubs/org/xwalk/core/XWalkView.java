// Stand-in for Crosswalk's XWalkView (org.xwalk.core), which no registry here serves. Crosswalk is a whole
// browser engine and is not rebuilt: this plain View renders nothing. A load reports progress 100 and the
// load's end to the resource client, posted to the main thread; the page's bridge objects are kept by name.
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class XWalkView extends View {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> javascriptInterfaces = new HashMap<>();
    private XWalkResourceClient resourceClient;
    private String url;
    private boolean timersPaused;
    private boolean destroyed;

    public XWalkView(Context context, Activity activity) {
        super(context);
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void addJavascriptInterface(Object object, String name) {
        javascriptInterfaces.put(name, object);
    }

    /** The object that the page reaches as window.NAME. */
    public Object getJavascriptInterface(String name) {
        return javascriptInterfaces.get(name);
    }

    public void load(final String url, String content) {
        this.url = url;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (resourceClient != null) {
                    resourceClient.onProgressChanged(XWalkView.this, 100);
                    resourceClient.onLoadFinished(XWalkView.this, url);
                }
            }
        });
    }

    public String getUrl() {
        return url;
    }

    public void pauseTimers() {
        timersPaused = true;
    }

    public void resumeTimers() {
        timersPaused = false;
    }

    public boolean areTimersPaused() {
        return timersPaused;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
