/*
 * Checks AndroidDeviceInfo against values the test puts into the Robolectric system. A provider
 * registered under the Google services authority supplies the GSF id, the telephony shadow
 * supplies the phone number, and Build supplies the OS fields; the last test checks that D's
 * tracing writes a file.
 */
package com.dalnetia.kingdomwardeluxe.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 9 and 10 of JOBS.md. */
@RunWith(RobolectricTestRunner.class)
public class AndroidDeviceInfoTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Stands in for the Google services provider, which is outside code: a row key, value. */
	public static class Gservices extends ContentProvider {
		/**
		 * The field is static so a test can set it without a reference to the provider instance
		 * Robolectric creates; the value stays set between tests.
		 */
		static String value;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args,
				String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "key", "value" });
			// The requested key is echoed from the first selection argument, so a query without
			// selection args would throw here.
			cursor.addRow(new Object[] { args[0], value });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void gsfIdIsHexOfTheProvidersValue() {
		AndroidDeviceInfo info = new AndroidDeviceInfo(app);
		// With no provider at that authority, the expected result is an empty string rather than
		// null.
		assertEquals("", info.getGSFId());

		Robolectric.setupContentProvider(Gservices.class, "com.google.android.gsf.gservices");
		Gservices.value = "255";
		// "255" read as a decimal number and written in hex gives "ff"; a value that does not
		// parse is expected to give null.
		assertEquals("ff", info.getGSFId());
		Gservices.value = "not a number";
		assertNull(info.getGSFId());
	}

	@Test
	public void deviceValuesComeFromTheSystem() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setLine1Number("5550100");
		AndroidDeviceInfo info = new AndroidDeviceInfo(app);
		assertEquals("5550100", info.getPhoneNumber());
		assertEquals(Build.ID, info.getOsId());
		assertEquals(Build.BOARD, info.getOsBoard());
	}

	@Test
	public void traceWritesItsFile() {
		D.startTrace("kingdomwar");
		D.stopTrace();
		// The trace file is named after the tag plus ".trace" in the app's external files
		// directory.
		assertTrue(new File(app.getExternalFilesDir(null), "kingdomwar.trace").exists());
	}
}
