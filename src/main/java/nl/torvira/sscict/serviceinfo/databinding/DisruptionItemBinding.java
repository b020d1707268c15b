package nl.torvira.sscict.serviceinfo.databinding;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import nl.torvira.sscict.serviceinfo.R;
import nl.torvira.sscict.serviceinfo.viewmodel.DisruptionViewModel;

/**
 * Binding for layout item_disruption (one row of a disruption list), as the data binding compiler
 * makes it: a field per view with an id, and setViewModel binding the view model to the views.
 */
public class DisruptionItemBinding extends ViewDataBinding {

    public final LinearLayout rootView;
    public final TextView summaryText;
    public final TextView createdText;
    public final TextView updatedText;

    protected DisruptionItemBinding(View root) {
        super(root);
        this.rootView = (LinearLayout) root;
        this.summaryText = root.findViewById(R.id.summaryText);
        this.createdText = root.findViewById(R.id.createdText);
        this.updatedText = root.findViewById(R.id.updatedText);
    }

    /**
     * The binding for an inflated item_disruption root (used by DataBindingUtil.inflate).
     */
    public static DisruptionItemBinding bind(View view) {
        return new DisruptionItemBinding(view);
    }

    /**
     * Summary (HTML, bold), created and updated texts (regular), and openDetail as the row's click.
     */
    public void setViewModel(final DisruptionViewModel viewModel) {
        if (viewModel == null) {
            summaryText.setText(null);
            createdText.setText(null);
            updatedText.setText(null);
            rootView.setOnClickListener(null);
            return;
        }

        Typeface boldTypeface = viewModel.getBoldTypeface();
        Typeface regularTypeface = viewModel.getRegularTypeface();

        summaryText.setText(viewModel.getSummaryHtml());
        summaryText.setTypeface(boldTypeface);
        createdText.setText(viewModel.getCreatedText());
        createdText.setTypeface(regularTypeface);
        updatedText.setText(viewModel.getUpdatedText());
        updatedText.setTypeface(regularTypeface);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.openDetail(view);
            }
        });
    }
}
