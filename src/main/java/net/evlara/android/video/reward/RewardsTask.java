package net.evlara.android.video.reward;

import net.evlara.android.video.VideoRewardsListener;

class RewardsTask
  implements Runnable
{
  final VideoRewardsListener listener;
  final int points;
  final RewardsDispatcher owner;

  RewardsTask(RewardsDispatcher paramRewardsDispatcher, VideoRewardsListener paramVideoRewardsListener, int paramInt)
  {
    this.owner = paramRewardsDispatcher;
    this.listener = paramVideoRewardsListener;
    this.points = paramInt;
  }

  /**
   * Runs later on the main thread, outside the dispatcher's catch, so an exception thrown here is
   * not logged.
   */
  public void run() {
    this.listener.onVideoRewards(this.points);
  }
}
