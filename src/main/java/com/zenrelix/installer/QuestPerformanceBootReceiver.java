/*
 * Re-applies saved performance values on a background thread after boot. It returns early unless
 * the action is BOOT_COMPLETED, the device is Quest hardware, auto-reapply is enabled and saved
 * values exist. goAsync keeps the broadcast alive until finish runs in the finally block, which
 * happens even if reapplying throws.
 */
package com.zenrelix.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Reapplies the saved Performance values when the Quest boot completes. */
public final class QuestPerformanceBootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent == null ? null : intent.getAction();
    if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) return;
    if (!QuestPerformance.isQuestHardware()) return;
    if (!QuestPerformance.isAutoReapplyEnabled(context) || !QuestPerformance.hasSavedValues(context)) return;
    final PendingResult pendingResult = goAsync();
    new Thread(() -> {
      try {
        QuestPerformance.reapplySaved(context, null);
      } finally {
        pendingResult.finish();
      }
    }, "quest-performance-boot").start();
  }
}
