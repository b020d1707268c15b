package nl.torvira.sscict.serviceinfo.databinding;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import nl.torvira.sscict.serviceinfo.R;
import nl.torvira.sscict.serviceinfo.viewmodel.DisruptionViewModel;

/**
 * Binding for layout fragment_disruption_detail, as the data binding compiler makes it: a field
 * per bound view, and setViewModel binding the view model to the views. The updates list
 * (recycler_updates) is set up by DisruptionDetailFragment.
 */
public class DisruptionDetailBinding extends ViewDataBinding {

    public final TextView summaryText;
    public final TextView disruptionText;
    public final TextView referenceText;
    public final TextView createdText;
    public final TextView updatedText;
    public final LinearLayout detailsLayout;
    public final TextView detailsText;

    protected DisruptionDetailBinding(View root) {
        super(root);
        this.summaryText = root.findViewById(R.id.summaryText);
        this.disruptionText = root.findViewById(R.id.disruptionText);
        this.referenceText = root.findViewById(R.id.referenceText);
        this.createdText = root.findViewById(R.id.createdText);
        this.updatedText = root.findViewById(R.id.updatedText);
        this.detailsLayout = root.findViewById(R.id.detailsLayout);
        this.detailsText = root.findViewById(R.id.detailsText);
    }

    /**
     * The binding for an inflated fragment_disruption_detail root (used by DataBindingUtil.inflate).
     */
    public static DisruptionDetailBinding bind(View view) {
        return new DisruptionDetailBinding(view);
    }

    /**
     * Summary (HTML, bold), description (HTML with lists), reference, created and updated texts
     * (regular), and the details section shown only when the disruption has details.
     */
    public void setViewModel(DisruptionViewModel viewModel) {
        if (viewModel == null) {
            summaryText.setText(null);
            disruptionText.setText(null);
            referenceText.setText(null);
            createdText.setText(null);
            updatedText.setText(null);
            return;
        }

        Typeface boldTypeface = viewModel.getBoldTypeface();
        Typeface regularTypeface = viewModel.getRegularTypeface();

        summaryText.setText(viewModel.getSummaryHtml());
        summaryText.setTypeface(boldTypeface);
        disruptionText.setText(viewModel.getDescriptionHtml());
        disruptionText.setTypeface(regularTypeface);
        referenceText.setText(viewModel.getReference());
        referenceText.setTypeface(regularTypeface);
        createdText.setText(viewModel.getCreatedText());
        createdText.setTypeface(regularTypeface);
        updatedText.setText(viewModel.getUpdatedText());
        updatedText.setTypeface(regularTypeface);
        detailsLayout.setVisibility(viewModel.getDetailsVisibility());
        detailsText.setText(viewModel.getDetails());
        detailsText.setTypeface(regularTypeface);
    }
}
