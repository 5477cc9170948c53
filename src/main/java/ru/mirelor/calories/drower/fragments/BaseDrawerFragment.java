/*
 * Base for screens opened from the main activity's drawer. Subclasses supply their root view, and
 * the shared helpers hide the soft keyboard for it and fetch the current profile from Core. When
 * no profile exists, a dialog asks the user to fill one in. The language is reapplied through the
 * hosting MainActivity as each fragment is created, so subclasses that override onCreate keep this
 * by calling super.onCreate.
 */
package ru.mirelor.calories.drower.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.tools.UITools;

public abstract  class BaseDrawerFragment extends Fragment {

    /**
     * hideSoftKeybord casts this view to ViewGroup, so it must be one and must already be set when
     * that method runs.
     */
    public abstract View getRootView();

    public void hideSoftKeybord() {
        ViewGroup root =  (ViewGroup)getRootView();
        // Only the direct children are passed to the keyboard helper; views nested deeper are not
        // visited.
        for (int i=0;i < root.getChildCount();i++){
            UITools.hideKeyboardFrom(getContext(), root.getChildAt(i));
        }
    }

    /**
     * Returns Core's profile as is, so callers still get null when none exists; the dialog is only
     * shown and does not block.
     */
    protected Profile initCurrentProfile() {
        Profile profile = Core.get().getCurrentProfile();
        if (profile == null) {
            //нет активного профиля попросим его заполнить
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(R.string.ask_fill_profile);
            builder.setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // OK and Back both lead to the profile.
            builder.setOnCancelListener(dialog -> ((MainActivity) getActivity()).navigateToDrawerItem(ProfileFragment.FRAGMENT_ID));
            AlertDialog alert = builder.create();
            alert.show();
        }
        return profile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        // With no attached activity the language change is skipped; otherwise the host is cast to
        // MainActivity.
        if (activity != null) {
            activity.changeLang();
        }
    }

}
