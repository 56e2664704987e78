package com.nornetor.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class ActivityUtilities {
    /**
     * Holds the most recent caller so the OK listener can finish it. Each call replaces it.
     */
    private static Activity m_parent = null;

    /////////////////////////////////////////////////////////////
    ///
    /// Check that external storage is mounted; if not, show a
    /// message to the user and then optionally close the application
    ///
    ///     Inputs:
    ///             parent: the parent class (probably the activity class)
    ///             message: The contents of the message to display
    ///             closeApp: if true, this method will close the app
    ///
    public static boolean checkExternalStorageAvailable(Activity parent, String message, boolean closeApp) {
        // Stored before the dialog is shown because the listener runs later, after this method has
        // already returned.
        m_parent = parent;
        boolean storageOk;

        // Get the state of the external storage:
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            storageOk = true;
        } else {
            storageOk = false;

            DialogInterface.OnClickListener dcListener;
            if (closeApp) {
                dcListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The app is closed only when OK is pressed. Cancelling the dialog
                                // some other way leaves it running.
                                m_parent.finish();
                                break;
                        }
                    } // end of onClick()
                };
            } else {
                dcListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                };
            }

            // display an alert dialog, then optionally close the application
            AlertDialog.Builder builder = new AlertDialog.Builder(parent);
            // show() does not block, so false is returned while the dialog is still on screen.
            builder.setMessage(message)
                    .setPositiveButton("OK", dcListener)
                    .show();
        }

        return storageOk;
    } // end of checkExternalStorageAvailable()

    //////////////////////////////////////////////////////
    ///
    /// Check that Play Services is present and up to date
    ///     Inputs:
    ///             activity: the calling activity
    ///             play_services_resolution_request_code: request code
    public static boolean checkPlayServices(Activity activity, int play_services_resolution_request_code) {
        // Stays false whenever Play Services is not ready, even when a recovery dialog has been
        // offered.
        boolean ok = false;

        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        if (resultCode == ConnectionResult.SUCCESS) {
            ok = true;
        } else {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                ActivityUtilities.showGooglePlayServicesAvailabilityErrorDialog(activity,
                        resultCode,
                        play_services_resolution_request_code);
            } else {
                Toast.makeText(activity,
                        "This device is not supported.",
                        Toast.LENGTH_LONG).show();
                // An unrecoverable result ends the calling activity straight after the toast.
                activity.finish();
            }
        }

        return ok;
    } // end of checkPlayServices()

    /** Show the Play Services error dialog on the UI thread */
    public static void showGooglePlayServicesAvailabilityErrorDialog(final Activity activity,
                                                                     final int connectionStatusCode,
                                                                     final int play_services_resolution_request_code) {

        // Posted to the UI thread so this can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, activity,
                        play_services_resolution_request_code);
                // getErrorDialog can return null for codes it has no dialog for, so a toast is
                // shown instead.
                if (dialog == null) {
                    Toast.makeText(activity,
                            "incompatible version of Google Play Services",
                            Toast.LENGTH_LONG).show();
                } else {
                    dialog.show();
                }
            }
        });
    } // end of showGooglePlayServicesAvailabilityErrorDialog()

    ///////////////////////////////////////////////////////
    ///
    /// If there's an adView available, set up the parameters
    ///
    ///      Inputs:
    ///                 view_id:  The resource id for the adview
    public static void setupAdverts(final Activity activity, int view_id) {
        AdView adView = (AdView)activity.findViewById(view_id);

        // Layouts without this view get no ad, and the call is then a no-op.
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);

            // construct an advert request object.  During testing, specify the unique device id's
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("6DABB83E6C01D95F5B5A7124615356A2")  // Galaxy Nexus (kitkat)
                    .addTestDevice("532B7F899024532AC6E90C7751C01E39")  // Nexus 6
                    .addTestDevice("9128A80BB02743C6FE67449F1B11E14E")  // HP Stream 7
                    .addTestDevice("4E12EA73AF0176223B5B5BD19C358303")  // Nexus 5 (android 6)
                    .build();

            // Load adView with the ad request.
            adView.loadAd(adRequest);
        } // end of if(adView is present)
    } // end of setupAdverts()

    //////////////////////////////////////////////////////////////////
    ///
    /// Check if a button was released (as opposed to just pressed)
    ///
    ///     Inputs:
    ///             theView:  The view that has this touch listener
    ///             ev:          The motion event
    ///             targetView: The view to check
    ///
    ///     Outputs:
    ///             Returns true if the button has been released
    ///
    public static boolean buttonReleased(View theView, MotionEvent ev, View targetView) {
        boolean ok = false;

        // Any null argument, a different view, or any action other than ACTION_UP gives false. The
        // views are compared by identity.
        if ( ((targetView != null) && (theView != null) && (ev != null))   &&
                (targetView == theView)                                 &&
                (ev.getActionMasked() == MotionEvent.ACTION_UP) ) {
            ok = true;
        }

        return ok;
    } // end of buttonReleased()

    ///////////////////////////////////////////////////////////////////////////////
    ///
    /// Show a message once for each new version of the application, and store
    /// the version in a shared preference value
    ///
    ///     Inputs:   parent:  the parent activity
    ///                   message:  the message to display to the user
    ///                   test:     when true, always show the message
    ///
    public static void newVersionMessage(Activity parent, String message, boolean test) {
        // check if a new version warning has already been raised
        final SharedPreferences sp = parent.getSharedPreferences("ApplicationPreferences",
                Context.MODE_PRIVATE);
        // Defaults to 0, so the message shows on first run for any versionCode above 0.
        final int lastVersion = sp.getInt("LastVersionWarning", 0);

        // If the package lookup fails this stays 0, so the message only appears when test is true.
        int currentVersion = 0;
        try {
            PackageInfo pi = parent.getPackageManager().getPackageInfo(parent.getPackageName(), 0);
            currentVersion = pi.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            // do nothing for the moment
        }

        // Warn the user if required
        if ( (currentVersion > lastVersion) || test) {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing for the moment
                }
            };

            String okString = parent.getResources().getString(R.string.okString);
            AlertDialog.Builder builder = new AlertDialog.Builder(parent);

            if (okString == null) {
                okString = "OK";
            }

            // The dialog does not block, so the version is stored as soon as it is shown, not when
            // the user dismisses it.
            builder.setMessage(message).setPositiveButton(okString, dialogClickListener)
                   .show();

            // store the current version in shared preferences
            SharedPreferences.Editor sp_editor = sp.edit();
            // With test true this stores the current version even if it is not newer, and can
            // lower the stored value.
            sp_editor.putInt("LastVersionWarning", currentVersion);
            sp_editor.commit();
        }

    } // end of newVersionMessage()

} // end of ActivityUtilities{}
