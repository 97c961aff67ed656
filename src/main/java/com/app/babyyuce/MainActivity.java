/*
 * Shows a full-screen WebView that loads the first reachable address from a fixed mirror list,
 * preferring the address that last loaded without error. onCreate starts the update check and sets
 * up the WebView. It then either re-checks the saved address on a background thread or calls
 * raceAndLoadFastest, which probes every mirror in parallel and hands the winner to the WebView on
 * the UI thread. The WebViewClient saves a cleanly loaded mirror, and after a failed load it posts
 * a delayed message whose handler races the mirrors again, with isLoadError shared between them.
 */
package com.app.babyyuce;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.app.babyyuce.databinding.ActivityMainBinding;
import com.app.babyyuce.utils.SPUtils;
import com.app.babyyuce.utils.UpdateUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends AppCompatActivity {
    private ActivityMainBinding viewBinding;
    // 获取更新文件地址
    private final String versionFileMainName = "baobaoyuce";
    private final String versionUrl = String.format("https://www.update-host.example/version/%s.json", versionFileMainName);
    private final String[] urlArray = new String[]{
            "https://h5.mirror1.example/",
            "https://app.mirror2.example/",
            "https://h5.mirror3.example/",
            "https://h5.mirror4.example/",
            "https://h5.mirror5.example/",
    };
    /**
     * Besides feeding the race, this list decides which addresses may be saved or restored.
     */
    private final List<String> urlList = Arrays.asList(urlArray);
    /**
     * Written by the WebView error callback and read on the UI thread by onPageFinished and the
     * handler; true means the current load failed and no re-race has yet cleared it.
     */
    private boolean isLoadError = false;
    private final String dataKey = BuildConfig.APPLICATION_ID + ".data";
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 is posted 3 s after a page finishes with an error; if the flag is still
            // set it is cleared and the load stopped before racing again, otherwise queued retries
            // are dropped.
            if (msg.what == 1) {
                if (isLoadError) {
                    isLoadError = false;
                    viewBinding.webView.stopLoading();
                    raceAndLoadFastest();
                }else {
                    handler.removeMessages(1);
                }
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateUtils.checkUpdate(this, versionUrl);

        viewBinding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(viewBinding.getRoot());

        // Must run before any loadUrl so the error tracking and address saving are active for the
        // first page.
        initWebView();

        String historyUrl = SPUtils.getInstance(dataKey).getString("url");
        // A saved address is reused only if it is still in urlList, so an entry absent from the
        // current list falls through to the race.
        if(!historyUrl.isEmpty() && urlList.contains(historyUrl)) {
            // The probe does blocking network I/O, which Android forbids on the main thread, so it
            // runs here and posts back with runOnUiThread.
            new Thread(()->{
                if(isUrlReachable(historyUrl)) {
                    runOnUiThread(()-> viewBinding.webView.loadUrl(historyUrl));
                }else {
                    SPUtils.getInstance(dataKey).put("url", "");
                    runOnUiThread(this::raceAndLoadFastest);
                }
            }).start();
        }else {
            raceAndLoadFastest();
        }
    }

    /**
     * Drops the host's last dot-separated label and keeps at most its last three characters:
     * h5.mirror1.example becomes h5.mirror1, then or1. Null, empty, host-less or malformed input
     * yields "".
     */
    public String getDomainMainPartLastThree(String urlString) {
        try {
            if (urlString == null || urlString.isEmpty()) {
                return "";
            }
            URL url = new URL(urlString);
            String domain = url.getHost();

            if(domain == null || domain.isEmpty()) {
                return "";
            }

            int lastDotIndex = domain.lastIndexOf(".");

            if (lastDotIndex != -1) {
                domain = domain.substring(0, lastDotIndex);
            }
            domain = domain.substring(Math.max(0, domain.length() - 3));
            return domain;
        } catch (Exception e) {
            return "";
        }
    }

    // 并发请求多个地址，加载第一个返回的
    private void raceAndLoadFastest() {
        // compareAndSet lets only the first reachable probe load, even if several succeed at once;
        // finishedCount counts probes whatever their result.
        AtomicBoolean found = new AtomicBoolean(false);
        AtomicInteger finishedCount = new AtomicInteger(0);
        final int totalCount = urlList.size();
        // One thread per mirror so every probe starts at once and the slowest probe, not the sum,
        // bounds the race.
        ExecutorService executor = Executors.newFixedThreadPool(totalCount);

        for (String url : urlList) {
            executor.execute(() -> {
                boolean reachable = isUrlReachable(url);
                if (reachable && found.compareAndSet(false, true)) {
                    runOnUiThread(() -> viewBinding.webView.loadUrl(url));
                }

                // 如果所有url都请求完毕（无论成功还是失败）
                if (finishedCount.incrementAndGet() == totalCount && !found.get()) {
                    runOnUiThread(this::showContactDialog);
                }
            });
        }

        // No new tasks are accepted, but submitted probes still finish; each call builds a fresh
        // pool.
        executor.shutdown();
    }

    // 弹窗提示联系客服
    private void showContactDialog() {
        // Probes can finish after the user has left, and a dialog cannot be shown on a finishing
        // or destroyed activity.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("无法连线")
                .setMessage("目前无法连线到伺服器，请联络客服处理。")
                .setCancelable(false)
                .setPositiveButton("确定", null)
                .show();
    }

    // 判断URL是否可打开
    private boolean isUrlReachable(String urlStr) {
        // Returns true only for a final status of 200–399 within 5 s connect and 5 s read
        // timeouts; any exception, such as a malformed URL or timeout, gives false.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();

            try {
                if(code < 400) {
                    connection.getInputStream().close();
                }else {
                    connection.getErrorStream().close();
                }
            } catch (Exception ignored) {}

            // Redirects were followed, so this is usually the final status; a 3xx the connection
            // did not follow still counts as reachable.
            return code >= 200 && code < 400;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void initWebView() {
        // 设置是否允许WebView使用File协议
        viewBinding.webView.getSettings().setAllowFileAccess(true);
        viewBinding.webView.getSettings().setJavaScriptEnabled(true);
        viewBinding.webView.getSettings().setAppCacheEnabled(true);
        viewBinding.webView.getSettings().setTextZoom(100);
        viewBinding.webView.getSettings().setDomStorageEnabled(true);
        viewBinding.webView.getSettings().setDatabaseEnabled(true);
        viewBinding.webView.getSettings().setUseWideViewPort(true);
        viewBinding.webView.getSettings().setLoadWithOverviewMode(true);
        viewBinding.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        viewBinding.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A clean load cancels the pending retry and saves the address only if it exactly
                // matches a mirror, so redirected or inner pages are not stored.
                if (isLoadError) {
                    handler.sendEmptyMessageDelayed(1, 3000);
                }else {
                    handler.removeMessages(1);
                    if(url != null && urlList.contains(url)) {
                        SPUtils.getInstance(dataKey).put("url", url);
                    }
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only this older overload sets the flag; the newer overload below calls its
                // super, which forwards main-frame errors here.
                isLoadError = true;
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
        viewBinding.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    viewBinding.progressBar.setVisibility(View.GONE);
                } else {
                    viewBinding.progressBar.setVisibility(View.VISIBLE);
                    viewBinding.progressBar.setProgress(newProgress);
                }
            }
        });

    }
}
