/*
 * Keeps a stack of child ids in idList. startChildActivity pushes a child and shows its window.
 * Finishing the top child, or pressing Back, destroys it and restarts the child below from its own
 * intent.
 */
package com.draredex.mimgulf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.ArrayList;

/**
 * Tab content that shows its children one at a time; a pushed child returns to the one before it
 * when it finishes.
 */
public class TabGroupActivity extends ActivityGroup {

	/**
	 * Child ids in start order; the last one is on screen.
	 */
	private ArrayList idList = new ArrayList();

	public void startChildActivity(String id, Intent intent) {
		Window window = getLocalActivityManager().startActivity(id, intent);
		// A null window pushes nothing.
		if (window != null) {
			idList.add(id);
			setContentView(window.getDecorView());
		}
	}

	@Override
	public void finishFromChild(Activity child) {
		int index = idList.size() - 1;
		// With one child or none left, finishing falls through to the normal ActivityGroup
		// handling.
		if (index < 1) {
			super.finishFromChild(child);
			return;
		}
		LocalActivityManager manager = getLocalActivityManager();
		manager.destroyActivity((String) idList.remove(index), true);
		String lastId = (String) idList.get(index - 1);
		// The previous child is restarted under its id with its saved intent. For example, ids
		// [Contacts, ContactsNumber] become [Contacts], and Contacts is shown.
		Window window = manager.startActivity(lastId, manager.getActivity(lastId).getIntent());
		setContentView(window.getDecorView());
	}

	@Override
	public void onBackPressed() {
		// Back finishes the top child, which then reaches finishFromChild. At the root child, Back
		// behaves as usual.
		if (idList.size() > 1) {
			getLocalActivityManager().getActivity((String) idList.get(idList.size() - 1)).finish();
		} else {
			super.onBackPressed();
		}
	}
}
