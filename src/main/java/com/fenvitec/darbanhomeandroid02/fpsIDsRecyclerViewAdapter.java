/*
 * Holds the displayed fingerprint IDs in a list that starts empty, is filled with addItem and is
 * trimmed with removeItem. Each row shows the name and role of its FpsID. A row's delete button
 * passes the row's current item to the listener's deleteFPSID, leaving the actual removal to
 * whoever handles that call.
 */
package com.fenvitec.darbanhomeandroid02;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link FpsID}.
 */
public class fpsIDsRecyclerViewAdapter extends RecyclerView.Adapter<fpsIDsRecyclerViewAdapter.ViewHolder> {

    private final List<FpsID> mValues;
    private final fpsIDsFragment.EventListener mListener;

    public fpsIDsRecyclerViewAdapter(fpsIDsFragment.EventListener listener) {
        mValues = new ArrayList<FpsID>();
        mListener = listener;
    }

    /**
     * Removes from index 0 once per item, then sends a single range notification covering all of
     * them; an empty list sends nothing.
     */
    public void removeAll() {
        int item_count = mValues.size();
        if (item_count > 0) {
            for (int i = 0; i < item_count; i++) {
                mValues.remove(0);
            }
            notifyItemRangeRemoved(0, item_count);
        }
    }

    public void addItem(FpsID fpsItem) {
        mValues.add(fpsItem);
        notifyDataSetChanged();
    }

    /**
     * List.remove(Object) drops only the first element equal by equals. An absent item leaves the
     * list unchanged, though a full refresh still follows.
     */
    public void removeItem(FpsID fpsItem)
    {
        mValues.remove(fpsItem);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_fpsids, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // holder.mItem is updated on every bind, so a recycled row's button reports the item it
        // shows now, not the one it first showed.
        holder.mItem = mValues.get(position);
        holder.mNameView.setText(mValues.get(position).getName());
        holder.mRoleView.setText(mValues.get(position).getRole());
        holder.mDeleteIDButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is the one given at construction and may be null, in which case the
                // press does nothing.
                if (null != mListener) {
                    mListener.deleteFPSID(holder.mItem);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNameView;
        public final TextView mRoleView;
        public final ImageButton mDeleteIDButton;
        public FpsID mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mNameView = view.findViewById(R.id.fps_id_name);
            mRoleView = view.findViewById(R.id.fps_id_role);
            mDeleteIDButton = view.findViewById(R.id.fps_remove_b);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mNameView.getText() + "'";
        }
    }
}
