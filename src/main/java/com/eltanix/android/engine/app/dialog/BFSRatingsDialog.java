/*
 * Decides whether to ask the user to rate the app and, if so, builds and shows the rating dialog
 * in code. Two int preferences drive the decision: a flag set when the user taps Yes, and a
 * counter raised each time the dialog is shown. Once the flag is 1 or the counter reaches
 * MAX_PROMPT_COUNT, the call returns false without showing anything. The Yes button sets the flag,
 * opens the app's store listing and closes the dialog.
 */
package com.eltanix.android.engine.app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.R;
import com.eltanix.android.engine.app.BFSEngineActivity;
import com.eltanix.android.engine.app.BFSEngineApplication;
import com.eltanix.android.engine.app.BFSRuntimeStore;

public class BFSRatingsDialog {
	
	/**
	 * Chooses the listing the Yes button opens: Amazon gets a web page keyed by the package name,
	 * and any other value gets a market details URI.
	 */
	public enum StoreFront {
		Amazon,
		Google
	}
	/**
	 * Both keys hold ints in the application preferences, and a missing key reads as 0.
	 */
	private static final String PROMPT_COUNT = "pref_ratings_prompt_count";
	private static final String RATED_YES = "pref_rated_yes";
	/**
	 * The counter is compared with >=, so after three shows it holds 3 and every later call is
	 * refused.
	 */
	private static final int MAX_PROMPT_COUNT = 3;

	/**
	 * Returns true only when the dialog was actually shown. Showing does not block, so the result
	 * never reflects the user's choice.
	 */
	public static boolean showRateDialog( final StoreFront storeFront ) {
		boolean dialogshown = false;
		final BFSEngineApplication app = (BFSEngineApplication)BFSRuntimeStore.getMainApplicationInstance();
		
		// get preferences, see if user already rated yes, 
		// check for rate counts and don't show if over MAX_PROMPT_COUNT
		SharedPreferences prefs = app.getApplicationPreferences();
		if ( prefs.getInt( RATED_YES, 0 ) == 1 ) {
			// user has rated this already so don't show
			dialogshown = false;
		} else {
			// check count
			if ( prefs.getInt(  PROMPT_COUNT , 0 ) >= MAX_PROMPT_COUNT ) {
				// user has been prompted often enough already so don't show
				dialogshown = false;
			 } else {
				 
				 // get main activity, must have one to show a dialog
				 final BFSEngineActivity mainActivity = (BFSEngineActivity)BFSRuntimeStore.getMainActivityInstance();
				 // With no activity the method logs and returns false before the counter changes,
				 // so a failed attempt does not use up a prompt.
				 if ( mainActivity == null ) {
					 BFSDebug.d( "BFSRatingsDialog", "Error: BFSRuntimeStore.getMainActivityInstance() is NULL.  Cannot show ratings dialog." );
				 } else {
					 // update rate count in the preferences before showing the dialog
					 final SharedPreferences.Editor editor = prefs.edit();
					 // The counter rises before the dialog appears, so a show counts even if the
					 // user taps No or backs out. For example, a stored 2 becomes 3 and blocks all
					 // later prompts.
					 editor.putInt(PROMPT_COUNT, prefs.getInt( PROMPT_COUNT, 0 ) + 1 );
					 // commit writes synchronously, so the new count is stored before the dialog
					 // is built.
					 editor.commit();
					 
					 final Dialog dialog = new Dialog( mainActivity );
					 dialog.setTitle( R.string.rate_title );
	
					 LinearLayout ll = new LinearLayout(mainActivity);
					 // Padding and margins are raw pixels, while text sizes use sp and follow the
					 // user's font scale.
					 ll.setPadding(20, 20, 20, 20);
					 ll.setOrientation(LinearLayout.VERTICAL);
					 
					 TextView tv = new TextView(mainActivity);
					 tv.setText( R.string.rate_message );
					 tv.setTextSize( TypedValue.COMPLEX_UNIT_SP, 22);
					 LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					 tvparams.setMargins(0, 0, 0, 50);
					 ll.addView(tv, tvparams);
					 
					 Button yesButton = new Button(mainActivity);
					 yesButton.setText( R.string.button_yes );
					 yesButton.setTextSize( TypedValue.COMPLEX_UNIT_SP, 22);
					 yesButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// user has rated this already so don't show this anymore
								editor.putInt(RATED_YES, 1);
								editor.commit();
								
								if ( storeFront == StoreFront.Amazon ) {
								    Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p="+ app.getApplicationPackageName()));
								    // NEW_TASK starts the store screen in its own task, separate
								    // from the game's.
								    rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								    mainActivity.startActivity(rateIntent);
								} else {
								    Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+app.getApplicationPackageName()));
								    rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								    mainActivity.startActivity(rateIntent);
								}
								dialog.dismiss();
							}
						}); 
					 LinearLayout.LayoutParams yesButtonParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
					 ll.addView( yesButton, yesButtonParams );
					 
					 Button noButton = new Button(mainActivity);
					 noButton.setText( R.string.button_no );
					 noButton.setTextSize( TypedValue.COMPLEX_UNIT_SP, 22);
					 noButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// No only closes the dialog and writes nothing, so the prompt can
								// return until the counter reaches the limit.
								dialog.dismiss();
							}
						}); 
					 LinearLayout.LayoutParams noButtonParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT  );
					 ll.addView( noButton, noButtonParams );
					 
					 ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					 dialog.setContentView(ll, params);
				
					 dialog.show();
					 dialogshown = true;
				 }
			 }
		}
		 return dialogshown;
	}
	
}
