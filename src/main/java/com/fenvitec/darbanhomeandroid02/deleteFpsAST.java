/*
 * Deletes one fingerprint ID on a Darbaan node in the background. onPreExecute shows a progress
 * dialog, and doInBackground sends "fps delete id: id = <id>" with a timeout argument of 16000.
 * onPostExecute closes the dialog, then either tells the activity through onFPSDeleted or shows an
 * error alert.
 */
package com.fenvitec.darbanhomeandroid02;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

public class deleteFpsAST extends AsyncTask<Void, Void, String> {

    private ProgressDialog dialog;
    int mSessionID;
    int mNodeID;
    InetEndPoint mInetEndPoint;
    FpsID mfId;
    Activity mActivity;

    /**
     * The activity is also stored as mEventListener, so MainActivity must implement this class's
     * EventListener.
     */
    public deleteFpsAST(MainActivity activity, InetEndPoint inetEndPoint, int session_id, int node_id, FpsID fid) {
        dialog = new ProgressDialog(activity);
        mInetEndPoint = inetEndPoint;
        mNodeID = node_id;
        mfId = fid;
        mSessionID = session_id;
        mActivity = activity;
        mEventListener = activity;
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage("I'm working on it, please wait.");
        dialog.show();
    }

    @Override
    protected String doInBackground(Void... args) {
        return DarbaanCommandPacket.getLateStringResponse(mInetEndPoint.address, mInetEndPoint.port, "fps delete id: id = " + mfId.getId(), mSessionID, mNodeID, 16000, null);
    }

    @Override
    protected void onPostExecute(String result) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        // Any reply other than exactly "deleted" counts as failure, and the ID is kept.
        if (result.equals("deleted")) {
            mEventListener.onFPSDeleted(mfId);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage("There was a problem deleting the id, please try again.");
        builder.show();
    }

    EventListener mEventListener;

    public interface EventListener
    {
        void onFPSDeleted(FpsID fpsID);
    }
}
