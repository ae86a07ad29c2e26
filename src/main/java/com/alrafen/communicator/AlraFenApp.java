package com.alrafen.communicator;

import android.app.Application;

public class AlraFenApp extends Application {
	public static AlraFenApp app;

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
	}
}
