/*
 * Submits each recording state change as a task on the executor and forwards it to the listener. A
 * STOP is delayed by 100 ms, and a START that arrives while that stop is still pending cancels it
 * instead of calling start, so a quick stop-then-start reaches the listener as neither.
 */
package co.garlador.garlador;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class StateDispatcher {
  final ScheduledExecutorService executor;
  ScheduledFuture<?> delayedStop;
  RecordingEvents.Listener listener;

  public StateDispatcher(ScheduledExecutorService executor) {
    this.executor = executor;
  }

  public void setListener(RecordingEvents.Listener listener) {
    this.listener = listener;
  }

  public void handleState(final StateChange state) {
    execute(new Runnable() {
      @Override
      public void run() {
        if (state.getState() == RecordingEvents.State.STOP) {
          delayedStop = executor.schedule(new Runnable() {
            @Override
            public void run() {
              if (listener != null) {
                listener.stop();
              }
            }
          }, 100, TimeUnit.MILLISECONDS);
        } else if (state.getState() == RecordingEvents.State.START) {
          // E.g. STOP at 0 ms and START at 50 ms: the pending stop is cancelled and start is
          // skipped; a START at 150 ms finds the stop done and calls start.
          if (delayedStop != null && !delayedStop.isDone()) {
            if (!delayedStop.isCancelled() && !delayedStop.isDone()) {
              delayedStop.cancel(true);
            }
          } else if (listener != null) {
            listener.start();
          }
        } else if (state.getState() == RecordingEvents.State.PAUSE) {
          if (listener != null) {
            listener.pause();
          }
        }
      }
    });
  }

  private void execute(Runnable command) {
    executor.submit(command);
  }
}
