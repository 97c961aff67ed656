/*
 * Inflates activity_main and keeps typed references to its root FrameLayout, progress bar and web
 * view, so callers inflate once and then read the public fields instead of looking the views up.
 */
package com.app.babyyuce.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.app.babyyuce.R;

/**
 * What view binding generates for res/layout/activity_main.xml
 */
public final class ActivityMainBinding {
  private final FrameLayout rootView;
  public final ProgressBar progressBar;
  public final WebView webView;

  private ActivityMainBinding(FrameLayout rootView, ProgressBar progressBar, WebView webView) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.webView = webView;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    // With no parent the root is not attached here, and its layout params are not resolved against
    // a container.
    View root = inflater.inflate(R.layout.activity_main, null, false);
    // The cast throws ClassCastException if the layout root is not a FrameLayout, and an id
    // missing from the layout leaves its field null.
    return new ActivityMainBinding((FrameLayout) root, root.findViewById(R.id.progressBar), root.findViewById(R.id.webView));
  }
}
