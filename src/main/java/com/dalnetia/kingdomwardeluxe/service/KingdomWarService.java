package com.dalnetia.kingdomwardeluxe.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dalnetia.kingdomwardeluxe.engine.HeartEngine;
import com.dalnetia.kingdomwardeluxe.engine.NotifyEngine;
import com.dalnetia.kingdomwardeluxe.util.D;

public class KingdomWarService extends Service {
	private HeartEngine mHeartEngine;
	private NotifyEngine mNotifyEngine;

	/**
	 * Class for clients to access. Because we know this service always runs in
	 * the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		public KingdomWarService getService() {
			return KingdomWarService.this;
		}
	}

	/**
	 * When binding to the service, we return a local binder that gives direct
	 * access to the service instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Return the interface
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The engine is shared; if it holds another context it is switched to this service, and
		// start runs only when its context is already this one.
		mHeartEngine = HeartEngine.getInstance(this);
		if (mHeartEngine.getContext() != this) {
			mHeartEngine.changeContext(this);
		} else {
			mHeartEngine.start();
		}
		mNotifyEngine = NotifyEngine.getInstance(this);
		D.log("KingdomWarService on Create");
	}
	
	@Override
	public void onDestroy() {
		D.log("KingdomWarService onDestroy");
		mHeartEngine.stop();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		D.log("KingdomWarService onStartCommand");
		// START_STICKY has the system recreate the service after a kill, with a null intent, which
		// is never read here.
		return START_STICKY;
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

}
