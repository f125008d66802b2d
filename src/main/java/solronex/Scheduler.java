/*
 * The contract DefaultScheduler implements: send takes a context, an event and a callback.
 */
package solronex;

import a0.i_2;
import a0.o_2;

import y.h_2;

public interface Scheduler {
    void send(o_2 transportContext, i_2 eventInternal, h_2 transportCallback);
}
