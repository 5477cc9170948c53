/*
 * Records a calorie-burning activity for one day of the current profile. onCreate parses the day
 * from EXTRA_DATE and starts a background loader that reads the custom and main burn catalogues.
 * When loading finishes, the name field gets an autocomplete list, and a matched entry lets recalc
 * fill in calories from body weight, the entry's rate and the entered duration. The save menu item
 * validates the input, creates or updates a custom rate, stores a BurnerItem and returns its id to
 * the caller.
 */
package ru.mirelor.calories.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.BurnItem;
import ru.mirelor.calories.ORM.model.BurnerItem;
import ru.mirelor.calories.ORM.model.CustomBurnItem;
import ru.mirelor.calories.ORM.model.MainBurnItem;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.tools.ObjectAdapter;
import ru.mirelor.calories.tools.Tools;
import ru.mirelor.calories.tools.UITools;

/**
 * The activity is itself the TextWatcher registered on the hours and minutes fields, so any
 * duration edit reruns recalc.
 */
public class EditBurnerActivity extends AppCompatActivity 
	implements LoaderManager.LoaderCallbacks<List<BurnItem>>, TextWatcher {

	private static final int BURN_ITEMS_LOADER_ID = 1;
	
	/**
	 * The caller must pass the day as a string in the dd.MM.yyyy pattern used by dateFormat.
	 */
	public static final String EXTRA_DATE="ru.mirelor.calories.activities.EditBurnerActivity.EXTRA_DATE";
	/**
	 * Result extra holding the id of the BurnerItem created on save.
	 */
	public static final String EXTRA_BURNER_ID="ru.mirelor.calories.activities.EditBurnerActivity.EXTRA_BURNER_ID";
	
	private SimpleDateFormat dateFormat;
	private AppCompatAutoCompleteTextView burnName;
	private EditText caloriesEdt,hoursEdt, minutesEdt,comment;
	private ImageButton burn_search;

	/**
	 * Stays null until onLoadFinished; findBurnItemByName is only reached from listeners installed
	 * there, after it is set.
	 */
	private List<BurnItem> burnItems;
	private ObjectAdapter<BurnItem> adapter;
	
	private Date selectedDate;
	
	/**
	 * The catalogue entry matching the typed name, or null when nothing matches; on save, null
	 * means a new custom entry is created.
	 */
	private BurnItem burnItem;
	private Profile profile; 
	
	/**
	 * Custom entries are added before main ones, so a name present in both resolves to the custom
	 * entry in findBurnItemByName. If a query throws, whatever was collected so far is still
	 * returned.
	 */
	private static class BurnItemsLoader extends AsyncTaskLoader<List<BurnItem>>{

		public BurnItemsLoader(Context context) {
			super(context);
		}

		@Override
		public List<BurnItem> loadInBackground() {
			List<BurnItem> result=new ArrayList<BurnItem>();
			try {
				result.addAll(CustomBurnItem.getDAO().queryForAll());
				result.addAll(MainBurnItem.getDAO().queryForAll());
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return result;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_burner);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		burnName=findViewById(R.id.burn_name);
		burnName.setFilters(UITools.getNoEmojiInptuFilter());
		hoursEdt=findViewById(R.id.burn_hours);
		minutesEdt=findViewById(R.id.burn_minits);
		caloriesEdt=findViewById(R.id.burn_calories);
		comment = findViewById(R.id.burn_comment);
		comment.setFilters(UITools.getNoEmojiInptuFilter());

		burn_search=findViewById(R.id.burn_search);
		burn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				burnName.showDropDown();
			}
		});

		hoursEdt.addTextChangedListener(this);
		minutesEdt.addTextChangedListener(this);
		
		profile=Core.get().getCurrentProfile();
		
		dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		final Intent in=getIntent();
		// If parsing fails, an error dialog is shown and the activity finishes with
		// RESULT_CANCELED.
		try {
			selectedDate=dateFormat.parse(in.getStringExtra(EXTRA_DATE));
		} catch (ParseException e) {
			UITools.showInfoDialog(EditBurnerActivity.this, 
					getString(R.string.error), 
					getString(R.string.date_error));
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		LoaderManager lm = getSupportLoaderManager();
		lm.initLoader(BURN_ITEMS_LOADER_ID, null, this);
		// An AsyncTaskLoader does not start loading on its own after initLoader, so forceLoad is
		// needed to run loadInBackground.
		lm.getLoader(BURN_ITEMS_LOADER_ID).forceLoad();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_burn_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.edit_burn_save_menu_item:
			// Total duration in minutes, for example 1 hour and 30 minutes gives 60 + 30 = 90.
			int minits = Integer.valueOf(
					Tools.prepareNumberString(hoursEdt.getText().toString())) * 60;
			minits+=Integer.valueOf(
					Tools.prepareNumberString(minutesEdt.getText().toString()));
			// Stays 0 if parsing fails, and the validation below then rejects the save.
			int calories=0;
			try{
				calories = Integer.valueOf(
						Tools.prepareNumberString(caloriesEdt.getText().toString()));
			}catch (Exception e){
                UITools.showInfoDialog(EditBurnerActivity.this,
                        getString(R.string.error),
                        getString(R.string.big_number));
                caloriesEdt.setText("");
			}

			String name = burnName.getText().toString();
			// All three of duration, calories and name must be non-zero or non-empty before
			// anything is written.
			if(minits==0 || calories ==0 || name.isEmpty()){
				UITools.showInfoDialog(this, 
						getString(R.string.drower_burner_item), 
						getString(R.string.edit_burn_error));
			}else{
				if(burnItem==null){
					CustomBurnItem custom = new CustomBurnItem();
					custom.setName(name);
					// Derives the rate as calories per hour divided by weight: 300 calories over
					// 90 minutes is 200 per hour, and at weight 80 that gives 2.5.
					custom.setKgchas(((double) calories / (double)minits * 60) / profile.getWeight());
					try {
						CustomBurnItem.getDAO().create(custom);
					} catch (SQLException e) {
					}
					// Points burnItem at the new entry so the record below takes its name from it.
					burnItem=custom;
				}else{
					// only custom items get their rate updated
					try {
						if(CustomBurnItem.getDAO().getByName(burnItem.getName())!=null){
							CustomBurnItem custom=CustomBurnItem.getDAO().getByName(burnItem.getName());
							custom.setKgchas(((double) calories / (double)minits * 60) / profile.getWeight());
							try{
								CustomBurnItem.getDAO().update(custom);
							} catch (SQLException e){
							}
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}				
				}
				// The day record always gets the catalogue entry's stored name rather than the raw
				// field text; the two can differ in letter case.
				BurnerItem item=new BurnerItem();
				item.setName(burnItem.getName());
				item.setCalories(calories);
				item.setDuration(minits);
				item.setComment(comment.getText().toString());
				item.setDay(selectedDate);
				item.setProfile(profile);
				
				try {
					BurnerItem.getDAO().create(item);
					Intent intent=new Intent();
					// The id is read after create so the caller receives the id of the stored row.
					intent.putExtra(EXTRA_BURNER_ID, item.getId() );
					setResult(Activity.RESULT_OK, intent);
					UITools.hideKeyboard(this);
					finish();
				} catch (SQLException e) {
					UITools.showInfoDialog(this, 
							getString(R.string.error), 
							getString(R.string.save_error));
				}
			}
			
			
			break;
		}
		// Every menu item, including the up button, also reaches the superclass handler.
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public Loader<List<BurnItem>> onCreateLoader(int id, Bundle args) {
		switch (id) {
		case BURN_ITEMS_LOADER_ID:
			return new BurnItemsLoader(this);
		default:
			break;
		}
		// No loader exists for ids other than BURN_ITEMS_LOADER_ID.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<List<BurnItem>> loader, List<BurnItem> data) {
		burnItems=data;
		adapter=new ObjectAdapter<BurnItem>(this, 
				BurnItem.class, data, android.R.layout.simple_dropdown_item_1line, "name");
		adapter.setFilterFieldName("name");
		burnName.setAdapter(adapter);
		// A threshold of 1 makes suggestions appear after the first typed character, filtered on
		// the name field.
		burnName.setThreshold(1);
		burnName.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a suggestion sets the match directly and recomputes calories.
				burnItem=adapter.getItem(position);
				recalc();	
			}
			
		});
		burnName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {	
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {		
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// A case-insensitive exact match closes the dropdown and recomputes calories. Text
				// with no match, or empty text, leaves burnItem null, so saving then creates a
				// custom entry.
				if(!s.toString().isEmpty()){
					burnItem=findBurnItemByName(s.toString());
					if(burnItem!=null){
						burnName.dismissDropDown();
						recalc();
					}
				}else{
					burnItem=null;
				}
			}
			});
	}


	@Override
	public void onLoaderReset(Loader<List<BurnItem>> loader) {
	}
	
	/**
	 * Linear scan returning the first case-insensitive match, or null.
	 */
	private BurnItem findBurnItemByName(String name){
		for(BurnItem item:burnItems){
			if(item.getName().equalsIgnoreCase(name)){
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Overwrites the calories field whenever an entry and a profile are known, replacing any value
	 * typed by hand. For example, at weight 80, rate 2.5 and 90 minutes: 80 * 2.5 / 60 * 90 = 300.
	 */
	private void recalc(){
		if(burnItem!=null && profile!=null){
            try{
                int hours = Integer.valueOf(
                        Tools.prepareNumberString(hoursEdt.getText().toString()));
                int minits=(hours*60);
                minits+=Integer.valueOf(
                        Tools.prepareNumberString(minutesEdt.getText().toString()));
                // kgchas is calories per kilogram of body weight per hour
                int calories=(int) Math.round(
                        ((profile.getWeight() * burnItem.getKgchas()) / 60) * minits);
                caloriesEdt.setText(String.valueOf(calories));
            }catch (Exception e){
                UITools.showInfoDialog(this,
                        getString(R.string.error),
                        getString(R.string.big_number));
            }

		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Called for both the hours and minutes fields, so the calories field tracks the current
		// duration.
		recalc();		
	}
}
