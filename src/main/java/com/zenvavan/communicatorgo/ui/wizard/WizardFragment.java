/*
 * Base class for wizard steps. Subclasses report through preValidate and isCompleted whether a
 * step is ready, and steps can be chained through previous and next links set from outside. It
 * also offers an alert for connection errors and one reusable progress dialog. showProgressDialog
 * creates that dialog on first use, and dismissProgressDialog hides it.
 */
package com.zenvavan.communicatorgo.ui.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.Button;

abstract public class WizardFragment extends Fragment {

    WizardFragment previousFragment;
    WizardFragment nextFragment;


    protected Activity mActivity;
    protected WizardActivity activity;
    protected Button nextButton;
    protected Button prevButton;
    ProgressDialog loginProgressDialog;


    public WizardFragment getPreviousFragment() {
        return previousFragment;
    }

    public void setPreviousFragment(WizardFragment previousFragment) {
        this.previousFragment = previousFragment;
    }

    public WizardFragment getNextFragment() {
        return nextFragment;
    }

    public void setNextFragment(WizardFragment nextFragment) {
        this.nextFragment = nextFragment;
    }

    public abstract boolean preValidate();

    public abstract boolean isCompleted();

    public void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Connection Error");
        builder.setMessage(message).setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showProgressDialog(String message) {
        if (loginProgressDialog == null) {
            // The dialog is built on the activity field, which this class does not assign, so a
            // subclass must set it before the first call.
            loginProgressDialog = new ProgressDialog(activity);
        }
        // A dialog already on screen is dismissed first, then shown again with the new message, so
        // only one progress dialog exists per fragment.
        if (loginProgressDialog.isShowing()) {
            loginProgressDialog.dismiss();
        }
        loginProgressDialog.setMessage(message);
        loginProgressDialog.show();
    }


    public void dismissProgressDialog() {
        // Does nothing when no dialog has been created yet or when it is already hidden.
        if (loginProgressDialog != null && loginProgressDialog.isShowing()) {
            loginProgressDialog.dismiss();
        }
    }


}
