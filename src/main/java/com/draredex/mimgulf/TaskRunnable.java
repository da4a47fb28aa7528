package com.draredex.mimgulf;

/**
 * Runnable that calls endCheck on the poller's owner when it runs.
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
		task. owner. endCheck ( );
	}

}
