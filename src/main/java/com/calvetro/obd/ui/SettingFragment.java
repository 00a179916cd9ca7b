/*
 * Builds one tab and one GroupFragment per group from the shared Controller, tagging each fragment
 * with its group name so later lookups find it. The selected position lives in the Controller, so
 * a rebuilt screen opens on the same tab; onTabSelected stores the new position and shows only
 * that group's fragment. onResume paints the tab strip and action bar with the Controller's colors
 * and needs the host to be MainActivity.
 */
package com.calvetro.obd.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvetro.obd.Controller;
import com.calvetro.obd.MainActivity;
import com.calvetro.obd.R;
import com.calvetro.obd.bean.SettingGroup;

import java.util.List;

/**
 * The settings screen: one tab a group of the loaded device file, each group's GroupFragment in
 * the child fragment manager, only the selected one shown.
 */
public class SettingFragment extends Fragment implements TabLayout.OnTabSelectedListener {
    private TabLayout tabLayout;
    private Controller controller;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        controller = Controller.getController(getContext());
        List<SettingGroup> groups = controller.getSettingGroupList();
        // A position left from a device with more groups starts again at the first tab.
        if (controller.getSelectedGroupPos() >= groups.size()) {
            controller.setSelectedGroupPos(0);
        }
        int selected = controller.getSelectedGroupPos();
        tabLayout = view.findViewById(R.id.tabLayout);
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < groups.size(); i++) {
            String name = groups.get(i).getName();
            // The listener is added only after this loop, so selecting a tab here starts no
            // transaction of its own.
            tabLayout.addTab(tabLayout.newTab().setText(name), i == selected);
            // After recreation the child manager restores the fragments itself; the tag check
            // keeps them from being added twice, and two groups with one name would share one
            // fragment.
            if (manager.findFragmentByTag(name) == null) {
                Fragment fragment = GroupFragment.newInstance(name);
                transaction.add(R.id.groupContainer, fragment, name);
                // With two groups and position 1, Engine is added hidden and Display is added
                // shown.
                if (i != selected) transaction.hide(fragment);
            }
        }
        transaction.commit();
        tabLayout.addOnTabSelectedListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Colors are read again on every resume rather than once in onCreateView.
        tabLayout.setBackgroundColor(controller.getTabBg());
        ColorDrawable colorDrawable = new ColorDrawable(controller.getTitleBg());
        ((MainActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(colorDrawable);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Stored so a rebuilt screen reopens this tab.
        controller.setSelectedGroupPos(tab.getPosition());
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        List<SettingGroup> groups = controller.getSettingGroupList();
        for (int i = 0; i < groups.size(); i++) {
            Fragment fragment = manager.findFragmentByTag(groups.get(i).getName());
            // A group whose fragment is not found is skipped, not added here.
            if (fragment == null) continue;
            if (i == tab.getPosition()) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
        }
        transaction.commit();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
