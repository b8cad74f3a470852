/*
 * Passes a reward point count to each registered listener, calling it directly when already on the
 * main thread and otherwise posting a RewardsTask to the main thread handler. One shared instance
 * is created lazily.
 */
package net.evlara.android.video.reward;

import android.content.Context;

import java.util.List;

import net.evlara.android.core.base.listener.ListenerRegistry;
import net.evlara.android.core.base.thread.MainThreadHandler;
import net.evlara.android.core.common.log.Logger;
import net.evlara.android.video.VideoRewardsListener;

public class RewardsDispatcher extends ListenerRegistry
{
  private Context appContext;
  private static RewardsDispatcher instance;

  public RewardsDispatcher(Context context)
  {
    // Only the application context is stored, so the context passed in is not retained.
    this.appContext = context.getApplicationContext();
    if (this.appContext == null)
      throw new NullPointerException("Context is null");
  }

  /**
   * Synchronized so concurrent first calls build one instance; later calls ignore their context
   * argument.
   */
  public static synchronized RewardsDispatcher getInstance(Context context)
  {
    if (instance == null)
      instance = new RewardsDispatcher(context);
    if (instance == null) {
      throw new NullPointerException("Context is null");
    }
    return instance;
  }

  public void notifyRewards(int points)
  {
    try {
      List listeners = super.getListeners();
      if ((listeners != null) && (listeners.size() > 0)) {
        int i = 0;
        while (i < listeners.size()) {
          // A per-listener catch logs the failing index and lets the remaining listeners still be
          // notified.
          try {
            VideoRewardsListener listener = (VideoRewardsListener)listeners.get(i);
            if (listener != null)
            {
              // Callbacks are always delivered on the main thread
              if (MainThreadHandler.isMainThread())
                listener.onVideoRewards(points);
              else {
                // The posted task runs later, so its exceptions escape this loop's catch.
                MainThreadHandler.getInstance().post(new RewardsTask(this, listener, points));
              }
            }
          }
          catch (Exception e) {
            Logger.error(String.format("第[%d]个奖励积分监听回调有问题！！！", i), e);
          }
          i++;
        }
      }
    } catch (Exception e) {
    }
  }
}
