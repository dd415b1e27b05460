/*
 * Stand-in for the native video player, a renderer that is not rebuilt: an Activity that shows
 * the TITLE and PATH extras it was started with.
 */
package com.talnetor.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class TalnetorPlayer extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra("TITLE") + "\n" + getIntent().getStringExtra("PATH"));
		setContentView(text);
	}
}
