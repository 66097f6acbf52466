/*
 * Drives the app end to end under Robolectric. Each test launches the KingdomWar activity, creates
 * the service it started, feeds game data through CacheData and then reads back what the app left
 * on the shadowed system services: posted notifications, scheduled alarms and registered
 * receivers. The helpers do that reading: shown finds a notification by id, alarm finds a
 * scheduled alarm by its broadcast action, and inBackground sets the process importance that
 * SystemUtil.isAppAtBackground checks. The heartbeat test runs PushServer in a child JVM as the
 * HTTP host.
 */
package com.dalnetia.kingdomwardeluxe.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.dalnetia.kingdomwardeluxe.R;
import com.dalnetia.kingdomwardeluxe.engine.HeartEngine;
import com.dalnetia.kingdomwardeluxe.engine.NotifyEngine;
import com.dalnetia.kingdomwardeluxe.service.KingdomWarService;

import com.sun.management.UnixOperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication.Wrapper;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 1 to 8 of JOBS.md, with the game side's calls made through CacheData. */
@RunWith(RobolectricTestRunner.class)
public class KingdomWarTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf(
			(AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	/** Robolectric keeps static fields between tests: each test starts with no engines. */
	@Before
	public void freshEngines() throws Exception {
		// The names must match the engines' private static instance fields; if one is renamed,
		// getDeclaredField throws and every test fails in setup.
		clear(NotifyEngine.class, "mNotifyEngine");
		clear(HeartEngine.class, "mHeartEngine");
	}

	private static void clear(Class<?> engine, String instance) throws Exception {
		Field field = engine.getDeclaredField(instance);
		field.setAccessible(true);
		// A null target sets the static field, so the next getInstance call builds a new engine.
		field.set(null, null);
	}

	/** The launcher opens KingdomWar; Android then creates the service that it started. */
	private ServiceController<KingdomWarService> launch() {
		Robolectric.buildActivity(KingdomWar.class).setup();
		// getNextStartedService removes the intent from the queue. Robolectric does not create the
		// service by itself, so create() is what runs onCreate and starts the heartbeat.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(KingdomWarService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(KingdomWarService.class, started).create();
	}

	private void inBackground(boolean background) {
		// isAppAtBackground reads only processName and importance, so the pid and package list
		// here are arbitrary.
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		// Any importance other than IMPORTANCE_FOREGROUND counts as background.
		process.importance = background ? RunningAppProcessInfo.IMPORTANCE_CACHED
				: RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Arrays.asList(process));
	}

	private Notification notification(int id) {
		for (StatusBarNotification n : ((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
			if (n.getId() == id) {
				return n.getNotification();
			}
		}
		return null;
	}

	private String shown(int id) {
		Notification n = notification(id);
		if (n == null) {
			return null;
		}
		// Every notification is expected to carry the app name as its title; a null return means
		// no active notification has that id.
		assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		return n.extras.getString(Notification.EXTRA_TEXT);
	}

	private ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Alarms are matched by the action of their saved intent, which SimpleAlarmTimer sets
			// to the timer's tag. The first match wins.
			if (shadowOf(alarm.operation).getSavedIntent().getAction().equals(action)) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void launchStartsServiceAndHeartbeat() {
		ServiceController<KingdomWarService> service = launch();
		assertTrue(HeartEngine.getInstance(null).isRunning());
		assertEquals(HeartEngine.DEF_HEARBEAT_TIMER, alarm("HEART_BEAT_MESSAGE").interval);
		service.destroy();
		assertFalse(HeartEngine.getInstance(null).isRunning());
		// After destroy, the test expects the alarm to be cancelled and its receiver to be
		// unregistered, as SimpleAlarmTimer.stop does.
		assertNull(alarm("HEART_BEAT_MESSAGE"));
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("HEART_BEAT_MESSAGE")));
	}

	@Test
	public void bindingGivesTheRunningService() {
		KingdomWarService service = launch().get();
		assertSame(service, ((KingdomWarService.LocalBinder) service.onBind(new Intent()))
				.getService());
	}

	@Test
	public void timedNotificationsShowInBackgroundOnly() {
		launch();
		CacheData.setLocalPushData("{\"type\":1,\"left\":5,\"desc\":\"Built\",\"cid\":3}");
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// The expected ids follow cid*100+type, so cid 3 with type 1 gives 301. In the foreground
		// nothing is posted, even after the 5 s delay.
		assertNull(shown(301));

		inBackground(true);
		CacheData.setLocalPushData("{\"type\":1,\"left\":5,\"desc\":\"Built\",\"cid\":3}"
				+ "|{\"type\":4,\"left\":\"soon\",\"desc\":\"Bad\",\"cid\":1}"
				+ "|{\"type\":4,\"left\":10,\"desc\":\"Trained\",\"cid\":2}");
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// After 5 s only the entry with left 5 is due; the left-10 entry needs 5 s more.
		assertEquals("Built", shown(301));
		assertNull(shown(204));
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals("Trained", shown(204));
		// The entry whose left is not a number (cid 1, type 4, so id 104) is expected never to
		// post.
		assertNull(shown(104));
	}

	/** Checks that action's alarm repeats daily at hour:00, days after today. */
	private void assertDaily(String action, int hour, int days) {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DAY_OF_MONTH, days);
		at.set(Calendar.HOUR_OF_DAY, hour);
		at.set(Calendar.MINUTE, 0);
		at.set(Calendar.SECOND, 0);
		// The expected Calendar keeps the current milliseconds, so both sides are compared in
		// whole seconds.
		assertEquals(at.getTimeInMillis() / 1000, alarm(action).triggerAtTime / 1000);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm(action).interval);
	}

	@Test
	public void rewardAlarmsRepeatDailyAtTheirHour() {
		launch();
		inBackground(true);
		TimeZone zone = TimeZone.getDefault();
		// a zone where it is now between 10:00 and 11:00
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Worked example: at 14 UTC, (10-14+36)%24-12 = -4 gives GMT-04:00, where it is 10 local
		// time; at 3 UTC the result is +7. The offset stays between -12 and +11.
		TimeZone.setDefault(TimeZone.getTimeZone(
				String.format("GMT%+03d:00", (10 - utcHour + 36) % 24 - 12)));
		try {
			CacheData.setLocalPushData("{\"type\":9,\"left\":20,\"desc\":\"Daily\",\"cid\":0}"
					+ "|{\"type\":8,\"left\":20,\"desc\":\"Online\",\"cid\":0,\"picked\":1}");
			// Local time is 10:xx, so 20:00 is still ahead today. The picked entry is still
			// expected to start tomorrow, and 8:00 has already passed, so that alarm moves to
			// tomorrow too.
			assertDaily(NotifyEngine.TIMER_DAILY_REWARD_MESSAGE, 20, 0);
			assertDaily(NotifyEngine.TIMER_ONLINE_REWARD_MESSAGE, 20, 1);
			CacheData.setLocalPushData("{\"type\":9,\"left\":8,\"desc\":\"Daily\",\"cid\":0}");
			assertDaily(NotifyEngine.TIMER_DAILY_REWARD_MESSAGE, 8, 1);
		} finally {
			// Restoring the zone in finally keeps a failed assertion from leaving the shifted zone
			// for later tests.
			TimeZone.setDefault(zone);
		}

		alarms.fireAlarm(alarm(NotifyEngine.TIMER_DAILY_REWARD_MESSAGE));
		ShadowLooper.idleMainLooper();
		assertEquals("Daily", shown(9));
		// Firing the daily alarm posts only its own notification; the online reward waits for its
		// own alarm.
		assertNull(shown(8));
	}

	@Test
	public void cancelRemovesNotificationsAndRewardAlarms() {
		launch();
		inBackground(true);
		CacheData.setLocalPushData("{\"type\":1,\"left\":0,\"desc\":\"Built\",\"cid\":3}"
				+ "|{\"type\":8,\"left\":20,\"desc\":\"Online\",\"cid\":0}");
		// An entry with left 0 is due at once, so idling the looper without advancing the clock is
		// enough.
		ShadowLooper.idleMainLooper();
		assertEquals("Built", shown(301));

		CacheData.cancelAllNotification();
		assertNull(shown(301));
		assertNull(alarm(NotifyEngine.TIMER_ONLINE_REWARD_MESSAGE));
		assertFalse(shadowOf(app).hasReceiverForIntent(
				new Intent(NotifyEngine.TIMER_ONLINE_REWARD_MESSAGE)));
	}

	@Test
	public void tappingANotificationOpensKingdomWar() throws Exception {
		launch();
		inBackground(true);
		CacheData.setLocalPushData("{\"type\":2,\"left\":0,\"desc\":\"Upgraded\",\"cid\":1}");
		ShadowLooper.idleMainLooper();
		// send() records the activity start on the shadow application, where
		// getNextStartedActivity can read it.
		notification(102).contentIntent.send();
		assertEquals(KingdomWar.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** Fires the heartbeat alarm and waits until its callback and the notification it posts ran. */
	private void heartbeat() {
		alarms.fireAlarm(alarm("HEART_BEAT_MESSAGE"));
		for (Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
			// SimpleAlarmTimer's receiver runs on its own HandlerThread. fireAlarm only queues the
			// broadcast on that Handler, so each receiver's looper has to be idled before the
			// callback runs.
			if (receiver.scheduler != null) {
				shadowOf(receiver.scheduler.getLooper()).idle();
			}
		}
		ShadowLooper.idleMainLooper();
	}

	private static long openFiles() {
		return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
				.getOpenFileDescriptorCount();
	}

	@Test
	public void heartbeatShowsTheServerPushInBackground() throws Exception {
		int port;
		// Port 0 lets the system pick a free port. The socket is closed so that the child process
		// can bind the same port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The JVM's single-file source launch runs PushServer straight from its .java file, with
		// the path taken relative to the working directory. Its two messages for u1/s1 are
		// answered in order.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/PushServer.java", String.valueOf(port), "u1,s1,Troops are ready",
				"u1,s1,Second").redirectErrorStream(true).start();
		try {
			// Blocks until the server prints its startup line, so the first heartbeat does not
			// race the server's bind.
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			launch();
			String host = "http://127.0.0.1:" + port;
			// s1 and u1 are the pair the server holds messages for; no other pair would get any
			// content.
			CacheData.setData("s1", "u1", host, host, null, null, null, null, null, null, null);
			inBackground(false);
			heartbeat();
			// The next background beat still shows the first message, so the foreground beat is
			// expected not to take one from the server.
			assertNull(shown(0));

			inBackground(true);
			heartbeat();
			assertEquals("Troops are ready", shown(0));
			// each request's connection is closed once it is answered
			long open = openFiles();
			heartbeat();
			assertEquals("Second", shown(0));
			assertEquals(open, openFiles());
		} finally {
			// Destroying the child here, even after a failure, keeps the server from outliving the
			// test and holding its port.
			server.destroy();
		}
	}
}
