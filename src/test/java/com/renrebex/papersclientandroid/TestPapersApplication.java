package com.renrebex.papersclientandroid;

import com.renrebex.papersclientandroid.application.PapersApplication;

import standin.StandInServer;

/** The app's own application class, started after the stand-in server so its settings point there. */
public class TestPapersApplication extends PapersApplication {

	@Override
	public void onCreate() {
		StandInServer.shared();
		super.onCreate();
	}
}
