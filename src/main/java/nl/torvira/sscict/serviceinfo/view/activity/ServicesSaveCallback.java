/*
 * Completion callback for saving the chosen services: it closes the progress dialog, then on
 * success stores the saved list as the activity's locations and resumes setup, otherwise reports
 * the error in an oops dialog.
 */
package nl.torvira.sscict.serviceinfo.view.activity;

import android.app.ProgressDialog;

import java.util.List;

import nl.torvira.sscict.serviceinfo.R;
import nl.torvira.sscict.serviceinfo.data.FilterStore;
import nl.torvira.sscict.serviceinfo.util.DialogHelper;

class ServicesSaveCallback implements FilterStore.DataStoreCallback {

    final MainActivity activity;
    final ProgressDialog progressDialog;
    final List services;

    ServicesSaveCallback(MainActivity mainActivity, ProgressDialog progressDialog, List services) {
        activity = mainActivity;
        this.progressDialog = progressDialog;
        this.services = services;
    }

    public void onResult(String error) {
        progressDialog.hide();
        if(error == null) {
            // The list is assigned before continueSetup so setup works with the saved selection.
            activity.locations = services;
            activity.continueSetup();
        }
        else {
            if(!DialogHelper.isDialogShowing(activity)) {
                DialogHelper.createOopsDialog(activity, String.format(activity.getString(R.string.edit_services_failed_reason_ps), error)).show();
            }
        }
    }
}
