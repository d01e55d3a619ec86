/*
 * Keeps the list of registered devices and which one is the default, and stores both under indexed
 * keys in the "devicesList" shared preferences. save writes the list in order, and recall rebuilds
 * it from those keys with new device objects. As a result, references held from before a recall no
 * longer match list members.
 */
package com.fenvitec.darbanhomeandroid02;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class DarbaanDeviceCollection {
    private List<DarbaanDevice> DevicesList = new ArrayList<DarbaanDevice>();
    DarbaanDevice defaultDevice = null;

    public int getCount() {

        return DevicesList.size();
    }


    public List<DarbaanDevice> getAllDevices() {

        return DevicesList;
    }


    public void save(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("devicesList", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Entries from a longer earlier list stay in storage, but recall ignores them because it
        // reads only RegisteredDevicesCount entries.
        prefsEditor.putInt("RegisteredDevicesCount", DevicesList.size());
        for (int i = 0; i < DevicesList.size(); i++) {

            DarbaanDevice D = DevicesList.get(i);
            // The default is stored by position, since recall matches it by index.
            if (D == defaultDevice) prefsEditor.putInt("DefaultDevice", i);
            prefsEditor.putString("Dev" + i + "AccessType", D.getAccessType());
            prefsEditor.putString("Dev" + i + "Name", D.getName());
            prefsEditor.putInt("Dev" + i + "id", D.getId());
        }
        prefsEditor.commit();


    }

    public void recall(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("devicesList", Context.MODE_PRIVATE);
        int count = prefs.getInt("RegisteredDevicesCount", 0);
        int defaultDeviceIndex = prefs.getInt("DefaultDevice", -1);
        defaultDevice = null;
        DevicesList.clear();
        for (int i = 0; i < count; i++) {
            DarbaanDevice aDev = new DarbaanDevice();
            if (i == defaultDeviceIndex) defaultDevice = aDev;

            aDev.setAccessType(prefs.getString("Dev" + i + "AccessType", ""));
            aDev.setId(prefs.getInt("Dev" + i + "id", 0));
            aDev.setName(prefs.getString("Dev" + i + "Name", ""));

            DevicesList.add(aDev);
        }
    }


    public DarbaanDevice getCurrent() {
        return defaultDevice;
    }

    public void setCurrent(DarbaanDevice value) {
        defaultDevice = value;

    }

    /**
     * Replaces any device with the same id and appends a new one without a name; nothing is
     * persisted until save is called.
     */
    public DarbaanDevice AddDevice(String AccessType, int id) {
        for (int i = 0; i < DevicesList.size(); i++) {
            if (id == DevicesList.get(i).getId())
                DevicesList.remove(i);
        }

        DarbaanDevice D = new DarbaanDevice();
        D.setId(id);
        D.setAccessType(AccessType);
        DevicesList.add(D);

        // a device that replaces the default becomes the default
        if (DevicesList.size() == 1 || !DevicesList.contains(defaultDevice))
            defaultDevice = D;
        return D;
    }

    public void remove(Context c, DarbaanDevice D) {
        DevicesList.remove(D);
        // the first device left, if any, takes the place of a removed default
        if (D == defaultDevice) defaultDevice = DevicesList.isEmpty() ? null : DevicesList.get(0);
        // Unlike AddDevice, a removal is persisted at once.
        save(c);
    }
}
