package com.mideno.fragmenu.lists;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter whose rows can be selected by position, as a long-press does in the
 * lists that extend it.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
{
    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    public boolean isSelected(int position)
    {
        return selectedItems.get(position, false);
    }

    /**
     * Selects the row, or clears it when it was selected, and redraws it.
     */
    public void toggleSelection(int position)
    {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public int getSelectedItemCount()
    {
        return selectedItems.size();
    }
}
