/*
 * Feeds a RecyclerView with disruption rows. Each row inflates the item_disruption data-binding
 * layout and binds a fresh DisruptionViewModel built from the disruption at that position.
 * setDisruptions swaps the whole list and redraws every row. findDisruptionById searches the
 * current list, so callers can map a notification or filter id to a loaded disruption.
 */
package nl.torvira.sscict.serviceinfo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.torvira.sscict.serviceinfo.R;
import nl.torvira.sscict.serviceinfo.databinding.DisruptionItemBinding;
import nl.torvira.sscict.serviceinfo.model.Disruption;
import nl.torvira.sscict.serviceinfo.viewmodel.DisruptionViewModel;

public class DisruptionAdapter extends RecyclerView.Adapter {
  private Context context;
  private List<Disruption> disruptions;

  public DisruptionAdapter(Context context) {
    this.context = context;
    disruptions = new ArrayList<>();
  }

  /**
   * Matches on the decimal text of each disruption's id, so id 42 matches "42". It returns the
   * first match, or null when the list is empty, nothing matches, or id is null.
   */
  public Disruption findDisruptionById(String id) {
    if (getItemCount()> 0) {
      for (Disruption disruption : disruptions) {
        if (String.valueOf(disruption.id).equals(id)) return disruption;
      }
    }
    return null;
  }

  /**
   * Keeps the given list itself rather than a copy. It must not be null, since getItemCount reads
   * its size.
   */
  public void setDisruptions(List<Disruption> disruptions) {
    this.disruptions = disruptions;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return disruptions.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    ((DisruptionViewHolder)holder).binding.setViewModel(new DisruptionViewModel(context, disruptions.get(position)));
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
    DisruptionItemBinding binding = DataBindingUtil.inflate(layoutInflater, R.layout.item_disruption, parent, false);
    return new DisruptionViewHolder(binding);
  }

  /**
   * Holds the row's binding so onBindViewHolder can hand it a new view model each time the row is
   * reused.
   */
  public static class DisruptionViewHolder extends RecyclerView.ViewHolder {
    private DisruptionItemBinding binding;

    public DisruptionViewHolder(DisruptionItemBinding binding) {
      super(binding.rootView);
      this.binding = binding;
    }
  }
}
