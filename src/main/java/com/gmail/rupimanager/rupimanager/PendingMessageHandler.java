/*
 * Handler that holds messages back until a fragment is attached. handleMessage passes each
 * message, with the current fragment and its activity or with nulls, to the subclass's
 * dispatchMessage. A message that is not consumed, or whose dispatch throws, is copied into a
 * queue. setFragment with a non-null fragment resends the queue in arrival order.
 */
package com.gmail.rupimanager.rupimanager;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.gmail.rupimanager.rupimanager.storage.Logger;

import java.util.ArrayList;

abstract class PendingMessageHandler<InnerFragmentType extends Fragment> extends Handler
{
	private InnerFragmentType fragment = null;

	private final ArrayList<Message> pendingMessages = new ArrayList<Message>();

	private void flushPendingMessages()
	{
		for (Message m : pendingMessages)
		{
            Logger.debug("--->send message");
			// sendToTarget only posts to this handler's looper, so the list is cleared before any
			// resent message runs; one still not consumed is queued again.
			m.sendToTarget();
		}
		pendingMessages.clear();
	}

	void setFragment(InnerFragmentType fragment)
	{
		this.fragment = fragment;
		if (this.fragment != null)
		{
			flushPendingMessages();
		}
	}

	@Override
	public final void handleMessage(Message msg)
	{
		Logger.logMethodEntry();
		boolean consumed = false;
		try
		{
			consumed = (this.fragment != null) ? dispatchMessage(msg, fragment, fragment.getActivity()) : dispatchMessage(
					msg, null, null);
		} catch (Exception ex)
		{
			Logger.error(ex);
		}
		if (!consumed)
		{
            Logger.debug("!consumed");
			// The looper recycles the original after handleMessage returns, so a copy is stored.
			Message postponedMessage = this.obtainMessage();
			postponedMessage.copyFrom(msg);
			pendingMessages.add(postponedMessage);
		}
	}

	public abstract boolean dispatchMessage(Message msg, Fragment fragment, FragmentActivity activity);
}
