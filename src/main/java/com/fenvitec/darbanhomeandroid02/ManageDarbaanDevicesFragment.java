/*
 * Shows the saved devices in a vertical list and passes list actions to the host activity.
 * onAttach takes the host as the EventHandler, and onCreateView builds the adapter around that
 * handler and then asks the host to refreshItems. The host fills or changes the list through
 * addItem, removeItem and refreshAll, which all go straight to the adapter, so they only work
 * after onCreateView has created it.
 */
package com.fenvitec.darbanhomeandroid02;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ManageDarbaanDevicesFragment extends Fragment  {

    /**
     * Implemented by the host activity; the adapter receives it and calls the per-device methods
     * when the user acts on a row.
     */
    public interface EventHandler {
        void refreshItems();
        boolean checkDefault(DarbaanDevice device);
        void onDeleteDeviceRequest(DarbaanDevice device);
        void onSetDefaultRequest(DarbaanDevice device);
    }

    private EventHandler mListener;
    DarbaanDevicesRecyclerViewAdapter mAdapter;

    public static ManageDarbaanDevicesFragment newInstance() {
        ManageDarbaanDevicesFragment fragment = new ManageDarbaanDevicesFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_access_codes_list, container, false);

        // The adapter is only created when the inflated root is a RecyclerView; otherwise mAdapter
        // stays unset.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            mAdapter = new DarbaanDevicesRecyclerViewAdapter(mListener);
            recyclerView.setAdapter(mAdapter);
            // Called after the adapter is attached, so the host can push devices back through
            // addItem during the refresh.
            mListener.refreshItems();
        }
        return view;
    }

    public void addItem(DarbaanDevice item) {
        mAdapter.addItem(item);
    }

    public void removeItem(DarbaanDevice item) {
        mAdapter.remove(item);
    }

    public void refreshAll() {
        mAdapter.refreshAll();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement EventHandler; any other host makes attachment fail at once with
        // a RuntimeException.
        if (context instanceof EventHandler) {
            mListener = (EventHandler) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement EventHandler");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach, so the adapter built in onCreateView keeps the reference it was
        // given.
        mListener = null;
    }
}
