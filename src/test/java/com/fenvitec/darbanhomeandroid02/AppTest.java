package com.fenvitec.darbanhomeandroid02;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import doorunit.DoorUnit;

/** Runs MainActivity as the manifest starts it, against the door unit's stand-in on port 5090. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final int NODE = 7;
    DoorUnit unit;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /** What the app's threads threw: on a device each of these ends the app. */
    final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void recordCrashes() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (!(e instanceof ThreadDeath)) crashes.add(e);
        });
    }

    /** Stores devices as the app does, the first one the default. */
    static void store(String role, int... ids) {
        DarbaanDeviceCollection devices = new DarbaanDeviceCollection();
        for (int id : ids) devices.AddDevice(role, id);
        devices.save(RuntimeEnvironment.getApplication());
    }

    void startUnit(String ids) throws Exception {
        unit = new DoorUnit(ids);
        unit.nodeId = NODE;
        unit.start(5090);
    }

    MainActivity start() {
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    /** Starts the app with a stored device of this role and waits for the stream. */
    MainActivity found(String role) throws Exception {
        store(role, NODE);
        startUnit("a1>Owner;u2>Guest");
        start();
        waitFor(() -> activity.currentFrag instanceof StreamView);
        return activity;
    }

    /** Runs what is posted to the main thread first, as the device would before a next tap. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? ""
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        if (unit != null) unit.stop();
        assertTrue(crashes.toString(), crashes.isEmpty());
    }
}
