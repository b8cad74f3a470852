/*
 * Carries one listener and point count to the main thread, where run delivers the reward callback
 * posted by RewardsDispatcher.
 */
package net.evlara.android.video.reward;

import net.evlara.android.video.VideoRewardsListener;

class RewardsTask
  implements Runnable
{
  final VideoRewardsListener listener;
  final int points;
  final RewardsDispatcher owner;

  RewardsTask(RewardsDispatcher owner, VideoRewardsListener listener, int points)
  {
    this.owner = owner;
    this.listener = listener;
    this.points = points;
  }

  public void run() {
    this.listener.onVideoRewards(this.points);
  }
}
