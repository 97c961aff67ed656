/*
 * The start, with Robolectric standing in for the Android device: StubServer serves the folder that
 * stub.site names, MainActivity starts, and what its screen shows once it settles is printed.
 */
package com.app.babyyuce.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.app.babyyuce.MainActivity;
import com.app.babyyuce.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        try (StubServer server = new StubServer(Paths.get(System.getProperty("stub.site")))) {
            WebView webView = startAndSettle().findViewById(R.id.webView);
            settle(() -> false, 1000); // for the update check
            System.out.println("web view loaded: " + shadowOf(webView).getLastLoadedUrl());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("dialog: " + describe(dialog));
                }
            }
        }
    }

    /** Starts MainActivity and runs it until its web view loaded a page or a dialog shows. */
    public static MainActivity startAndSettle() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        settle(() -> shadowOf(webView).getLastLoadedUrl() != null || ShadowDialog.getLatestDialog() != null, 15000);
        return activity;
    }

    /** Runs the main looper until done is true or millis pass; the web jobs answer from other threads. */
    public static void settle(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** "title | message" of a shown dialog, the platform's or AppCompat's. */
    public static String describe(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            return shadowOf((AlertDialog) dialog).getTitle() + " | " + shadowOf((AlertDialog) dialog).getMessage();
        }
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return title.getText() + " | " + message.getText();
    }
}
