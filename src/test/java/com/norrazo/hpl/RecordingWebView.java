/*
 * Shadow that records scripts sent to a WebView, so tests can check them in order.
 */
package com.norrazo.hpl;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every script sent to a WebView, in order (robolectric.properties installs it). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Package-private so tests in this package can read the recorded list.
     */
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Recording before delegating leaves the normal shadow behaviour unchanged.
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
