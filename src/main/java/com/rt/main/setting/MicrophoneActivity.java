/*
 * Runs the platform speech recognizer and forwards its result to the screen that opened this one.
 * The caller must pass the extras sourceClass, a fully qualified class name, and code.
 * onActivityResult echoes code back with the recognized text, so the caller can tell which field
 * to fill.
 */
package com.rt.main.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.Window;

import com.rt.main.R;
import com.rt.utils.Config;

import java.util.ArrayList;

/**
 * 语音输入：识别结果以extra "code"、"value" 送回来源界面（sourceClass）的onNewIntent
 */
public class MicrophoneActivity extends Activity {
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.microphone);
	}

	// 语音识别
	public void microphoneClick(View v) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, Config.microphoneShow);
		// The request code is checked in onActivityResult, so only this recognizer's result is
		// handled.
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			Bundle b = getIntent().getExtras();
			try {
				Intent intent = new Intent(this, Class.forName(b.getString("sourceClass")));
				intent.putExtra("code", b.getInt("code"));
				// Only the first, highest-ranked match is used; for example, "12 34" becomes
				// "1234".
				intent.putExtra("value", matches.get(0).replace(" ", "")); // 去除空格
				// CLEAR_TOP with SINGLE_TOP reuses the existing source activity and closes
				// anything above it. The extras are delivered to its onNewIntent instead of
				// creating a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Finishes on every result, including cancel or failure, so a failed recognition returns
		// straight to the caller without sending anything.
		finish();
		super.onActivityResult(requestCode, resultCode, data);
	}
}
