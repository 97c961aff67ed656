/*
 * On a background thread, fetches the version JSON and compares its "versioncode" with
 * BuildConfig.VERSION_CODE. When the remote version is newer and "result" is "0", "1" or "2", it
 * shows a dialog whose confirm button opens "downurl" with ACTION_VIEW. Other results and
 * up-to-date builds are only logged. An Activity is required because the dialog is posted through
 * runOnUiThread and needs a window to attach to.
 */
package com.app.babyyuce.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.app.babyyuce.BuildConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtils {

    /**
     * The positive button runs listener; must be called on the UI thread with a context that can
     * host a dialog.
     */
    private static void showAlert(Context context, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("有最新版本，是否更新");          //设置Title
        builder.setMessage(message);    //设置提示message
        builder.setPositiveButton("立即更新", listener);
        builder.setNegativeButton("残忍拒绝", null);    //设置取消按钮，null是什么都不做，并关闭对话框
        builder.show();
    }

    public static void checkUpdate(Activity activity, String versionUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtils.HttpGetResponse response = HttpUtils.get(versionUrl);
                    if (response.success) {
                        try {
                            // A missing "versioncode", "result" or "msg" throws JSONException,
                            // which is only printed; a non-numeric versioncode throws
                            // NumberFormatException, which reaches the outer catch and is logged.
                            JSONObject json = new JSONObject(response.content);
                            String versionCode = json.getString("versioncode");
                            String result = json.getString("result");
                            String msgStr = json.getString("msg");

                            // For example, "165" against VERSION_CODE 164 counts as newer; "164"
                            // does not.
                            int versioncodeNet = Integer.parseInt(versionCode);
                            if ("0".equals(result) || "1".equals(result) || "2".equals(result)) {//此时是有配置
                                if (BuildConfig.VERSION_CODE < versioncodeNet) {//当前版本较低，
                                    // Read only when an update is offered, so a missing "downurl"
                                    // matters only then.
                                    String downurl = json.getString("downurl");
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The request may finish after the activity has gone,
                                            // and a dialog cannot be shown on a finishing or
                                            // destroyed activity.
                                            if (activity.isFinishing() || activity.isDestroyed()) {
                                                return;
                                            }
                                            showAlert(activity, msgStr, (dialog, which) -> {
                                                Intent intent = new Intent();
                                                intent.setAction("android.intent.action.VIEW");
                                                Uri content_url = Uri.parse(downurl);
                                                intent.setData(content_url);
                                                activity.startActivity(intent);
                                            });
                                        }
                                    });
                                } else {
                                    Log.i("update", "已经是最新版本了");
                                }
                            } else {
                                if (BuildConfig.VERSION_CODE < versioncodeNet) {//当前版本较低
                                    Log.i("update", msgStr);
                                } else {
                                    Log.i("update", "已经是最新版本了");
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                    } else {
                        // httpCode is -1 and the exception message is filled in when no status was
                        // received; a non-200 status logs its code with "unknown".
                        Log.e("update", String.format("get version file error!!!\nhttp_code:%d\nerror:%s\n", response.httpCode, response.exception != null ? response.exception.getMessage() : "unknown"));
                    }
                } catch (Exception ex) {
                    Log.e("update", ex.getMessage());
                }
            }
        }).start();
    }
}
