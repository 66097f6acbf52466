/*
 * Holds session values for the rest of the app in static fields: setData stores them all at once,
 * and the getters hand them out, for example to HeartEngine when it builds its push URL. The two
 * notification methods forward to the shared NotifyEngine, which must already have been created
 * with a Context, since a first call with null would create it with none.
 */
package com.dalnetia.kingdomwardeluxe.main;

import com.dalnetia.kingdomwardeluxe.engine.NotifyEngine;
import com.dalnetia.kingdomwardeluxe.util.D;

import org.json.JSONObject;

public class CacheData {

	private static String mUid = null;
	private static String mServerId = null;
	private static String mUdid = null;
	private static String mHost = null;
	private static String mMasterHost = null;
	private static String mVerifyUrl = null;
	private static String mSession = null;
	private static String mChannel = null;
	private static String mBundleVersion = null;
	private static String mVersion = null;
	private static String mAppId = null;

	/**
	 * data holds JSON objects joined by '|', for example
	 * {"type":1,"left":60,"desc":"Built","cid":2}|{"type":8,"left":20,"desc":"Reward","cid":0,"picked":1};
	 * the pipe is escaped because split takes a regex.
	 */
	public static void setLocalPushData(String data) {
		D.log(data);
		String[] dataarray = data.split("\\|");
		for (String s : dataarray) {
			// Each entry is parsed on its own, so a malformed entry is printed and skipped while
			// the rest are still scheduled.
			try {
				JSONObject json = new JSONObject(s);
				int type = json.getInt("type");
				int left = json.getInt("left");
				String desc = json.getString("desc");
				int cid = json.getInt("cid");
				// picked is optional and reads as 0 when absent; the other four keys are required.
				int picked = json.optInt("picked");
				NotifyEngine notifyEngine = NotifyEngine.getInstance(null);
				notifyEngine.addNotification(type, left, desc, cid, picked);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void cancelAllNotification() {
		NotifyEngine notifyEngine = NotifyEngine.getInstance(null);
		notifyEngine.cancelAllNotification();
	}

	/**
	 * Every field is overwritten, so passing null clears a value; HeartEngine sends nothing while
	 * the uid or server id is null.
	 */
	public static void setData(String server_id, String uid, String host,
			String masterHost, String verifyUrl, String session, String udid,
			String version, String bundleVersion, String channel,
			String appid) {
		mServerId = server_id;
		mUid = uid;
		mHost = host;
		mMasterHost = masterHost;
		mVerifyUrl = verifyUrl;
		mSession = session;
		mUdid = udid;
		mVersion = version;
		mBundleVersion = bundleVersion;
		mChannel = channel;
		mAppId = appid;
		D.log(String.format("mServerId %s", mServerId));
		D.log(String.format("mUid %s", mUid));
		D.log(String.format("mHost %s", mHost));
		D.log(String.format("mMasterHost %s", mMasterHost));
		D.log(String.format("mVerifyUrl %s", mVerifyUrl));
		// the session token itself is never written to the log
		D.log(String.format("mSession %s", mSession != null ? "***" : null));
		D.log(String.format("mUdid %s", mUdid));
		D.log(String.format("mVersion %s", mVersion));
		D.log(String.format("mBundleVersion %s", mBundleVersion));
		D.log(String.format("mChannel %s", mChannel));
		D.log(String.format("mAppId %s", mAppId));
	}

	public static String getChannel() {
		return mChannel;
	}

	public static String getBundleVersion() {
		return mBundleVersion;
	}

	public static String getVersion() {
		return mVersion;
	}

	public static String getSession() {
		return mSession;
	}

	public static String getVerifyUrl() {
		return mVerifyUrl;
	}

	public static String getMasterHost() {
		return mMasterHost;
	}

	public static String getHost() {
		return mHost;
	}

	public static String getUdid() {
		return mUdid;
	}

	public static String getUid() {
		return mUid;
	}

	public static String getServerId() {
		return mServerId;
	}

	public static String getAppId() {
		return mAppId;
	}
}
