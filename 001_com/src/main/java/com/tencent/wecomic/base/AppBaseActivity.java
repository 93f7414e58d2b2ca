/*
 * Base activity that strips task fragments as soon as its fragment manager is restored. Any
 * SimpleTaskFragment or BackgroundTaskFragment recreated from saved state is removed during
 * onCreate, before subclasses add their own fragments. Other restored fragments stay.
 */
package com.tencent.wecomic.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.config.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class AppBaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The removal has to come after super.onCreate, because that call is what restores the
        // fragments into the manager.
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // Remove task fragments restored from saved state.
        Iterator it = new ArrayList(fm.getFragments()).iterator();
        // The loop walks a copied list because each removal changes the manager's own fragment
        // list.
        while (it.hasNext()) {
            Fragment frag = (Fragment) it.next();
            if (frag instanceof SimpleTaskFragment) {
                if (Logger.enabled) {
                    Logger.logInfo("AppBaseActivity", "Remove SimpleTaskFragment (tag=" + frag.getTag() + ") #" + Integer.toHexString(frag.hashCode()));
                }
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(frag);
                // commitNow removes the fragment immediately, not later. The allowing-state-loss
                // variant lets this run even when the manager already counts its state as saved.
                ft.commitNowAllowingStateLoss();
            } else if (frag instanceof BackgroundTaskFragment) {
                if (Logger.enabled) {
                    Logger.logInfo("AppBaseActivity", "Remove BackgroundTaskFragment (tag=" + frag.getTag() + ") #" + Integer.toHexString(frag.hashCode()));
                }
                FragmentTransaction ft2 = fm.beginTransaction();
                ft2.remove(frag);
                ft2.commitNowAllowingStateLoss();
            }
        }
    }
}
