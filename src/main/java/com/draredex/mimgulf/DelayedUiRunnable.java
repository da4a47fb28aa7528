/*
 * Runs on a background thread: it sleeps two seconds and then posts UiThreadRunnable to the call
 * screen's UI thread to finish the call. An interrupt skips finishing.
 */
package com.draredex.mimgulf;

class DelayedUiRunnable implements Runnable {
		final CallControlReceiver receiver;
		DelayedUiRunnable(CallControlReceiver callControlReceiver) {
			this.receiver=callControlReceiver;
		}
	        public void run() {
	            try {
					Thread.sleep(2000);
					receiver.callControl.runOnUiThread(new UiThreadRunnable(this));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }
	    }
