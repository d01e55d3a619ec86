/*
 * Shows a message line and an add button over the fingerprint ID list. Pressing the button calls
 * the host's onAddIDPressed, and onAttach throws if the host does not implement EventListener.
 * changeMessage and showActionButton find their views through getActivity(), so they work only
 * while the fragment is attached and its view is in the activity's layout.
 */
package com.fenvitec.darbanhomeandroid02;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class fpsIdsOverlay extends Fragment {

    public fpsIdsOverlay() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Touches a view, so it must run on the main thread.
     */
    public void changeMessage(String new_message)
    {
        TextView message_tv = getActivity().findViewById(R.id.fps_ids_message_tv);
        message_tv.setText(new_message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fps_ids_overlay, container, false);
        View add_new_fab = view.findViewById(R.id.fps_add_new_id_fab);
        add_new_fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onDetach clears mListener, so this call depends on clicks arriving only while
                // the fragment is attached.
                mListener.onAddIDPressed();
            }
        });
        return view;
    }

    public void showActionButton()
    {
        getActivity().findViewById(R.id.fps_add_new_id_fab).setVisibility(View.VISIBLE);
    }

    private EventListener mListener;

    public interface EventListener {
        void onAddIDPressed();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
