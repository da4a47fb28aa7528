/*
 * Hosts the PBX tab as a tab group whose only child, started when the group is created, is
 * PbxActivity under the id "PbxActivity".
 */
package com.draredex.mimgulf;

import android.content.Intent;
import android.os.Bundle;

/**
 * PBX tab; PbxActivity registers itself in pbxActivity.
 */
public class TabPBX extends TabGroupActivity {

	public PbxActivity pbxActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity("PbxActivity", new Intent(this, PbxActivity.class));
	}
}
