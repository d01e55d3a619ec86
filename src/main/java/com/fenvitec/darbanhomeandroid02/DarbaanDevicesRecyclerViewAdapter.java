/*
 * Shows devices in a RecyclerView, one row each with the name, the access type, a default checkbox
 * icon and a remove button. The adapter keeps its own list, separate from any device collection,
 * and redraws everything on each change. Row buttons only pass requests to the EventHandler, which
 * also answers checkDefault. After the default changes, refreshAll is needed so every row's icon
 * is recomputed.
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

public class DarbaanDevicesRecyclerViewAdapter extends RecyclerView.Adapter<DarbaanDevicesRecyclerViewAdapter.ViewHolder> {

    public void addItem(DarbaanDevice D) {
        this.mValues.add(D);
        // Notifies a full data change, so every row is rebound, including its default icon.
        notifyDataSetChanged();

    }

    public void remove(DarbaanDevice D) {
        this.mValues.remove(D);
        notifyDataSetChanged();

    }

    private final List<DarbaanDevice> mValues = new ArrayList<DarbaanDevice>();
    private final ManageDarbaanDevicesFragment.EventHandler mListener;

    public DarbaanDevicesRecyclerViewAdapter(ManageDarbaanDevicesFragment.EventHandler listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.manage_access_codes_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mNameView.setText(mValues.get(position).getName());
        holder.mRoleView.setText(mValues.get(position).getAccessType());
        // The icon is asked of the listener on each bind, so it follows the listener's current
        // default.
        holder.mSetAsDefaultB.setImageResource((mListener.checkDefault(mValues.get(position)) ? R.drawable.ic_check_box_black_24dp : R.drawable.ic_check_box_outline_blank_black_24dp));
        // Click handlers read the device from the holder at click time, so a recycled row acts on
        // the device it was last bound to.
        holder.mDarbanDevice = mValues.get(position);
        holder.mRemoveB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The request is forwarded only when a listener exists; the adapter never removes
                // the row itself.
                if (mListener != null) {

                    mListener.onDeleteDeviceRequest(holder.mDarbanDevice);


                }
            }
        });

        holder.mSetAsDefaultB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {

                    mListener.onSetDefaultRequest(holder.mDarbanDevice);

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
        public final ImageButton mSetAsDefaultB;
        public final ImageButton mRemoveB;
        public DarbaanDevice mDarbanDevice;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mSetAsDefaultB = view.findViewById(R.id.manage_access_codes_set_as_default_b);
            mRemoveB = view.findViewById(R.id.manage_access_codes_remove_b);
            mNameView = view.findViewById(R.id.manage_access_codes_name);
            // The access type is shown in the view whose id ends in code.
            mRoleView = view.findViewById(R.id.manage_access_codes_code);
        }

    }

    public void refreshAll() {
        notifyDataSetChanged();

    }
}
