/*
 * Shows a form where the user types a Darbaan access code and either connects or cancels. The
 * connect button decodes the entered text with EncryptDes and forwards it to the host only when
 * the decoded ID is positive; otherwise it shows an error dialog and stays on the form. The host
 * activity is taken as the EventsListener in onAttach and released in onDetach.
 */
package com.fenvitec.darbanhomeandroid02;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

public class NewAccessCodeFragment extends Fragment implements BackAbleFragment {

    /**
     * Implemented by the host activity: one call receives an accepted code, the other receives the
     * cancel action.
     */
    public interface EventsListener {
        void CorrectAccessCodeEntered(String accessCode);
        void CancelAccessCode();
    }
    private EventsListener mListener;

    public NewAccessCodeFragment() {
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
        final View v = inflater.inflate(R.layout.fragment_access_code, container, false);
        Button btn = v.findViewById(R.id.access_code_connect_b);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextInputEditText et = v.findViewById(R.id.access_code_given_code_et);
                // The text is read when the button is clicked, so the check always uses what is
                // currently typed.
                int accessCodeID = EncryptDes.DecodeAccessCodeID(et.getText().toString());
                // A non-positive ID means the code could not be decoded.
                if (accessCodeID <= 0) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Oops!")
                            .setMessage("The entered code is not valid. Darbaan access code looks like XXXX-XXXX-XXXX-X")
                            .show();
                    return;
                }
                // The host receives the raw typed string, not the decoded ID; the field is read a
                // second time here.
                mListener.CorrectAccessCodeEntered(et.getText().toString());
            }
        });
        btn = v.findViewById(R.id.access_code_cancel_b);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.CancelAccessCode();
            }
        });
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement EventsListener, otherwise attachment fails with a
        // RuntimeException.
        if (context instanceof NewAccessCodeFragment.EventsListener) {
            mListener = (NewAccessCodeFragment.EventsListener) context;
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
