/*
 * Hosts one fragment container and a bottom navigation bar for working with saved devices. At
 * start it loads the saved device collection and shows either the no-device prompt or the device
 * search screen. A found device supplies the endpoint and session id from which the later screens
 * are built: stream, fingerprint list, add-fingerprint, settings and no-access. Child fragments
 * and workers report back through the listener methods, most of which post to the UI thread and
 * then act only if the target fragment is still currentFrag, so a late callback from a replaced
 * screen is dropped. Only ShowFragment and Show2Fragments assign currentFrag.
 */
package com.fenvitec.darbanhomeandroid02;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Implements the listener interface of every child screen, so all screen events come back here and
 * this activity decides what to show next.
 */
public class MainActivity extends AppCompatActivity implements
        NoDevicePreview.EventsListener, NewAccessCodeFragment.EventsListener, FindDevice.EventsListener,
        StreamView.EventListener, NoAccess.EventListener,
        fpsIDsFragment.EventListener, fpsIdsOverlay.EventListener,
        deleteFpsAST.EventListener, addNewFpId.EventListener,
        DeviceSettings.EventListener, ManageDarbaanDevicesFragment.EventHandler,
        ManageDarbaanDevicesOverlayFragment.EventListener  {

    /**
     * Loaded by recall in onCreate and written back with save after each add, delete, rename or
     * default change made here.
     */
    DarbaanDeviceCollection devices = new DarbaanDeviceCollection();
    /**
     * The fragment last passed as the main argument to ShowFragment or Show2Fragments. It is set
     * before the transaction runs, so it reflects the requested screen even while the commit is
     * still pending.
     */
    Fragment currentFrag = null;
    /**
     * The fragments from here to mManageDarbaanDevicesOverlayFrag are built once and reused for
     * the life of the activity.
     */
    Fragment mNoDeviceFrag = new NoDevicePreview();
    Fragment mNewAccessCodeFrag = new NewAccessCodeFragment();
    /**
     * Layered over the fingerprint id list by Show2Fragments; it receives the list's status
     * messages and the action button signal.
     */
    fpsIdsOverlay mFpsOverlayFrag = new fpsIdsOverlay();
    ManageDarbaanDevicesFragment mManageDarbaanDevicesFrag = ManageDarbaanDevicesFragment.newInstance();
    ManageDarbaanDevicesOverlayFragment mManageDarbaanDevicesOverlayFrag = new ManageDarbaanDevicesOverlayFragment();
    /**
     * Stays -1 until onDeviceFound stores the found session; onNewSessionID replaces it, and every
     * child fragment built afterwards receives the current value.
     */
    int mSessionID = -1;
    /**
     * Set by onBackPressed before the stream stops, so frames already posted to the UI thread are
     * discarded instead of drawn.
     */
    boolean exiting = false;
    /**
     * Null until onDeviceFound; the tab handler and the screen builders read its address and port.
     */
    InetEndPoint mInetEndPoint = null;
    /**
     * Mirrors the bar's visibility, so setNavigationVisibility only touches the view when the
     * requested state differs from the recorded one.
     */
    boolean _isShown = true;

    /**
     * Created by onOpeningDoorStarted only while the stream screen is current, and dismissed by
     * onOpeningDoorEnded.
     */
    ProgressDialog mDoorUnlockPB;
    /**
     * Shared by the settings fetch and save paths. Every path that dismisses it also sets it to
     * null, so a second dismissing path finds nothing to dismiss.
     */
    ProgressDialog mDeviceSettingsPB;


    // //////////////// CHILD FRAGMENTS START ////////////////////
    Fragment mFindDeviceFrag;
    /**
     * These stay null until their screen is first entered and are rebuilt with newInstance on each
     * entry. Identity checks against currentFrag therefore tell an old instance from the current
     * one.
     */
    StreamView mStreamFragment;
    NoAccess mNoAccessFrag;
    fpsIDsFragment mFpsIDsFrag;
    addNewFpId mAddNewFpsFrag;
    DeviceSettings mDeviceSettingsFrag;
    // //////////////// CHILD FRAGMENTS END ////////////////////

    // ///////////////////// BOTTOM NAVIGATION BAR START //////////////////////

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // The bar is shown only when a current device exists; the branches below read the
            // current device and mInetEndPoint directly.
            if(devices.getCurrent()==null) setNavigationVisibility(false);
            else setNavigationVisibility(true);
            switch (item.getItemId()) {
                case R.id.darbaan_home_tab_button:
                    // Each visit to the home tab builds a new StreamView from the stored endpoint
                    // and session, rather than reusing the previous one.
                    mStreamFragment=StreamView.newInstance(devices.getCurrent().getId(),mInetEndPoint.address.toString(),mInetEndPoint.port,mSessionID);
                    ShowFragment(mStreamFragment);
                    return true;
                case R.id.enroll_tab_button:
                    // Re-selecting a tab whose own no-access screen is already shown returns
                    // early, so the pending fingerprint check is not restarted. For example, on
                    // NoAccess for "enroll", tapping enroll changes nothing, while tapping
                    // settings builds a new NoAccess for "settings".
                    if(currentFrag==mNoAccessFrag && mNoAccessFrag!=null) if(mNoAccessFrag.getAuthFor().equals("enroll")) return true;
                    // Only the exact role string "Admin" opens the id list directly. Any other
                    // role, such as "User", first goes through NoAccess, whose onAuthenticated
                    // callback later opens the same list.
                    if(!devices.getCurrent().getAccessType().equals("Admin")) {
                        mNoAccessFrag=NoAccess.newInstance("enroll",mSessionID,devices.getCurrent().getId(),mInetEndPoint.address.toString(),mInetEndPoint.port);
                        ShowFragment(mNoAccessFrag);
                    }
                    else {
                        mFpsIDsFrag=fpsIDsFragment.newInstance(mSessionID,devices.getCurrent().getId(),mInetEndPoint.address.toString(),mInetEndPoint.port);
                        // The list replaces the container's contents and the shared overlay is
                        // added above it; currentFrag becomes the list, not the overlay.
                        Show2Fragments(mFpsIDsFrag,mFpsOverlayFrag);
                    }
                    return true;
                case R.id.settings_tab_button:
                    // Same early return as the enroll tab, keyed by "settings".
                    if(currentFrag==mNoAccessFrag && mNoAccessFrag!=null) if(mNoAccessFrag.getAuthFor().equals("settings")) return true;
                    if(!devices.getCurrent().getAccessType().equals("Admin")) {
                        mNoAccessFrag=NoAccess.newInstance("settings",mSessionID,devices.getCurrent().getId(),mInetEndPoint.address.toString(),mInetEndPoint.port);
                        ShowFragment(mNoAccessFrag);
                    }
                    else {
                        mDeviceSettingsFrag=DeviceSettings.newInstance(mSessionID,devices.getCurrent().getId(),mInetEndPoint.address.toString(),mInetEndPoint.port);
                        ShowFragment(mDeviceSettingsFrag);
                    }
                    return true;
            }
            // Returning false for an unhandled item id tells BottomNavigationView not to show that
            // item as selected.
            return false;
        }
    };
    // ///////////////////// BOTTOM NAVIGATION BAR END //////////////////////

    // ///////////////////////////////////////////////////////////////////////////////////////
    //                        OVERRIDE METHODS START
    // ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can find nav_view below.
        setContentView(R.layout.activity_main);

        /**
        **   GET REFERENCE AND SETUP NAVIGATION BAR START
         **/
        BottomNavigationView navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        /**
         **   GET REFERENCE AND SETUP NAVIGATION BAR END
         **/

        devices.recall(this);
        // With no saved current device the add-device prompt is shown; otherwise the search starts
        // with the saved role and id. The bar is hidden in both cases because no endpoint or
        // session exists yet.
        if(devices.getCurrent()==null) {
            ShowFragment(mNoDeviceFrag);
            setNavigationVisibility(false);
        }
        else {
            mFindDeviceFrag= FindDevice.newInstance(devices.getCurrent().accessType,devices.getCurrent().id);
            ShowFragment(mFindDeviceFrag);
            setNavigationVisibility(false);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.device_options_menu, menu);
        // Returning true displays the menu; its manage_devices item is handled in
        // onOptionsItemSelected.
        return true;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    //                        OVERRIDE METHODS END
    // ///////////////////////////////////////////////////////////////////////////////////////



    // ///////////////////////////////////////////////////////////////////////////////////////
    //                        INTERFACE LISTENERS START
    // ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReqNewDevice() {
        // Shows the single shared access code entry fragment; onNewCodeRequest reaches the same
        // screen.
        ShowFragment(mNewAccessCodeFrag);
    }

    /**
     * Decodes the id and role from the code, looks for a saved device with that id, and picks an
     * outcome. An unknown id is added directly. A known id with the same role gets a notice, then
     * the list. A known id with role "User" offers a downgrade, and with role "Admin" offers an
     * upgrade. The "Enter another code" buttons have a null listener, so the dialog only closes
     * and the entry screen stays.
     */
    @Override
    public void CorrectAccessCodeEntered(String accessCode) {
        boolean exists=false;
        DarbaanDevice matchedDevice = null;
        int newId=EncryptDes.DecodeAccessCodeID(accessCode);
        String newRole=EncryptDes.DecodeAccessCodeType(accessCode);
        // The scan stops at the first device whose id matches, so only that entry is compared.
        for(DarbaanDevice mDev:devices.getAllDevices()) if(mDev.getId()==newId) {exists=true; matchedDevice=mDev;break;}
        if(exists) {
            if(matchedDevice.id==newId) {
                if(newRole.equals(matchedDevice.accessType)) {
                    new AlertDialog.Builder(this)
                            .setMessage("This access code already exists. No changes will be made.")
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // An empty role makes _addDeviceAndProcede skip adding and
                                    // saving, and alreadyExists true sends it to the device list.
                                    _addDeviceAndProcede("",0,true);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
                else if(newRole.equals("User")) {
                    new AlertDialog.Builder(this)
                            .setMessage("This code will down-grade the access permissions on "+matchedDevice.getName()+". What should I do?")
                            .setPositiveButton("Enter another code",null)
                            .setNegativeButton("Downgrade", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming passes the lower role with the existing id and
                                    // opens the device list.
                                    _addDeviceAndProcede(newRole,newId,true);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
                // Admin code overrides all previous codes as it is the best access permission
                else if(newRole.equals("Admin")){
                    new AlertDialog.Builder(this)
                            .setMessage("This new code will upgrade the access permissions on "+matchedDevice.getName()+" to Admin. What should I do?")
                            .setNegativeButton("Enter another code",null)
                            .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    _addDeviceAndProcede(newRole,newId,true);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        }
        else _addDeviceAndProcede(EncryptDes.DecodeAccessCodeType(accessCode),EncryptDes.DecodeAccessCodeID(accessCode),false);
    }
    /**
     * A non-empty role adds the device and saves the collection. Only a first device that was not
     * already saved (count 1) goes straight to the search screen; every other case opens the
     * device list with its overlay and refreshes its items. For example, a first new code gives
     * count 1 and opens FindDevice, while a second new code gives count 2 and opens the list.
     */
    public void _addDeviceAndProcede(String role,int id,boolean alreadyExists) {
        if(!role.equals("")) {
            devices.AddDevice(role,id);
            devices.save(this);
        }
        if(devices.getCount()==1 && !alreadyExists) {
            mFindDeviceFrag= FindDevice.newInstance(devices.getCurrent().getAccessType(),devices.getCurrent().getId());
            ShowFragment(mFindDeviceFrag);
            setNavigationVisibility(false);
        }
        else {
            Show2Fragments(mManageDarbaanDevicesFrag,mManageDarbaanDevicesOverlayFrag);
            mManageDarbaanDevicesFrag.refreshAll();
        }
    }
    @Override
    public void CancelAccessCode() {
        // Cancelling the code entry returns to the no-device prompt when nothing is current;
        // otherwise it shows the device list alone, without its overlay.
        if(devices.getCurrent()==null) {
            ShowFragment(mNoDeviceFrag);
            setNavigationVisibility(false);
        }
        else {
            ShowFragment(mManageDarbaanDevicesFrag);
            setNavigationVisibility(false);
        }
    }

    /**
     * The whole update is posted with runOnUiThread, so fragment changes happen on the UI thread
     * whichever thread reports the find.
     */
    @Override
    public void onDeviceFound(final int deviceId, final InetEndPoint foundAt, final int sessionID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The endpoint and session are stored before any screen is built, because the
                // stream screen and every later tab build read them.
                mInetEndPoint=foundAt;
                mSessionID=sessionID;
                mStreamFragment=StreamView.newInstance(deviceId,foundAt.address.toString(),foundAt.port,sessionID);
                ShowFragment(mStreamFragment);
                setNavigationVisibility(true);
                // Selecting item 0, the home tab, raises the tab listener as well, which shows
                // a new StreamView for the same session.
                setNavigationIndex(0);
            }
        });

    }

    /**
     * Search progress text and image are relayed only while the search screen is current. The cast
     * is needed because mFindDeviceFrag is declared as a plain Fragment.
     */
    @Override
    public void onFindDeviceMessageChangeRequest(final String message, final int imageResID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(currentFrag!=mFindDeviceFrag) return;
                if(mFindDeviceFrag==null) return;
                ((FindDevice)mFindDeviceFrag).changeMessage(message,imageResID);
            }
        });
    }

    @Override
    public void onStreamMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stream errors are dropped once another screen has replaced this stream instance.
                if(currentFrag!=mStreamFragment) return;
                if(mStreamFragment==null) return;
                mStreamFragment.showError(message);
            }
        });
    }

    /**
     * Posts each frame to the UI thread and then sleeps the calling thread for 20 ms. Calls from
     * one thread are therefore at least 20 ms apart, which is at most about 50 frames per second.
     */
    @Override
    public void newFrameAvailable(final Bitmap bmp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // exiting is checked first, so frames queued after back was pressed are ignored
                // even before the screen swap takes effect.
                if(exiting) return;
                if(currentFrag!=mStreamFragment) return;
                if(mStreamFragment==null) return;
                mStreamFragment.updateImage(bmp);
            }
        });
        try {Thread.sleep(20);} catch (InterruptedException e) {e.printStackTrace();}
    }

    @Override
    public void onNewSessionID(int sID) {
        // Only fragments built after this call receive the new id directly; getSessionID lets
        // existing ones read it.
        mSessionID=sID;
    }

    @Override
    public int getSessionID() {
        return mSessionID;
    }

    @Override
    public void onOpeningDoorStarted() {
        // The unlock dialog is indeterminate and not cancelable, and it is created only while the
        // stream screen is current.
        if(currentFrag==mStreamFragment)
            mDoorUnlockPB = ProgressDialog.show(MainActivity.this,
                    "Working...", "Please wait a moment while I unlock your door", true, false);
    }

    @Override
    public void onOpeningDoorEnded(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the dialog from onOpeningDoorStarted, then shows the unlock result
                // message.
                mDoorUnlockPB.dismiss();
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(msg).setPositiveButton("OK",null).show();
            }
        });
    }


    @Override
    public String onGetRole() {
        // The role and id handed to child screens come from the current device at the time of each
        // call.
        return devices.getCurrent().getAccessType();
    }

    @Override
    public int onGetDeviceID() {
        return devices.getCurrent().getId();
    }

    @Override
    public void onGetFPSAuthRequest() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Switches the most recently built NoAccess screen to the place-your-finger prompt
                // and image.
                mNoAccessFrag.changeMessage("Kindly put your finger on Darbaan's fingerprint sensor",
                        R.drawable.put_finger_on_fps);
            }
        });
    }


    @Override
    public void onChangeAuthMessage(final String message, final int resID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dropped once the fingerprint screen is no longer the requested, attached fragment.
                if(currentFrag!=mNoAccessFrag || !mNoAccessFrag.isAdded()) return;
                mNoAccessFrag.changeMessage(message,resID);
            }
        });
    }

    /**
     * After a fingerprint check on NoAccess succeeds, opens the screen named by authFor: "enroll"
     * opens the id list with its overlay and "settings" opens the settings screen. The current
     * device's role is then raised to "Admin" in memory; no save call follows here.
     */
    @Override
    public void onAuthenticated(final String authFor) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(currentFrag!=mNoAccessFrag || !mNoAccessFrag.isAdded()) return;
                if(authFor.equals("enroll")) {
                    mFpsIDsFrag=fpsIDsFragment.newInstance(mSessionID,devices.getCurrent().getId(),mInetEndPoint.address.toString(),mInetEndPoint.port);
                    Show2Fragments(mFpsIDsFrag,mFpsOverlayFrag);
                }
                else if (authFor.equals("settings")) {
                    mDeviceSettingsFrag=DeviceSettings.newInstance(mSessionID,devices.getCurrent().getId(),mInetEndPoint.address.toString(),mInetEndPoint.port);
                    ShowFragment(mDeviceSettingsFrag);
                }
                // Raising the role makes the next tab visit pass the "Admin" check and skip
                // NoAccess.
                devices.getCurrent().setAccessType("Admin");
            }
        });
    }

    @Override
    public void onFpsIdsMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Status messages for the fingerprint list go to the overlay, not the list itself.
                if(currentFrag == mFpsIDsFrag) mFpsOverlayFrag.changeMessage(message);
            }
        });
    }

    @Override
    public void onFPSIdsAdd(final String name,final String role,final int id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call appends one id entry; onFPListComplete marks the end of the list.
                if(currentFrag == mFpsIDsFrag) mFpsIDsFrag.addIdsList(name,role,id);
            }
        });
    }

    @Override
    public void onFPListComplete() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The overlay's action button appears only after the whole list has arrived.
                if(currentFrag == mFpsIDsFrag) mFpsOverlayFrag.showActionButton();
            }
        });
    }

    /**
     * Asks for confirmation, then starts a deleteFpsAST worker with this activity as listener,
     * along with the endpoint, session, current device id and the item.
     */
    @Override
    public void deleteFPSID(final FpsID item) {
        new AlertDialog.Builder(this).setMessage("Do you want to delete \""+item.getName()+"\"? This action cannot be undone.")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new deleteFpsAST(MainActivity.this,mInetEndPoint,mSessionID,devices.getCurrent().getId(),item)
                                .execute();
                    }
                }).setNegativeButton("No",null).show();
    }

    @Override
    public void onAddIDPressed() {
        // The bar is hidden on the add screen, so only completion, cancel or back leave it;
        // newFpsIdCompleteOrCancel shows the bar again.
        mAddNewFpsFrag=addNewFpId.newInstance(mSessionID,devices.getCurrent().id,mInetEndPoint.address.toString(),mInetEndPoint.port);
        ShowFragment(mAddNewFpsFrag);
        setNavigationVisibility(false);
    }

    @Override
    public void onFPSDeleted(FpsID id) {
        // The id is removed from the list only if that list instance is still current.
        if(currentFrag==mFpsIDsFrag) mFpsIDsFrag.idDeleted(id);
    }

    @Override
    public void onChangeAddFpsMessage(final String message, final int resID, final int progress, final boolean showButtonAndET) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Relays text, image, progress and input visibility to the add screen while it is
                // current.
                if(currentFrag==mAddNewFpsFrag) mAddNewFpsFrag.changeStyle(message,resID,progress,showButtonAndET);
            }
        });
    }

    @Override
    public void newFpsIdCompleteOrCancel(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty message means the user cancelled, as onBackPressed does. In that case
                // no dialog is shown before returning to the id list. Once the add screen is no
                // longer the requested, attached fragment, a late end from its worker is dropped.
                if(currentFrag!=mAddNewFpsFrag || !mAddNewFpsFrag.isAdded()) return;
                if(!msg.equals("")) new AlertDialog.Builder(MainActivity.this).setMessage(msg).setPositiveButton("OK",null).show();
                // Returns to the existing list instance and the shared overlay instead of building
                // new ones.
                Show2Fragments(mFpsIDsFrag,mFpsOverlayFrag);
                setNavigationVisibility(true);
            }
        });
    }

    @Override
    public void onFetchSettingsRequest() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fetch starts only when the settings screen is current. Its dialog is cleared
                // by onDeviceSettingsReceived, onError or onWrongString.
                if(currentFrag==mDeviceSettingsFrag) {
                    mDeviceSettingsPB= ProgressDialog.show(MainActivity.this,"Working...","Please wait a moment while I read your Darbaan's settings...",true,false);
                    mDeviceSettingsFrag.fetchSettings();
                }
            }
        });
    }

    @Override
    public void onDeviceSettingsReceived(final String settings) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(currentFrag==mDeviceSettingsFrag) {
                    // The received settings are applied before the dialog is dismissed.
                    mDeviceSettingsFrag.settingsUpdate(settings);
                    if(mDeviceSettingsPB!=null) mDeviceSettingsPB.dismiss();
                    // Cleared so a later error callback does not dismiss the same dialog again.
                    mDeviceSettingsPB=null;
                }
            }
        });
    }

    /**
     * Shows the progress dialog on the calling thread, then runs saveSettings on a new thread so
     * that work stays off the caller.
     */
    @Override
    public void onDeviceSettingsSaveRequest(final String settings) {
        if(currentFrag==mDeviceSettingsFrag) {
            mDeviceSettingsPB=ProgressDialog.show(this, "Working..",
                    "Please wait a moment while I save these settings...",true,false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mDeviceSettingsFrag.saveSettings(settings);
                }
            }).start();
        }
    }

    @Override
    public void onError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any open settings dialog is cleared before the generic retry message appears.
                if(mDeviceSettingsPB!=null) mDeviceSettingsPB.dismiss();
                mDeviceSettingsPB=null;
                new AlertDialog.Builder(MainActivity.this).setTitle("Oops!").setPositiveButton("OK",null).setMessage("An unexpected error has occurred. Please retry.").show();
            }
        });
    }

    @Override
    public void onWrongString(final String key) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same clean-up as onError, but the message names the setting key that was
                // rejected.
                if(mDeviceSettingsPB!=null) mDeviceSettingsPB.dismiss();
                mDeviceSettingsPB=null;
                new AlertDialog.Builder(MainActivity.this).setTitle("Oops!").setPositiveButton("OK",null).setMessage("Kindly correct the value you entered for "+key).show();
            }
        });
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    //                        INTERFACE LISTENERS END
    // ///////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void nameUpdated(String newName) {
        // Renames the current device and saves the collection at once.
        devices.getCurrent().setName(newName);
        devices.save(this);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    //                         OTHER METHODS START
    // ///////////////////////////////////////////////////////////////////////////////////////

    void ShowFragment(Fragment frag) {
        // Replaces everything in the container, including an overlay added by Show2Fragments, with
        // one fragment using fade animations.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fade_in,R.anim.fade_out);
        fragmentTransaction.replace(R.id.activity_main_container,frag);
        // Assigned before commit, which only schedules the transaction, so callbacks that arrive
        // in between already compare against the new screen.
        currentFrag=frag;
        fragmentTransaction.commit();
    }

    void Show2Fragments(Fragment frag1,Fragment frag2) {
        // In a single transaction, replace clears the container, then add places frag2 above
        // frag1. currentFrag is frag1, so callbacks target the base screen.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        fragmentTransaction.replace(R.id.activity_main_container, frag1);
        fragmentTransaction.add(R.id.activity_main_container, frag2);
        currentFrag=frag1;
        fragmentTransaction.commit();
    }

    /**
     * GONE removes the bar from the layout so the container can use that space. Example: with
     * _isShown true, a call with false hides the bar, and a second false call changes nothing.
     */
    public void setNavigationVisibility(boolean visibility) {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        if(_isShown && !visibility) {
            navView.setVisibility(View.GONE);
        }
        else if(!_isShown && visibility) {
            navView.setVisibility(View.VISIBLE);
        }
        _isShown=visibility;
    }

    /**
    * For changing tab on navigationView programmatically
    * Raises tab selected listener
    */
    public void setNavigationIndex(int index) {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Selecting by the id of the menu item at index runs the tab listener, the same as a tap.
        navView.setSelectedItemId(navView.getMenu().getItem(index).getItemId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Back depends on the current screen. The device list goes to search, or to the no-device
     * prompt when nothing is saved. Code entry goes to the no-device prompt or to the list. The
     * add screen cancels through newFpsIdCompleteOrCancel with an empty message. The stream stops
     * and the activity finishes, and any other screen simply finishes.
     */
    @Override
    public void onBackPressed() {
        if(currentFrag==mManageDarbaanDevicesFrag) {
            if(devices.getCount()>0) {
                mFindDeviceFrag= FindDevice.newInstance(devices.getCurrent().getAccessType(),devices.getCurrent().getId());
                ShowFragment(mFindDeviceFrag);
            }
            else ShowFragment(mNoDeviceFrag);
        } else if (currentFrag==mNewAccessCodeFrag) {
            if(devices.getCount()==0) {
                ShowFragment(mNoDeviceFrag);
                setNavigationVisibility(false);
            }
            else Show2Fragments(mManageDarbaanDevicesFrag,mManageDarbaanDevicesOverlayFrag);
        }
        else if(currentFrag==mAddNewFpsFrag) {
            newFpsIdCompleteOrCancel("");
        }
        else if(currentFrag==mStreamFragment) {
            // exiting is set before StopStream, so frames still being posted are discarded.
            exiting=true;
            mStreamFragment.StopStream();
            ShowFragment(mFindDeviceFrag);
            finish();
        } else finish();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // manage_devices hides the bar and opens the device list with its overlay; other items go
        // only to super.
        if(item.getItemId()==R.id.manage_devices) {
            setNavigationVisibility(false);
            Show2Fragments(mManageDarbaanDevicesFrag,mManageDarbaanDevicesOverlayFrag);
        }
        return super.onOptionsItemSelected(item);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    //                         OTHER METHODS END
    // ///////////////////////////////////////////////////////////////////////////////////////


    @Override
    public void refreshItems() {
        // Called by the device list to fill itself. Empty names get an id-based default in memory
        // only, since save is not called here; for example, id 7 with "" becomes "Unnamed Darbaan
        // 7".
        for(DarbaanDevice device:devices.getAllDevices()) {
            if(device.getName().equals(""))
                device.setName("Unnamed Darbaan "+device.id); //give default name if empty
            mManageDarbaanDevicesFrag.addItem(device);
        }
    }

    @Override
    public void onDeleteDeviceRequest(final DarbaanDevice mDarbanDevice) {
        new AlertDialog.Builder(this).setMessage("Do you want to delete \""+mDarbanDevice.getName()+"\"? This action cannot be undone.")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The item leaves the list view first, then the collection, which is then
                        // saved.
                        mManageDarbaanDevicesFrag.removeItem(mDarbanDevice);
                        devices.remove(MainActivity.this,mDarbanDevice);
                        devices.save(MainActivity.this);
                        // Removing the last device returns to the no-device prompt; otherwise the
                        // list stays in view.
                        if(devices.getCount()==0) {
                            setNavigationVisibility(false);
                            ShowFragment(mNoDeviceFrag);
                        }
                    }
                }).setNegativeButton("No",null).show();
    }

    @Override
    public void onSetDefaultRequest(DarbaanDevice mDarbaanDevice) {
        // After the new default is saved, refreshAll redraws the list so that each item's default
        // mark is rechecked through checkDefault.
        devices.setCurrent(mDarbaanDevice);
        devices.save(this);
        mManageDarbaanDevicesFrag.refreshAll();
    }

    @Override
    public boolean checkDefault(DarbaanDevice mDarbaanDevice) {
        // Compares ids rather than object identity, so any entry with the current device's id
        // counts as the default.
        return mDarbaanDevice.getId()==devices.getCurrent().getId();
    }

    @Override
    public void onNewCodeRequest() {
        // Opens the same code entry screen used when adding the first device.
        onReqNewDevice();
    }
}
