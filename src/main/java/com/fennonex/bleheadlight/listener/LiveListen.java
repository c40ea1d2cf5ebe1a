/*
 * Turns system broadcasts about the screen, the unlocked user and closed system dialogs into calls
 * on one registered callback. The constructor builds a receiver and a filter for four actions.
 * start registers that receiver with the stored context and stop unregisters it, so stop belongs
 * after a matching start. Each broadcast goes from the inner receiver to receive, which picks the
 * callback method by its action.
 */
package com.fennonex.bleheadlight.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class LiveListen {
	private Context mContext = null;
	private IntentFilter mLiveIntentFilter = null;
	private mLiveListener mLiveListener = null;
	private LiveReceiver livereceiver = null;

	public LiveListen(Context context) {
		mContext = context;
		livereceiver = new LiveReceiver();
		mLiveIntentFilter = new IntentFilter();
		mLiveIntentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		mLiveIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		mLiveIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mLiveIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
	}

	/**
	 * Events that arrive while no listener is set are dropped, because receive checks for null
	 * before each call.
	 */
	public void setOnmLiveListenerListener(mLiveListener liveListener) {
		mLiveListener = liveListener;
	}

	public void start() {
		mContext.registerReceiver(livereceiver, mLiveIntentFilter);
	}

	public void stop() {
		mContext.unregisterReceiver(livereceiver);
	}

	private void receive(Context context, Intent intent) {
		String action = intent.getAction();
		// For a closed-dialog broadcast the "reason" extra picks the callback: "homekey" maps to a
		// press and "recentapps" to a long press. Any other reason, or none, calls nothing.
		if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
			String reason = intent.getStringExtra("reason");
			if (reason != null && mLiveListener != null) {
				if (reason.equals("homekey")) {
					mLiveListener.onHomeBtnPress();
				} else if (reason.equals("recentapps")) {
					mLiveListener.onHomeBtnLongPress();
				}
			}
		} else if (action.equals(Intent.ACTION_SCREEN_ON)){
			if (mLiveListener != null) {
				mLiveListener.onscreen_on();
			}
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)){
			if (mLiveListener != null) {
				mLiveListener.onscreen_off();
			}
		}else if (action.equals(Intent.ACTION_USER_PRESENT)) {
			if (mLiveListener != null) {
				mLiveListener.onuser_present();
			}
		}

	}

	class LiveReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			receive(context, intent);
		}
	}

	public interface mLiveListener {
		void onuser_present();
		void onscreen_off();
		void onscreen_on();
		void onHomeBtnPress();

		void onHomeBtnLongPress();
	}

}
