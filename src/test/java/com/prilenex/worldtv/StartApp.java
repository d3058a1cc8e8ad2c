/*
 * Runs the app from its launcher screen in three scenarios and prints the text of every screen it
 * passes through. Name-ascending method order fixes the run order as a, b, then c. Each scenario
 * resets shared state through Screens and then launches. follow takes each intent the app starts
 * from Screens.nextStarted and opens it until the expected activity class is on screen. print
 * pauses for about three seconds before reading a screen, then lists its text and any open dialog
 * fragments.
 */
package com.prilenex.worldtv;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prilenex.worldtv.activities.InitialStationsActivity;
import com.prilenex.worldtv.activities.TabsActivity;
import com.prilenex.worldtv.util.PreferenceUtil;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs the app from its launcher activity against the backend stand-in and prints
 * each screen it reaches. Not one of the tests; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartApp {
    @Before
    public void setUp() throws Exception {
        Screens.backend();
        Screens.reset();
    }

    @Test
    public void a_firstRun() throws Exception {
        System.out.println("\n### First run, against the backend stand-in at " + Screens.backend().baseUrl());
        follow(print(Screens.launch()), InitialStationsActivity.class);
    }

    @Test
    public void b_laterRun() throws Exception {
        System.out.println("\n### Later run (channels scraped)");
        // Marking channels as scraped sends the launch down the later-run path, so follow stops at
        // TabsActivity rather than at the first-run screen.
        PreferenceUtil.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setChannelsScraped(true);
        follow(print(Screens.launch()), TabsActivity.class);
    }

    @Test
    public void c_laterRunWithBackendStopped() throws Exception {
        System.out.println("\n### Later run with the backend stand-in stopped");
        PreferenceUtil.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setChannelsScraped(true);
        // The backend is stopped before the launch so that the main screen ends up on its error
        // view; waitFor then polls until R.id.error_loading is visible.
        Screens.stopBackend();
        Activity main = Screens.launch();
        Screens.waitFor(() -> main.findViewById(R.id.error_loading).getVisibility() == View.VISIBLE);
        print(main);
        System.out.println("### Backend stand-in started again; retry pressed");
        // The backend is brought back before the click, so the retry's request can reach it and
        // the app can move on to TabsActivity.
        Screens.restartBackend();
        main.findViewById(R.id.btn_load).performClick();
        follow(main, TabsActivity.class);
    }

    /** Opens each activity the app starts until the wanted one is on screen. */
    private static void follow(Activity from, Class<? extends Activity> until) throws Exception {
        Activity current = from;
        // If from is already an instance of until, nothing is opened. Otherwise each pass opens
        // the next started intent. A null intent means the app started nothing more, and the
        // method returns without reaching until.
        while (!until.isInstance(current)) {
            Intent next = Screens.nextStarted();
            if (next == null) {
                System.out.println("(no further screen)");
                return;
            }
            current = print(Screens.open(next));
        }
    }

    private static Activity print(Activity activity) {
        long end = System.currentTimeMillis() + 3000;
        // The condition only turns true once 3000 ms of wall-clock time have passed, so this acts
        // as a fixed three-second pause before the screen is read.
        Screens.waitFor(() -> System.currentTimeMillis() > end);
        System.out.println("== " + activity.getClass().getSimpleName());
        // Blank lines from the screen text are dropped, and the rest are indented under the
        // activity's name.
        for (String line : Screens.texts(activity).split("\n")) {
            if (!line.isEmpty()) System.out.println("   " + line);
        }
        // Only a FragmentActivity has a support fragment manager, so plain activities get no
        // dialog listing.
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment) System.out.println("   [dialog open: " + f.getClass().getSimpleName() + "]");
            }
        }
        return activity;
    }
}
