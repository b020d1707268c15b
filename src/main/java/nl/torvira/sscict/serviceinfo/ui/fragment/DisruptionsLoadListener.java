/*
 * Handles the result of a disruption list request for one DisruptionsFragment. Success replaces
 * the list and stamps the refresh time. When a pending DisruptionFilter matches this list's type,
 * it also opens the matching disruption and clears the filter. Failure shows an error dialog and
 * keeps the current list.
 */
package nl.torvira.sscict.serviceinfo.ui.fragment;

import com.android.volley.VolleyError;

import java.util.Date;

import nl.torvira.sscict.serviceinfo.R;
import nl.torvira.sscict.serviceinfo.api.ApiConnector;
import nl.torvira.sscict.serviceinfo.model.Disruption;
import nl.torvira.sscict.serviceinfo.model.DisruptionFilter;
import nl.torvira.sscict.serviceinfo.util.AppHelper;
import nl.torvira.sscict.serviceinfo.util.DialogHelper;

import org.json.JSONArray;

class DisruptionsLoadListener implements ApiConnector.ResponseCallback<JSONArray> {
    final DisruptionsFragment fragment;

    DisruptionsLoadListener(DisruptionsFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public void onError(VolleyError error) {
      // Skipped while a dialog is already showing, so overlapping failures produce one dialog.
      if (!DialogHelper.isDialogShowing(fragment.getContext())) {
        String reason = String.format(fragment.getString(R.string.fetch_disruptions_failed_reason_ps), error.getLocalizedMessage());
        DialogHelper.createOopsDialog(fragment.getContext(), reason).show();
      }

      // lastRefreshed is left unchanged on error, so the label keeps the previous time.
      DisruptionsFragment.setEmptyState(fragment, fragment.adapter.getItemCount() == 0);
      DisruptionsFragment.updateLatestRefresh(fragment);
    }

    @Override
    public void onSuccess(JSONArray response) {
      fragment.adapter.setDisruptions(Disruption.fromJsonArray(response));
      DisruptionsFragment.setEmptyState(fragment, fragment.adapter.getItemCount() == 0);

      fragment.lastRefreshed = new Date();
      DisruptionsFragment.updateLatestRefresh(fragment);

      DisruptionFilter filter = DisruptionFilter.getInstance();
      if (filter.getKeyword() != null && filter.getDisruptionState() != null) {
        if (fragment.type == filter.getDisruptionState()) {
          // The filter keyword holds the disruption id set from the notification, matched by its
          // decimal text.
          Disruption detailDisruption = fragment.adapter.findDisruptionById(filter.getKeyword());
          if (detailDisruption != null) {
            AppHelper.showFragment(fragment.getContext(), R.id.content_frame, DisruptionDetailFragment.newInstance(detailDisruption));
          }

          // Cleared whether or not a match was found, so the filter acts on one load only.
          DisruptionFilter.clearInstance();
        }
      }
    }
  }
