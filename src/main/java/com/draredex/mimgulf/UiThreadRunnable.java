/*
 * Finishes the call on the UI thread once DelayedUiRunnable's two-second wait ends.
 */
package com.draredex.mimgulf;

class UiThreadRunnable implements Runnable {
		final DelayedUiRunnable task;
		UiThreadRunnable(DelayedUiRunnable xtask) {
			task=xtask;
		}

		@Override
		public void run() {
			task.receiver.callControl.finishCall();
		}
	}
