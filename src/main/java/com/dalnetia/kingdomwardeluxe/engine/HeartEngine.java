/*
 * Polls a server for push messages on a repeating timer while the app is in the background, and
 * turns each reply into a notification. A single shared instance owns a SimpleAlarmTimer whose
 * callback is onSimpleAlarmTimer. That method calls sendPushRequest, which builds a URL from the
 * uid, server id and master host held in CacheData, sends a GET and passes the parsed JSON to
 * NotifyEngine. changeContext rebuilds the timer so that later callbacks use the new Context.
 */
package com.dalnetia.kingdomwardeluxe.engine;

import android.content.Context;

import com.dalnetia.kingdomwardeluxe.main.CacheData;
import com.dalnetia.kingdomwardeluxe.util.D;
import com.dalnetia.kingdomwardeluxe.util.SimpleAlarmTimer;
import com.dalnetia.kingdomwardeluxe.util.SystemUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HeartEngine implements SimpleAlarmTimer.SimpleAlarmTimerCallback {

	/**
	 * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
	 */
	public static final int DEF_HEARBEAT_TIMER = 5 * 60 * 1000;
	public static final String GET_PUSH_URL = "/index/getPush";

	static final String HEART_BEAT_MESSAGE = "HEART_BEAT_MESSAGE";

	static HeartEngine mHeartEngine = null;

	/**
	 * The first caller's Context is kept; later calls return the same instance and ignore their
	 * argument, so changeContext is the way to swap it.
	 */
	public static HeartEngine getInstance(Context context) {
		if (mHeartEngine == null) {
			mHeartEngine = new HeartEngine(context);
		}
		return mHeartEngine;

	}

	public void start() {
		if (!mTimer.isRunning()) {
			mTimer.start();
		}
	}

	public void stop() {
		mTimer.stop();
	}

	public boolean isRunning() {
		return mTimer != null ? mTimer.isRunning() : false;
	}

	/**
	 * The old timer is stopped before it is replaced, and the new one is started even if the
	 * engine had been stopped.
	 */
	public void changeContext(Context context) {
		mContext = context;
		if (mTimer.isRunning()) {
			mTimer.stop();
		}
		mTimer = new SimpleAlarmTimer(mContext, HEART_BEAT_MESSAGE, false,
				DEF_HEARBEAT_TIMER, this);
		mTimer.start();
	}

	public Context getContext() {
		return mContext;
	}

	private HeartEngine(Context context) {
		mContext = context;

		mTimer = new SimpleAlarmTimer(mContext, HEART_BEAT_MESSAGE, false,
				DEF_HEARBEAT_TIMER, this);
	};

	SimpleAlarmTimer mTimer;

	Context mContext;

	@Override
	public void onSimpleAlarmTimer(String event) {
		if (SystemUtil.isAppAtBackground(mContext)) {
			sendPushRequest();
		}
	}

	private void sendPushRequest() {
		String uid = CacheData.getUid();
		String server_id = CacheData.getServerId();
		D.log(String.format("uid : %s, serverId : %s", uid, server_id));
		// Nothing is sent unless both ids are set; for example, uid 42 and server 7 give
		// <masterHost>/index/getPush?uid=42&server_id=7.
		if (uid != null && server_id != null) {
			String url = CacheData.getMasterHost() + GET_PUSH_URL;
			url = String.format("%s?uid=%s&server_id=%s", url, uid, server_id);
			sendRequest(url);
		}
	}

	/**
	 * Each call makes a new client and shuts its connection manager down in finally. Only a 200
	 * reply is parsed; a body that is not a JSON object fails the cast and is logged like any
	 * network error.
	 */
	private void sendRequest(String url) {
		D.log("send request " + url);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);

		try {
			D.log("Get request back " + url);
			HttpResponse response = httpclient.execute(request);
			if (response != null
					&& response.getStatusLine().getStatusCode() == 200) {
				String data = EntityUtils.toString(response.getEntity());
				JSONTokener tokener = new JSONTokener(data);
				if (tokener != null) {
					JSONObject json = (JSONObject) tokener.nextValue();
					if (json != null) {
						handleCallback(json);
					}
				}
			}
		} catch (Exception e) {
			D.log("!!!!!!!!!!Request Error!!!!!!!!!" + e.getMessage());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

	}

	/**
	 * Expects a reply shaped {"data":{"content":...}}; a missing key throws and is dropped
	 * silently. Server messages pass cid 0 and left 0, so they get notification id 0 and are
	 * queued with no delay.
	 */
	private void handleCallback(JSONObject json) {
		try {
			JSONObject dataTag = json.getJSONObject("data");
			if (dataTag != null) {
				String desc = dataTag.getString("content");
				if (desc != null) {
					NotifyEngine.getInstance(mContext).addNotification(
							NotifyEngine.NOTIFY_TYPE_SERVER, 0, desc, 0, 0);
				}
			}

		} catch (Exception e) {
		}
	}

}
