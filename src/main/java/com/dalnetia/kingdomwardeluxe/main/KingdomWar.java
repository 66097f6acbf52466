package com.dalnetia.kingdomwardeluxe.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalnetia.kingdomwardeluxe.engine.NotifyEngine;
import com.dalnetia.kingdomwardeluxe.service.KingdomWarService;

/**
 * Launcher activity. The game's native engine is not part of this code, so it shows nothing of
 * its own: it gives NotifyEngine the application context, which the engine keeps for the app's
 * whole life, and starts KingdomWarService, whose onCreate starts the heartbeat.
 */
public class KingdomWar extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotifyEngine.getInstance(getApplicationContext());
		startService(new Intent(this, KingdomWarService.class));
	}
}
