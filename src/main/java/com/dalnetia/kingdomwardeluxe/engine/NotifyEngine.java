/*
 * Schedules and shows status-bar notifications along two paths. Online and daily reward types
 * become daily repeating AlarmManager broadcasts, which the inner AlarmReceiver catches; all other
 * types become delayed Handler messages. Both paths end in showNotification, which posts a
 * notification that opens KingdomWar when tapped, but the Handler path only does this while
 * SystemUtil reports the app in the background. cancelAllNotification undoes both paths: it clears
 * posted notifications, cancels the tracked alarms and unregisters the receiver.
 */
package com.dalnetia.kingdomwardeluxe.engine;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.dalnetia.kingdomwardeluxe.R;
import com.dalnetia.kingdomwardeluxe.main.KingdomWar;
import com.dalnetia.kingdomwardeluxe.util.D;
import com.dalnetia.kingdomwardeluxe.util.SystemUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class NotifyEngine {
	public static final int NOTIFY_TYPE_SERVER = 0;
	public static final int NOTIFY_TYPE_BUILD = 1;
	public static final int NOTIFY_TYPE_UPGRADE = 2;
	public static final int NOTIFY_TYPE_RESEARCH = 3;
	public static final int NOTIFY_TYPE_TRAIN_TROOP = 4;
	public static final int NOTIFY_TYPE_TRAIN_DEFENSE = 5;
	public static final int NOTIFY_TYPE_PEACE = 6;
	public static final int NOTIFY_TYPE_FOG = 7;
	public static final int NOTIFY_TYPE_ONLINE_REWARD = 8;
	public static final int NOTIFY_TYPE_DAILY_REWARD = 9;

	public static final String TIMER_ONLINE_REWARD_MESSAGE = "TIMER_ONLINE_REWARD_MESSAGE";
	public static final String TIMER_DAILY_REWARD_MESSAGE = "TIMER_DAILY_REWARD_MESSAGE";

	/**
	 * Single shared instance; the Context given when it is first created is the one kept.
	 */
	private static NotifyEngine mNotifyEngine = null;

	private Context mContext;

	private NotificationManager mNotificationManager;

	private Notification mNotification = null;

	/**
	 * Every alarm PendingIntent scheduled since the last cancel, kept so cancelAllNotification can
	 * cancel them; entries can repeat.
	 */
	private ArrayList<PendingIntent> mPendingIntents = null;

	private NotifyEngine(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static NotifyEngine getInstance(Context context) {
		if (mNotifyEngine == null) {
			mNotifyEngine = new NotifyEngine(context);
		}
		return mNotifyEngine;
	}

	/**
	 * For reward types, left is an hour of the day; for all other types it is a delay in seconds.
	 * Only the reward path reads picked.
	 */
	public void addNotification(int type, int left, String desc, int cid,
			int picked) {
		D.log(String.format("addNotification type:%d, left:%d, desc:%s", type,
				left, desc));
		if (type == NOTIFY_TYPE_ONLINE_REWARD
				|| type == NOTIFY_TYPE_DAILY_REWARD) {
			Calendar tempCal = Calendar.getInstance();
			long now = System.currentTimeMillis();
			tempCal.setTimeInMillis(now);
			tempCal.set(Calendar.HOUR_OF_DAY, left);
			tempCal.set(Calendar.MINUTE, 0);
			tempCal.set(Calendar.SECOND, 0);
			long timeToShoot = tempCal.getTimeInMillis();
			// Example: left 20 at 21:30 gives 20:00 today, which has passed, so the first alarm is
			// at 20:00 tomorrow; picked == 1 moves it to tomorrow even when the hour is still
			// ahead.
			if (timeToShoot < now || picked == 1) {
				tempCal.add(Calendar.DAY_OF_MONTH, 1);
			}
			String timerTag = TIMER_ONLINE_REWARD_MESSAGE;
			if (type == NOTIFY_TYPE_ONLINE_REWARD) {
				timerTag = TIMER_ONLINE_REWARD_MESSAGE;
			} else {
				timerTag = TIMER_DAILY_REWARD_MESSAGE;
			}
			Intent shootIntent = new Intent(timerTag);
			shootIntent.putExtra("type", type);
			shootIntent.putExtra("desc", desc);

			// Request code 0 is shared and only the action string differs, so each reward type
			// maps to one PendingIntent; a later call updates its extras, and setRepeating
			// replaces that alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
					0, shootIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			if (mAlarmReceiver == null) {
				mAlarmReceiver = new AlarmReceiver();
			}
			// The same receiver object is registered again on each call, once per action.
			mContext.registerReceiver(mAlarmReceiver, new IntentFilter(timerTag));
			AlarmManager manager = (AlarmManager) mContext
					.getSystemService(Context.ALARM_SERVICE);
			manager.setRepeating(AlarmManager.RTC_WAKEUP,
					tempCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
					pendingIntent);
			if (mPendingIntents == null) {
				mPendingIntents = new ArrayList<PendingIntent>();
			}
			mPendingIntents.add(pendingIntent);
			return;
		}
		Message msg = new Message();
		// Example: cid 3 and type 1 give id 301; a later message with the same id replaces that
		// notification.
		int id = cid * 100 + type;
		msg.arg1 = id;
		msg.obj = desc;
		// The Handler runs on the Looper of the thread that built this engine; left 0 queues the
		// message with no delay.
		mMsgNotifyHandler.sendMessageDelayed(msg, left * 1000);
	}

	private Handler mMsgNotifyHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (SystemUtil.isAppAtBackground(mContext)) {
					int id = msg.arg1;
					String desc = (String) msg.obj;
					showNotification(id, desc);
				}
			} catch (Exception e) {

			}
		}
	};

	private void showNotification(int id, String desc) {
		D.log("show notification " + id);
		Intent i = new Intent(mContext, KingdomWar.class);
		// Using id as the request code keeps one launch intent per notification id.
		PendingIntent launchIntent = PendingIntent.getActivity(mContext, id,
				i, 0);
		mNotification = new Notification.Builder(mContext)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentTitle(mContext.getString(R.string.app_name))
				.setContentText(desc).setSmallIcon(R.drawable.icon)
				.setContentIntent(launchIntent).setAutoCancel(true).build();
		mNotificationManager.notify(id, mNotification);
	}

	public void cancelAllNotification() {
		D.log("cancelAllNotification");
		// Does nothing if the notification service was not obtained.
		if (mNotificationManager != null) {
			mNotificationManager.cancelAll();
			AlarmManager manager = (AlarmManager) mContext
					.getSystemService(Context.ALARM_SERVICE);
			if (mPendingIntents != null) {
				D.log("cancel PendingIntent");
				for (PendingIntent i : mPendingIntents) {
					manager.cancel(i);
				}
				mPendingIntents = null;
			}
			if (mAlarmReceiver != null) {
				try {
					D.log("unregisterReceiver");
					// Unregistering a receiver that is not registered throws; that is ignored, and
					// the field is cleared either way so the next reward call builds a fresh
					// receiver.
					mContext.unregisterReceiver(mAlarmReceiver);
				} catch (Exception e) {

				} finally {
					mAlarmReceiver = null;
				}
			}
		}
	}

	private AlarmReceiver mAlarmReceiver = null;

	/**
	 * Uses the reward type (8 or 9) as the notification id, and shows the notification without the
	 * background check the Handler path makes.
	 */
	class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(TIMER_DAILY_REWARD_MESSAGE)
					|| intent.getAction().equals(TIMER_ONLINE_REWARD_MESSAGE)) {
				String desc = intent.getExtras().getString("desc");
				int type = intent.getExtras().getInt("type");
				showNotification(type, desc);
			}
		}
	}
}
