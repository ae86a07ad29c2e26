package com.alrafen.communicator.activity;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * The base of the app's activities.
 */
public class K9Activity extends SherlockActivity {
}
