/*
 * Reads device identifiers through the given Context: a hex ID from a content provider, the
 * secure-settings Android ID, the line-1 phone number, and two build fields. Each getter works on
 * its own, with no state beyond the context.
 */
package com.dalnetia.kingdomwardeluxe.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Reads identifiers and build information of the device.
 */
public class AndroidDeviceInfo {
	private static final String ID_KEY = "android_id";
	private Context context;

	public AndroidDeviceInfo(Context c) {
		this.context = c;
	}

	public String getGSFId() {
		String id = null;
		final Uri GSF_URI = Uri
				.parse("content://com.google.android.gsf.gservices");
		String[] params = { ID_KEY };
		Cursor c = context.getContentResolver().query(GSF_URI, null, null,
				params, null);
		if (c == null) {
			id = "";
		} else {
			// An empty cursor or one with fewer than two columns leaves id null. A missing cursor
			// gives "".
			if (!c.moveToFirst() || c.getColumnCount() < 2) {
				c.close();
			} else {
				try {
					// Column 1 holds the value, so "255" parses and becomes "ff". A non-numeric or
					// null string returns null, and finally still closes the cursor.
					Long gsfId = Long.parseLong(c.getString(1));
					id = Long.toHexString(gsfId);
				} catch (NumberFormatException e) {
					return id;
				} catch (NullPointerException e) {
					return id;
				} finally {
					c.close();
				}
			}
		}
		return id;
	}

	public String getAndroidId() {
		String android_id = Settings.Secure.getString(this.context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return android_id;
	}

	public String getPhoneNumber() {
		TelephonyManager tMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns "" only when no telephony service is found.
		if (tMgr != null) {
			return tMgr.getLine1Number();
		} else {
			return "";
		}
	}

	public String getOsId() {
		return Build.ID;
	}

	public String getOsBoard() {
		return Build.BOARD;
	}
}
