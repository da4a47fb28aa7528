package com.draredex.mimgulf;

import java.util.HashMap;

/**
 * Posted by postMap; fires after the wait and gives up on the request only if it is still pending.
 */
class ResponseTimeoutTask implements Runnable
{

	final PbxActivity activity;
	private final int packetId;
	private final HashMap request;

	ResponseTimeoutTask ( PbxActivity activity, int packetId, HashMap request )
	{
		this.activity = activity;
		this.packetId = packetId;
		this.request = request;
	}

	@Override
	public void run ( )
	{
		// Both must hold. A reply that already removed the entry, or a cleared busy flag, makes
		// this a no-op. Keys are the packet id as a string.
		if ( activity.busy && activity.pendingRequests.containsKey ( String.valueOf ( packetId ) ) )
		{
			activity.busy = false;
			activity.pendingRequests.remove ( String.valueOf ( packetId ) );
			activity.helper.logTagged ( "timed out " + request.toString ( ), "TIMED_OUT" );
			activity.showError ( activity.getString ( R.string.reqtimeout ) );
			activity.dismissProgress ( );
		}
	}

}
