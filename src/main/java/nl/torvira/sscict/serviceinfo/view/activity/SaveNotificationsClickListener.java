/*
 * Dialog button listener that saves the push and email notification choices through FilterStore.
 * The flags are AtomicBoolean holders read at click time, so toggles made in the dialog before the
 * click are the ones saved. While saving, a progress dialog shows; on success the notification
 * menu is refreshed, otherwise an oops dialog reports the error unless another dialog is already
 * open.
 */
package nl.torvira.sscict.serviceinfo.view.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

import nl.torvira.sscict.serviceinfo.R;
import nl.torvira.sscict.serviceinfo.data.FilterStore;
import nl.torvira.sscict.serviceinfo.util.DialogHelper;

class SaveNotificationsClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;
    final FilterStore dataStore;
    final AtomicBoolean pushEnabled;
    final AtomicBoolean emailEnabled;

    SaveNotificationsClickListener(MainActivity mainActivity, FilterStore dataStore, AtomicBoolean pushEnabled, AtomicBoolean emailEnabled) {
        activity = mainActivity;
        this.dataStore = dataStore;
        this.pushEnabled = pushEnabled;
        this.emailEnabled = emailEnabled;
    }

    public void onClick(DialogInterface dialog, int which) {
        final ProgressDialog progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.processing), true);
        dataStore.save(pushEnabled.get(), emailEnabled.get(),
            new FilterStore.DataStoreCallback() {
                public void onResult(String error) {
                    progressDialog.hide();
                    // A null error string means the save succeeded.
                    if(error == null) {
                        activity.updateNotificationMenu();
                    }
                    else {
                        if(!DialogHelper.isDialogShowing(activity)) {
                            // The error text is inserted into the formatted failure message.
                            DialogHelper.createOopsDialog(activity, String.format(activity.getString(R.string.edit_notifications_failed_reason_ps), error)).show();
                        }
                    }
                }
            }
        );
    }
}
