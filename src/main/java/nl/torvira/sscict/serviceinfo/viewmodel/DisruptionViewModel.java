/*
 * Exposes one Disruption to data-bound views as display-ready values: a visibility flag, formatted
 * dates, HTML rendered to Spanned text, fonts loaded from assets and a click handler. The Context
 * it keeps serves string resources, assets and fragment navigation. The getters read the
 * disruption fields on each call and never notify observers.
 */
package nl.torvira.sscict.serviceinfo.viewmodel;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import androidx.databinding.BaseObservable;

import nl.torvira.sscict.serviceinfo.R;
import nl.torvira.sscict.serviceinfo.model.Disruption;
import nl.torvira.sscict.serviceinfo.ui.fragment.DisruptionDetailFragment;
import nl.torvira.sscict.serviceinfo.util.AppHelper;
import nl.torvira.sscict.serviceinfo.util.HtmlTagHandler;

public class DisruptionViewModel extends BaseObservable {

    private Disruption disruption;
    private Context context;

    public DisruptionViewModel(final Context context, final Disruption disruption) {
        this.context = context;
        this.disruption = disruption;
    }

    public int getDetailsVisibility() {
        // Only an empty string hides the details. Details must not be null, since isEmpty is
        // called on them.
        return disruption.details.isEmpty() ? View.GONE : View.VISIBLE;
    }

    public String getDetails() {
        return disruption.details;
    }

    /**
     * Each call reads the font file from assets again and returns a new Typeface.
     */
    public Typeface getBoldTypeface() {
        return Typeface.createFromAsset(context.getAssets(), "fonts/RijksoverheidSansTextTT-Bold_2_0.ttf");
    }

    public String getCreatedText() {
      return context.getString(R.string.created) + " " + AppHelper.formatDate(disruption.createdDate);
    }

    public Typeface getRegularTypeface() {
        return Typeface.createFromAsset(context.getAssets(), "fonts/RijksoverheidSansTextTT-Regular_2_0.ttf");
    }

    public String getReference() {
        // A dash stands in for an empty reference so the field is never blank.
        return disruption.reference.isEmpty() ? "-" : disruption.reference;
    }

    public Spanned getDescriptionHtml() {
        // From Android N on, the overload with the legacy mode flag is used, and older versions
        // use the overload without flags. Both pass HtmlTagHandler for tags Html does not handle
        // itself, while the summary below is rendered without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(disruption.description, Html.FROM_HTML_MODE_LEGACY, null, new HtmlTagHandler());
        else
            return Html.fromHtml(disruption.description, null, new HtmlTagHandler());
    }

    public Spanned getSummaryHtml() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(disruption.summary, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(disruption.summary);
        }
    }

    public String getUpdatedText() {
      return context.getString(R.string.updated) + " " +  AppHelper.formatDate(disruption.getUpdatedDate());
    }

    public void openDetail(View view) {
        // AppHelper is asked to show a detail fragment for this disruption in the content_frame
        // container.
        AppHelper.showFragment(context, R.id.content_frame, DisruptionDetailFragment.newInstance(disruption));
    }

}
