/*
 * Dialog that asks the server to email a password-reset link to the profile's email address.
 * onActivityCreated reads the email from the shared Profile and fills in the message. Clicking the
 * reset button shows a progress dialog, then either posts a ResolveDnsEvent when no server address
 * is stored or sends the request at once. A DnsResolutionDone event closes the progress dialog and
 * then sends the request or dismisses. sendResetRequest posts the email with Ion and turns the
 * outcome into alert dialogs. The fragment stays registered on EventBus from its first onResume
 * until onDestroy.
 */
package com.zenvavan.communicatorgo.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenvavan.communicatorgo.R;
import com.zenvavan.communicatorgo.pw.PwApi;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.pw.model.PwEvents;
import com.zenvavan.communicatorgo.utils.Logger;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import de.greenrobot.event.EventBus;

public class PasswordResetFragment extends DialogFragment implements View.OnClickListener
{
    public static final String TAG = PasswordResetFragment.class.getSimpleName();

    /**
     * Host activity saved in onAttach; used as the context for Profile, Ion and every dialog.
     */
    Activity mActivity;
    
    private TextView mMessageTxt;
    
    private Button mResetBtn;
    
    private ProgressDialog mProgressDialog;
    
    /**
     * Filled in onActivityCreated and sent as the "email" body parameter, so a reset request
     * depends on onActivityCreated having run.
     */
    private String mEmail;
    
    private Profile mProfile;
    
    @Override
    public void onAttach(Activity activity)
    {
    	super.onAttach(activity);
        
        Logger.i(TAG, "onAttach, activity: " + activity);
        
        mActivity = activity;
    }
    	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_password_reset, container, false);
		
        Logger.i(TAG, "onCreateVeiw called");
		
        mMessageTxt = (TextView) view.findViewById(R.id.fragment_password_reset_message);
        mResetBtn   = (Button) view.findViewById(R.id.fragment_password_reset_btn);
        
		return view;
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        
        Logger.i(TAG, "onActivityCreated savedInstanceState is null:" +(savedInstanceState == null));

        
        getDialog().setTitle(R.string.dialog_title_password_reset);
        

		mProfile = Profile.getInstance(mActivity);
		
		mEmail = mProfile.getEmail();
        // The message string is formatted with the email and parsed as HTML, so markup in the
        // resource is rendered.
        mMessageTxt.setText(Html.fromHtml(getString(R.string.label_reset_password_message, mEmail)));
        mResetBtn.setOnClickListener(this);
    }
    
    
    @Override
	public void onResume()
	{
		super.onResume();
		
        Logger.i(TAG, "onResume called");

		// Registered until destroyed, so a DnsResolutionDone posted while paused still closes the
		// progress dialog and goes on with the reset.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}
       
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		Logger.i(TAG, "onDestroy called");
		
		// Pairs with the registration in onResume; the isRegistered guard there keeps repeated
		// resumes from registering twice.
		EventBus.getDefault().unregister(this);
	}
    
    
	private void sendResetRequest()
	{
        Logger.d(TAG, "sendResetRequest");
        // The server address is read again on each call, so an address stored by DNS resolution
        // between the click and the event is picked up.
        String serverAddress = Profile.getInstance(mActivity).getServerAddress();
        Ion.with(mActivity)
            .load(PwApi.getPasswordResetLink(serverAddress))
            .setBodyParameter("email", 
            		mEmail)
    		.asString()
            .withResponse()
            .setCallback(new FutureCallback<Response<String>>()
            {
                @Override
                public void onCompleted(Exception e, Response<String> result)
                {
                    Logger.d(TAG, "onCompleted");
                    Logger.i(TAG, "e: " + e);
                    Logger.i(TAG, "data: " + result);

                    // A fragment destroyed meanwhile (the screen was rotated) has no dialog or
                    // window left to show the result in.
                    if (!isAdded())
                        return;

                    cancelProgressDialog();
                    
                    // After an exception the alert is shown but this dialog stays open, so the
                    // user can press reset again.
                    if (e != null)
                    {
                    	//Just show error message if there is no response code.
                    	PasswordResetFragment.this.showErrorMessage(e.toString());
                    	
                    }
                    else
                    {
                    	int responseCode = result.getHeaders().code();
                    	Logger.i(TAG, "responseCode: " + responseCode);
                    
                        // 200 shows the link-sent alert, 409 shows nothing, and any other code
                        // goes to showErrorMessage(int). Every response that arrives, whatever its
                        // code, then dismisses this dialog.
                        if(responseCode == 200)
                            PasswordResetFragment.this.showLinkSentMessage();
                        else if (responseCode == 409)
                        {
                        	//skip
                        }
                        else
                        	PasswordResetFragment.this.showErrorMessage(responseCode);

                        PasswordResetFragment.this.getDialog().dismiss();
                        
                    }
                }
            });
	}
	    
    private void showProgressDilaog()
	{
		// Not cancelable, so the user cannot back out while the request or DNS resolution is
		// pending. Each call creates a new dialog and replaces the reference.
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getString(R.string.dialog_message_requesting_reset_link));
		mProgressDialog.show();
	}
	    
	private void cancelProgressDialog()
	{
	    // The isShowing guard makes repeat calls harmless. In the DNS path, onEventMainThread
	    // cancels the dialog first, and onCompleted later calls this again with nothing left
	    // showing.
	    if (mProgressDialog != null && mProgressDialog.isShowing())
	    {
	    	mProgressDialog.cancel();
	    }
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.fragment_password_reset_btn)
		{
   	        // The profile email serves as the tenant for DNS resolution; its result arrives in
   	        // onEventMainThread.
   	        Profile profile = Profile.getInstance(mActivity);
	        String tenant = profile.getEmail();
	        String serverAddress = Profile.getInstance(mActivity).getServerAddress();
    		showProgressDilaog();
	        // An empty address means none is stored yet, so resolution is requested first instead
	        // of sending the request.
	        if (serverAddress.isEmpty())
	    	    EventBus.getDefault().post(new PwEvents.ResolveDnsEvent(tenant));
	        else
	    	    sendResetRequest();

		}
	}

	/**
	 * Show password reset error message.
	 * 
	 * @param errorCode Response error code
	 */
	private void showErrorMessage(int errorCode)
	{
        Logger.d(TAG, "showErrorMessage errorCode=" + errorCode);

	    int messageResId;
	    // 404 and any unlisted code both map to the not-found message; for example, 500 shows
	    // not-found. 501 selects the multitenant message and 503 the limit-exceeded message.
	    switch (errorCode)
	    {
	        case 404:
	        	messageResId = R.string.dialog_message_password_reset_not_found; break;
	        case 501:
	        	messageResId = R.string.dialog_message_password_reset_multitenant; break;
	        case 503:
	        	messageResId = R.string.dialog_message_password_reset_limit_exceeded; break;
	        default:
	        	messageResId = R.string.dialog_message_password_reset_not_found; break;
	    }
	    
	  	// Built on the host activity as a separate dialog, so it is independent of this fragment's
	  	// dialog, which onCompleted dismisses right afterwards.
	  	new AlertDialog.Builder(mActivity)
        	.setTitle(R.string.dialog_title_password_reset_error)
        	.setCancelable(false)
	     	.setMessage(messageResId)
	    	.setNeutralButton(R.string.dialog_button_ok, null)
	    	.show();
	}

	/**
	 * Show password reset error message.
	 * 
	 * @param errorMessage Response error message
	 */
	private void showErrorMessage(String errorMessage)
	{
        Logger.d(TAG, "showErrorMessage errorMessage=" + errorMessage);

	    // The exception's text is shown as-is as the message.
	    new AlertDialog.Builder(mActivity)
        	.setTitle(R.string.dialog_title_password_reset_error)
        	.setCancelable(false)
	     	.setMessage(errorMessage)
	    	.setNeutralButton(R.string.dialog_button_ok, null)
	    	.show();
	}
	
	/**
	 * Show password reset link sent message.
	 */
	private void showLinkSentMessage()
	{
        Logger.d(TAG, "showLinkSentMessage");

	    new AlertDialog.Builder(mActivity)
        	.setTitle(R.string.dialog_title_password_reset_link_sent)
        	.setCancelable(false)
	     	.setMessage(R.string.dialog_message_password_reset_link_sent)
	    	.setNeutralButton(R.string.dialog_button_ok, null)
	    	.show();
	}

    /**
     * Method receives the events from EventBus
     * 
     * @param event Event from api
     */

    @SuppressWarnings("unused")
	public void onEventMainThread(PwEvents.DnsResolutionDone event)
    {
        Logger.d(TAG, "onEventMainThread " + event);
        
        // The progress dialog is closed before sendResetRequest runs, so the HTTP request in this
        // path runs without it. A failed resolution dismisses the fragment without showing any
        // alert.
        cancelProgressDialog();

        if (event.success)
            sendResetRequest();
        else        	
        	this.dismiss();
    }
}
