package net.evlara.android.video;

public interface VideoRewardsListener {

    /** call-back with the points that a watched video rewards. **/
    void onVideoRewards(int points);
}
