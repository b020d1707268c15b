/*
 * Feeds a RecyclerView with the updates of one disruption. Each row inflates item_update and binds
 * a new UpdateViewModel for the update at its position. setUpdates replaces the whole list and
 * redraws every row.
 */
package nl.torvira.sscict.serviceinfo.ui.adapter;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.torvira.sscict.serviceinfo.R;
import nl.torvira.sscict.serviceinfo.databinding.UpdateItemBinding;
import nl.torvira.sscict.serviceinfo.model.Update;
import nl.torvira.sscict.serviceinfo.viewmodel.UpdateViewModel;

public class UpdateAdapter extends RecyclerView.Adapter {
  private Context context;
  private List<Update> updates;

  public UpdateAdapter(Context context) {
    this.context = context;
    updates = new ArrayList<>();
  }

  /**
   * Stores the given list itself. It must not be null, because getItemCount reads its size.
   */
  public void setUpdates(List<Update> updates) {
    this.updates = updates;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return updates.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    ((UpdateViewHolder)holder).binding.setViewModel(new UpdateViewModel(context, updates.get(position)));
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
    UpdateItemBinding binding = DataBindingUtil.inflate(layoutInflater, R.layout.item_update, parent, false);
    return new UpdateViewHolder(binding);
  }

  public static class UpdateViewHolder extends RecyclerView.ViewHolder {
    private UpdateItemBinding binding;

    public UpdateViewHolder(UpdateItemBinding binding) {
      super(binding.rootView);
      this.binding = binding;
      // Set once per holder, so links in the update description stay tappable in every row that
      // reuses this holder.
      this.binding.descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
    }
  }
}
