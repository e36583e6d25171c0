/*
 * Turns the status broadcast that PackageInstaller sends back for an install session into feedback
 * for the user. A pending-user-action status starts the system confirmation activity carried in
 * the intent. Success shows a toast and tries to launch the package named in the "packageName"
 * extra. Any other status is logged and shown as a toast, with an extra signature-conflict hint
 * chosen by package name.
 */
package com.zenrelix.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

public final class InstallResultReceiver extends BroadcastReceiver {
  private static final String TAG = "PavlovInstaller";

  @Override
  public void onReceive(Context context, Intent intent) {
    // If the status extra is missing, it defaults to failure, so such an intent falls into the
    // error branch.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
    String packageName = intent.getStringExtra("packageName");
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirmIntent != null) {
        // A receiver has no activity of its own, so starting an activity from this context needs a
        // new task.
        confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(confirmIntent);
        Toast.makeText(context, "请在系统界面确认安装", Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(context, "系统未返回安装确认界面", Toast.LENGTH_LONG).show();
      }
    } else if (status == PackageInstaller.STATUS_SUCCESS) {
      Toast.makeText(context, "安装完成", Toast.LENGTH_LONG).show();
      if (packageName != null && !packageName.isEmpty()) {
        // Launch problems are only logged, because the success toast has already been shown by
        // this point.
        try {
          android.content.pm.PackageManager pm = context.getPackageManager();
          Intent launch = pm.getLaunchIntentForPackage(packageName);
          // When the package has no launcher intent, one fixed package gets an explicit activity
          // class as its entry point instead.
          if (launch == null && "com.vankrupt.pavlov".equals(packageName)) {
            launch = new Intent();
            launch.setClassName(packageName, "com.epicgames.unreal.GameActivity");
          }
          if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(launch);
          }
        } catch (Exception error) {
          Log.e(TAG, "Unable to launch installed package", error);
        }
      }
    } else {
      if (message == null) {
        message = "未知错误";
      }
      Log.e(TAG, "PackageInstaller failed: status=" + status + ", message=" + message);
      String hint = "安装失败：" + message;
      String normalized = message == null ? "" : message.toUpperCase(Locale.ROOT);
      String normalizedLower = message == null ? "" : message.toLowerCase(Locale.ROOT);
      // The hint is triggered by either the update-incompatible code (matched case-insensitively)
      // or the word "signature" anywhere in the message. Which hint is added depends on whether
      // the package is the special-cased one, this installer's own package, or any other.
      if (normalized.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE") || normalizedLower.contains("signature")) {
        if ("com.vankrupt.pavlov".equals(packageName)) {
          hint += "\n签名冲突：请回安装器点“卸载游戏”后重装。";
        } else if ("com.zenrelix.pavlovinstaller".equals(packageName)) {
          hint += "\n工具更新包签名不一致；请确认网站上传的是同一发布密钥签名的 APK，勿卸载当前工具。";
        } else {
          hint += "\n签名冲突：请先卸载设备上的非官方同包名应用后重试。";
        }
      }
      Toast.makeText(context, hint, Toast.LENGTH_LONG).show();
    }
  }
}
