/*
 * Stores helpdesk contacts from the domains response and rebinds the fragment's helpdesk links.
 * Errors are ignored, which leaves the previously stored contacts on screen.
 */
package nl.torvira.sscict.serviceinfo.ui.fragment;

import com.android.volley.VolleyError;

import nl.torvira.sscict.serviceinfo.api.ApiConnector;
import nl.torvira.sscict.serviceinfo.model.Domain;

import org.json.JSONObject;

class DomainsLoadListener implements ApiConnector.ResponseCallback<JSONObject> {
    final DisruptionsFragment fragment;

    DomainsLoadListener(DisruptionsFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public void onError(VolleyError error) {

    }

    @Override
    public void onSuccess(JSONObject response) {
      Domain domain = new Domain(response);
      domain.saveContacts(fragment.getContext());

      fragment.bindHelpdeskInfo();
    }
  }
