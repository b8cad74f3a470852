/*
 * Checks that RewardsDispatcher runs listeners on the main thread. A notify from another thread
 * delivers nothing until the main looper idles, while a notify from the test's main thread
 * delivers at once. A throwing listener and a registered non-listener object are passed over
 * without stopping delivery to the rest.
 */
package net.evlara.android.video.reward;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import net.evlara.android.video.VideoRewardsListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardsDispatcherTest {

    private final List<String> received = new ArrayList<>();
    private final RewardsDispatcher dispatcher = RewardsDispatcher.getInstance(RuntimeEnvironment.getApplication());

    private void addRecordingListener() {
        dispatcher.addListener((VideoRewardsListener) points ->
                received.add(points + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " elsewhere")));
    }

    @Test
    public void notifyRewardsGivesEachListenerThePointsOnTheMainThreadPastOnesThatFail() throws Exception {
        addRecordingListener();
        Thread thread = new Thread(() -> dispatcher.notifyRewards(7));
        thread.start();
        thread.join();
        assertEquals(Arrays.asList(), received);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("7 on main"), received);

        dispatcher.addListener((VideoRewardsListener) points -> {
            throw new IllegalStateException("broken listener");
        });
        dispatcher.addListener("not a listener");
        addRecordingListener();
        dispatcher.notifyRewards(5);
        // Two entries of 5, one for each recording listener, arrive without idling the looper.
        assertEquals(Arrays.asList("7 on main", "5 on main", "5 on main"), received);
    }
}
