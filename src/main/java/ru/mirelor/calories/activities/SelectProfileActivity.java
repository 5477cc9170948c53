/*
 * Lists profiles from `Profile.getDAO().getAllProfiles()` and reports the user's choice to the
 * caller. Tapping a row returns "ProfileId"; the floating button returns "NewProfile" = true. Both
 * finish with `RESULT_OK`. A long press offers deletion, which cascades through the DAO, clears
 * "current_profile_id" if that profile was current, and reloads the list. Back and the home arrow
 * are refused with a dialog while "current_profile_id" is -1, so the screen can then be left only
 * by choosing or creating a profile.
 */
package ru.mirelor.calories.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.tools.UITools;

public class SelectProfileActivity extends NotificationReceiverActivity {

	/**
	 * Item id shared by `onCreateContextMenu`, which adds the entry, and `onContextItemSelected`,
	 * which handles it.
	 */
	private final int MENU_DELETE = 1;
	private ArrayAdapter<Profile> adapter;

	@Override
	public void onBackPressed() {

		// -1 is the "no current profile" value. It is also the value written when the current
		// profile is deleted.
		if (Core.get().getPreferences().getInt("current_profile_id", -1) == -1)
			UITools.showInfoDialog(this, getString(R.string.profile_select), getString(R.string.ask_prof_select));
		else
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId())
		{
			case MENU_DELETE:
				if (adapter != null)
				{
					// `info.position` indexes the adapter, because the menu is registered only for
					// the profile list.
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					Profile profile = adapter.getItem(info.position);
					try
					{
						// The current id is read before deletion so it can be compared after the
						// row is gone.
						int currentProfileId = Core.get().getPreferences().getInt("current_profile_id", -1);
						int deleteProfileId = profile.getId();
						Profile.getDAO().deleteCascade(profile);
						if (currentProfileId == deleteProfileId)
							Core.get().getPreferences().edit().putInt("current_profile_id", -1).commit();
						// The list is refilled from the database rather than by removing one row,
						// so it matches what is stored.
						adapter.clear();
						adapter.addAll(loadProfiles());
						Toast.makeText(this, R.string.profile_deleted, Toast.LENGTH_SHORT).show();
					}
					catch (SQLException e)
					{
						e.printStackTrace();
						Toast.makeText(this, getString(R.string.delete_profile_error) + " " + e.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				}
				break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_profile);

		Toolbar toolbar = findViewById(R.id.selectProfileToolbar);
		setSupportActionBar(toolbar);

		FloatingActionButton fabNewProfile = findViewById(R.id.selectProfileFab);
		fabNewProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("NewProfile", true);

				setResult(RESULT_OK, resultIntent);

				finish();

			}
		});

		// The toolbar was just set as the action bar, so this is not null here.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// `ArrayAdapter` with a single-text layout shows each profile by its `toString()`.
		adapter = new ArrayAdapter<Profile>(this, android.R.layout.simple_list_item_1);
		adapter.addAll(loadProfiles());

		ListView listView = findViewById(R.id.SelectProfileListView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Profile profile = adapter.getItem(position);

				Intent resultIntent = new Intent();
				resultIntent.putExtra("ProfileId", profile.getId());

				setResult(RESULT_OK, resultIntent);

				// Called only on row selection, not by the new-profile button, before the activity
				// finishes.
				Core.get().nullMainBaseItems2();

				finish();
			}
		});

		registerForContextMenu(listView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		switch (v.getId())
		{
			case R.id.SelectProfileListView:
				// Only the profile list gets the delete entry; other views get an empty menu.
				menu.add(0, MENU_DELETE, 0, R.string.delete_profile);
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Returns an empty list after a failed query, after showing the error as a toast.
	 */
	private List<Profile> loadProfiles() {
		try
		{
			return Profile.getDAO().getAllProfiles();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.get_prof_list_error) + " " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
		return new ArrayList<>();
	}


}
