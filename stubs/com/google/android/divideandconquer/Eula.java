/*
 * Shows the licence text from the EULA asset in a dialog unless the eula.accepted preference is
 * set. Accept stores it, while Refuse or Back finishes the activity.
 */
package com.google.android.divideandconquer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.j.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Stand-in for an outside helper that no package registry serves, written from this app's
 * caller: shows the licence agreement (assets/EULA) until it is accepted once.
 */
public class Eula
{
	private static final String c_preferences = "eula";
	private static final String c_acceptedKey = "eula.accepted";

	public static void show( final Activity activity )
	{
		final SharedPreferences preferences = activity.getSharedPreferences( c_preferences, Activity.MODE_PRIVATE );
		if( preferences.getBoolean( c_acceptedKey, false ) )
		{
			return;
		}

		new AlertDialog.Builder( activity )
			.setTitle( R.string.eula_title )
			.setMessage( readAgreement( activity ) )
			.setPositiveButton( R.string.eula_accept, new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int which ) {
					preferences.edit().putBoolean( c_acceptedKey, true ).commit();
				}
			})
			.setNegativeButton( R.string.eula_refuse, new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int which ) {
					activity.finish();
				}
			})
			// Back refuses too.
			.setOnCancelListener( new DialogInterface.OnCancelListener() {
				public void onCancel( DialogInterface dialog ) {
					activity.finish();
				}
			})
			.show();
	}

	private static String readAgreement( Activity activity )
	{
		try( InputStream in = activity.getAssets().open( "EULA" ); Scanner scanner = new Scanner( in, "UTF-8" ) )
		{
			return scanner.useDelimiter( "\\A" ).next();
		}
		catch( IOException e )
		{
			throw new RuntimeException( e );
		}
	}
}
