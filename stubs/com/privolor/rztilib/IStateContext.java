// Stand-in for the host framework com.privolor.rztilib, which is not to be had: the host's state
// of the running task.
package com.privolor.rztilib;

public interface IStateContext {
    boolean isPaused();

    boolean isStopped();
}
