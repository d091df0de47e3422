/*
 * Hosts the password-reset screen by setting the activity_password_reset layout; apart from that,
 * it only logs its lifecycle callbacks and the launching intent's extras.
 */
package com.zenvavan.communicatorgo.ui.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.utils.Logger;

public class PasswordResetActivity extends FragmentActivity
{    
	private static String TAG = PasswordResetActivity.class.getSimpleName();
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Logger.i(TAG, "onCreate called");
        
        setContentView(R.layout.activity_password_reset);
        
        // getExtras returns null when the intent carries no extras, in which case "null" is
        // logged.
        Logger.i(TAG, "extras: " + getIntent().getExtras());
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	    
    	Logger.i(TAG, "onStart called");

    }

    @Override
	public void onResume()
	{
		super.onResume();
		
		Logger.i(TAG, "onResume called");
	}

	/**
	 * Save and restore only pass through to the superclass, so the framework still keeps view
	 * state while this activity stores none of its own.
	 */
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    } 
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	super.onSaveInstanceState(savedInstanceState);
    }
	
	@Override
	public void onPause()
	{    
	    super.onPause();
	
		Logger.i(TAG, "onPause called");
	}
	
	@Override
	public void onStop()
	{
	    super.onStop();
	
		Logger.i(TAG, "onStop called");
	
	}
	
	@Override
	public void onDestroy()
	{
	    super.onDestroy();
	
	    Logger.i(TAG, "onDestroy called");
	 
	}
}
