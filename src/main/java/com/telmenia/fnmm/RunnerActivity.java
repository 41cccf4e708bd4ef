package com.telmenia.fnmm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's launcher activity. It keeps the running activity for the extension and hands each
 * pick result on to the extension that asked for it.
 */
public class RunnerActivity extends Activity {
	/**
	 * Static so code with no reference to this activity can reach the one most recently created.
	 */
	public static Activity CurrentActivity;
	public static GenericTest suscriptor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Set on every creation, so after a re-creation it points at the new instance.
		CurrentActivity = this;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// suscriptor must be set before any picker this activity started returns a result.
		suscriptor.onActivityResult(requestCode, resultCode, data);
	}
}
