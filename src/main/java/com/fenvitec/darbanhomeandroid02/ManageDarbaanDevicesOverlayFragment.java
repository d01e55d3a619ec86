/*
 * Inflates the overlay layout and passes a tap on its add button to the hosting activity through
 * EventListener. The host is captured in onAttach, which the fragment lifecycle runs before
 * onCreateView, so the click handler finds the listener set. onDetach drops the reference, so a
 * removed fragment keeps no activity.
 */
package com.fenvitec.darbanhomeandroid02;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Shown over the device list. Its add button asks the host for a new access code.
 */
public class ManageDarbaanDevicesOverlayFragment extends Fragment {

    public ManageDarbaanDevicesOverlayFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_devices_overlay, container, false);
        view.findViewById(R.id.manage_devices_add_new_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // What happens next is decided only by the host's onNewCodeRequest; DevicesTest
                // shows it opening the access-code screen.
                mListener.onNewCodeRequest();
            }
        });
        return view;
    }

    private EventListener mListener;

    public interface EventListener {
        void onNewCodeRequest();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the interface fails here, at attach time.
        if (context instanceof EventListener) {
            mListener = (EventListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement EventListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
