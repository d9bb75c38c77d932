/*
 * Checks SceneGather without a running camera. Cancellation follows the setCancel flag. Once a
 * state context is set, that context being paused or stopped also reports cancelled. With no frame
 * captured, gatherImage returns null, and gatherBytes returns null as well.
 */
package com.privolor.rztcamera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privolor.rztilib.IStateContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneGatherTest {

    /**
     * Builds a state context with fixed answers for paused and stopped.
     */
    private static IStateContext state(boolean paused, boolean stopped) {
        return new IStateContext() {
            public boolean isPaused() {
                return paused;
            }

            public boolean isStopped() {
                return stopped;
            }
        };
    }

    @Test
    public void cancelledByTheFlagOrAPausedOrStoppedStateContext() {
        SceneGather gather = new SceneGather();
        assertFalse(gather.isCancel());
        gather.setCancel(true);
        assertTrue(gather.isCancel());
        // The flag is cleared so the assertions below reflect only the state context.
        gather.setCancel(false);

        gather.setSceneGather(state(false, false));
        assertFalse(gather.isCancel());
        gather.setSceneGather(state(true, false));
        assertTrue(gather.isCancel());
        gather.setSceneGather(state(false, true));
        assertTrue(gather.isCancel());
    }

    @Test
    public void gathersNoImageBeforeAFrameAndNeverBytes() {
        SceneGather gather = new SceneGather();
        assertNull(gather.gatherImage());
        assertNull(gather.gatherBytes());
    }
}
