package com.dalnetia.kingdomwardeluxe.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

/**
 * A timer on an AlarmManager alarm. The alarm is a broadcast whose action is the timer's tag; the
 * receiver that start registers calls the callback with the tag on a thread of its own, so the
 * callback may block.
 */
public class SimpleAlarmTimer {

	public interface SimpleAlarmTimerCallback {
		void onSimpleAlarmTimer(String event);
	}

	private Context mContext;
	private String mTag;
	private boolean mOneShot;
	private int mInterval;
	private SimpleAlarmTimerCallback mCallback;
	private HandlerThread mThread = null;
	private PendingIntent mPendingIntent;

	/**
	 * @param oneShot true fires once, interval ms after start; false fires every interval until
	 *            stop
	 */
	public SimpleAlarmTimer(Context context, String tag, boolean oneShot,
			int interval, SimpleAlarmTimerCallback callback) {
		mContext = context;
		mTag = tag;
		mOneShot = oneShot;
		mInterval = interval;
		mCallback = callback;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mCallback.onSimpleAlarmTimer(mTag);
		}
	};

	public void start() {
		mThread = new HandlerThread(mTag);
		mThread.start();
		mContext.registerReceiver(mReceiver, new IntentFilter(mTag), null,
				new Handler(mThread.getLooper()));
		mPendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(mTag), 0);
		AlarmManager manager = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		long first = SystemClock.elapsedRealtime() + mInterval;
		if (mOneShot) {
			manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, mPendingIntent);
		} else {
			manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, first,
					mInterval, mPendingIntent);
		}
	}

	public void stop() {
		if (!isRunning()) {
			return;
		}
		AlarmManager manager = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(mPendingIntent);
		mContext.unregisterReceiver(mReceiver);
		mThread.quit();
		mThread = null;
	}

	public boolean isRunning() {
		return mThread != null;
	}
}
