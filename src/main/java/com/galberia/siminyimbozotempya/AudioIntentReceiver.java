/*
 * Receives broadcasts and ignores every one, because its handler is empty.
 */
package com.galberia.siminyimbozotempya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
