package com.draredex.mimgulf;

/**
 * Runnable that calls restoreBackground on the poller's call log when it runs.
 */
class TaskRunnable implements Runnable
{
	final PbxPoller task;
	
	TaskRunnable(PbxPoller task ) {
		 this.task = task;
	}

	@Override
	public void run ( )
	{
		task. callLog. restoreBackground ( );
	}

}
