/*
 * Shows a placeholder screen when no device has been added yet. Tapping the add image calls
 * onReqNewDevice on the host, which starts adding a device. The host activity must implement
 * EventsListener; onAttach checks this and throws if it does not, and onDetach drops the
 * reference.
 */
package com.fenvitec.darbanhomeandroid02;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class NoDevicePreview extends Fragment implements BackAbleFragment {

    /**
     * Implemented by the host activity to begin adding a new device.
     */
    public interface EventsListener {
        public void onReqNewDevice();
    }
    private EventsListener mListener;

    public NoDevicePreview() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_no_device, container, false);
        ImageView iv = view.findViewById(R.id.no_device_frag_add_new_iv);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the add image reacts to taps; the rest of the screen ignores them.
                mListener.onReqNewDevice();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without EventsListener fails at attachment with a RuntimeException instead of
        // failing later on a tap.
        if (context instanceof NoDevicePreview.EventsListener) {
            mListener = (EventsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement EventListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
