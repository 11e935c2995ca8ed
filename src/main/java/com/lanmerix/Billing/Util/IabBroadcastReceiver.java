/*
 * Turns every broadcast this receiver gets into a call to receivedBroadcast. Which broadcasts
 * arrive depends only on the filter it is registered with.
 */
package com.lanmerix.Billing.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands Google Play's PURCHASES_UPDATED broadcast on to its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
	public interface IabBroadcastListener {
		void receivedBroadcast();
	}

	private final IabBroadcastListener mListener;

	public IabBroadcastReceiver(IabBroadcastListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The action and extras are ignored, so the listener cannot tell one broadcast from
		// another.
		mListener.receivedBroadcast();
	}
}
