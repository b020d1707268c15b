/*
 * Handles a click on the access dialog that handleError shows by opening the register screen from
 * the connector's context. The clicked button (which) is ignored, so every button of that dialog
 * leads here.
 */
package nl.torvira.sscict.serviceinfo.api;

import android.content.DialogInterface;
import android.content.Intent;

import nl.torvira.sscict.serviceinfo.view.activity.RegisterActivity;

class RegisterDialogListener implements DialogInterface.OnClickListener
{
  final ApiConnector apiConnector;

  RegisterDialogListener(ApiConnector apiConnector)
  {
    this.apiConnector = apiConnector;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // Open the register screen unless it is already showing.
    if (!(apiConnector.context instanceof RegisterActivity)) {
      Intent i = new Intent(apiConnector.context, RegisterActivity.class);
      apiConnector.context.startActivity(i);
    }
  }
}
