package nl.torvira.sscict.serviceinfo.databinding;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import nl.torvira.sscict.serviceinfo.R;
import nl.torvira.sscict.serviceinfo.viewmodel.UpdateViewModel;

/**
 * Binding for layout item_update (one update of a disruption), as the data binding compiler makes
 * it: a field per view with an id, and setViewModel binding the view model to the views.
 */
public class UpdateItemBinding extends ViewDataBinding {

    public final LinearLayout rootView;
    public final TextView descriptionText;
    public final TextView updatedText;

    protected UpdateItemBinding(View root) {
        super(root);
        this.rootView = (LinearLayout) root;
        this.descriptionText = root.findViewById(R.id.descriptionText);
        this.updatedText = root.findViewById(R.id.updatedText);
    }

    /**
     * The binding for an inflated item_update root (used by DataBindingUtil.inflate).
     */
    public static UpdateItemBinding bind(View view) {
        return new UpdateItemBinding(view);
    }

    /**
     * Description (HTML with lists) and date, both in the regular typeface.
     */
    public void setViewModel(UpdateViewModel viewModel) {
        if (viewModel == null) {
            descriptionText.setText(null);
            updatedText.setText(null);
            return;
        }

        Typeface regularTypeface = viewModel.getRegularTypeface();

        descriptionText.setText(viewModel.getDescriptionHtml());
        descriptionText.setTypeface(regularTypeface);
        updatedText.setText(viewModel.getUpdatedText());
        updatedText.setTypeface(regularTypeface);
    }
}
