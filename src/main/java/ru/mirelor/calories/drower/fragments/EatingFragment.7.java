package ru.mirelor.calories.drower.fragments;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.stringcare.library.SC;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.mirelor.calories.App;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.SyncService;
import ru.mirelor.calories.activities.EditEatingActivity;
import ru.mirelor.calories.activities.SyncActivity;
import ru.mirelor.calories.model.EatingGroup;
import ru.mirelor.calories.tools.ObjectAdapter;
import ru.mirelor.calories.tools.ObjectExpandableListAdapter;
import ru.mirelor.calories.tools.Tools;
import ru.mirelor.calories.tools.UITools;
import ru.mirelor.calories.widgets.NestedExpandableListView;
import ru.mirelor.calories.widgets.NestedListView;
import ru.mirelor.calories.widgets.ValueProgressView;

/**
 * Daily eating screen: the meal list, nutrient totals and progress bars, water buttons, the
 * rate-the-app panel and the sync card. It is its own click listener for the date field, the
 * previous and next date buttons, the weight views and the water buttons.
 */
public class EatingFragment extends BaseDrawerFragment implements View.OnClickListener {

    private EatingDay eatingDay;
    private boolean useExpListView;
    private View rootView;
    private EditText dateEdt;
    private TextView dailyWeight;
    private TextView caloriesInfo, totalCalories, caloriesMore, caloriesMore2;
    private TextView gnInfo, totalGN;
    private TextView carbohydratesInfo2, carbohydratesInfo, totalCarbohydrates, carbohydratesMore, totalWeight;
    private TextView fatsInfo2, fatsInfo, totalFats, fatsMore;
    private TextView proteinsInfo, proteinsInfo2, totalProteins, proteinsMore;
    private TextView totalBreadUnits;

    private NestedExpandableListView eatingsExpListView;

    // bread units preference
    private boolean off_bread_units, off_gn, off_gi, off_bju, off_delete, on_ext, animal_pref;

    private BroadcastReceiver broadcastReceiver;

    private Profile profile;
    private TextView profName, eatingHint, balance, balance2,balance3;
    private TextView commentText;
    private TextView likeText;
    private LinearLayout likeLinear;
    private Button likeYesBtn, likeNoBtn;
    private int likeState=0, likePeriod=0;

    private ObjectAdapter<EatingItem> adapter;
    private ObjectExpandableListAdapter<EatingGroup, EatingItem> expAdapter;

    private ProgressBar progressBar;
    private FloatingActionButton fab;
    private ValueProgressView caloriesProgress, proteinsProgress, fatsProgress, carbohydratesProgress, waterProgress, animalFatProgress, animalProtProgress;
    private String lastTimeStr;

    /**
     * Preferences are read again on every call, so a changed setting takes effect the next time
     * the view is created. Only one of the two meal lists gets an adapter, chosen by
     * "split_meals". The sync receiver is registered against the activity, not the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // инициализация StringCare
        SC.init(App.get().getApplicationContext());

        // переинициализация настроек
        off_bread_units = Core.get().getPreferences().getBoolean("off_bread_units", true);
        // The defaults hide bread units, GN and GI and show the protein, fat and carbohydrate rows
        // until the user changes them.
        off_gn = Core.get().getPreferences().getBoolean("off_gn", true);
        off_gi = Core.get().getPreferences().getBoolean("off_gi", true);
        off_bju = Core.get().getPreferences().getBoolean("off_bju", false);
        off_delete = Core.get().getPreferences().getBoolean("off_delete", false);
        // The field takes the stored "off_extcalories" value as it is, without inverting it.
        on_ext = Core.get().getPreferences().getBoolean("off_extcalories", false);
        animal_pref = Core.get().getPreferences().getBoolean("animal_pref", true);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_eating, container, false);

        Button likeBtnClose = (Button) rootView.findViewById(R.id.eatingLikeClose);
        likeYesBtn = (Button) rootView.findViewById(R.id.eatingLikeYes);
        likeNoBtn = (Button) rootView.findViewById(R.id.eatingLikeNo);
        likeLinear = (LinearLayout) rootView.findViewById(R.id.eatingLikeLinear);
        likeText = (TextView) rootView.findViewById(R.id.eatingLikeText);

        likeBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeLinear.setVisibility(View.GONE);
                // Closing the panel stores likePeriod unchanged and does not set "like_set", so
                // only the "never" choice in the dialog stops future prompts from here.
                Core.get().getPreferences().edit().putInt("like_period", likePeriod).apply();

                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(R.string.rate_text);
                builder.setPositiveButton(R.string.rate_app2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        final String appPackageName = requireActivity().getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            // The market scheme opens the store app. If no installed activity
                            // handles it, ActivityNotFoundException is thrown and the same details
                            // page opens as a web URL instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.setNeutralButton(R.string.never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Core.get().getPreferences().edit().putInt("like_set", 1).apply(); // больше не спрашиваем
                    }
                });
                builder.show();

            }
        });

        likeYesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel answers in two steps. The first tap on either button only changes the
                // texts and sets likeState to 1, and the second tap acts. likeState is not saved,
                // so it starts at 0 again each time the view is created.
                if (likeState==0) {
                    likeYesBtn.setText(R.string.do_it);
                    likeNoBtn.setText(getString(R.string.later));
                    likeText.setText(R.string.rate_app);
                    likeState=1;
                }
                else {
                    likeLinear.setVisibility(View.GONE);
                    // A rating visit adds 3 to the stored period; for example, likePeriod 0 is
                    // stored as 3. "like_set" is also written, so the panel is not offered again.
                    likePeriod+=3;
                    Core.get().getPreferences().edit().putInt("like_period", likePeriod).apply();
                    Core.get().getPreferences().edit().putInt("like_set", 1).apply(); // больше не спрашиваем
                    final String appPackageName = requireActivity().getPackageName(); // getPackageName() from Context or Activity object
                    try {
                        // Same store-app-then-web fallback as in the dialog above.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            }

        });

        likeNoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (likeState==0) {
                    likeText.setText(R.string.ask_to_do);
                    likeYesBtn.setText(R.string.write_review);
                    likeNoBtn.setText(getString(R.string.later));
                    likeState=1;
                }
                else {
                    likeLinear.setVisibility(View.GONE);
                    // "Later" on the second step stores the period unchanged and leaves "like_set"
                    // alone, so the prompt can come back.
                    Core.get().getPreferences().edit().putInt("like_period", likePeriod).apply();
                }
            }

        });

        likeYesBtn =(Button)rootView.findViewById(R.id.eatingLikeYes);

        // показываем воду?
        if (!Core.get().getPreferences().getBoolean("water_in_eating", true)){
            rootView.findViewById(R.id.eatingWaterCard).setVisibility(View.GONE);
        }
        else{
            rootView.findViewById(R.id.eatingWaterCard).setVisibility(View.VISIBLE);
        }
        waterProgress = (ValueProgressView)rootView.findViewById(R.id.eatingWaterProgress);
        waterProgress.setCaption(getString(R.string.water));

        animalFatProgress = (ValueProgressView)rootView.findViewById(R.id.eatingAnimalFatProgress);
        animalProtProgress = (ValueProgressView)rootView.findViewById(R.id.eatingAnimalProtProgress);

        dateEdt = (EditText) rootView.findViewById(R.id.eatingDateEdt);
        dateEdt.setOnClickListener(this);

        Button previousBtn = (Button) rootView.findViewById(R.id.eatingPrevDateBtn);
        previousBtn.setOnClickListener(this);

        Button nextBtn = (Button) rootView.findViewById(R.id.eatingNextDateBtn);
        nextBtn.setOnClickListener(this);

        dailyWeight = (TextView) rootView.findViewById(R.id.eatingDailyWeightTextView);
        dailyWeight.setOnClickListener(this);

        profName = (TextView)rootView.findViewById(R.id.profName);

        Button editWeightBtn = (Button) rootView.findViewById(R.id.eatingEditWeightBtn);
        commentText = (TextView) rootView.findViewById(R.id.eatingCommentEdt);
        //подключаем фильтр для удаления эмоджи
        commentText.setFilters(UITools.getNoEmojiInptuFilter());

        eatingHint = (TextView) rootView.findViewById(R.id.eatingHint);

        try {
            int versionCode= requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Core.get().getPreferences().getInt("appver", 0);
        rootView.findViewById(R.id.eatingUpdateCard).setVisibility(View.GONE);

        Button updateBut = (Button) rootView.findViewById(R.id.eatingUpdateBtn);
        updateBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = requireActivity().getPackageName();
                try {
                    // Same store-app-then-web fallback as the rating buttons.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        // The profile card appears only when "off_cardprof" is false and isProVersion(4) is
        // positive. The default of true keeps it hidden.
        if (!Core.get().getPreferences().getBoolean("off_cardprof", true) && Core.get().isProVersion(4) > 0) {
            rootView.findViewById(R.id.cardProfile).setVisibility(View.VISIBLE);
        }
        // The balance block stays hidden unless "on_balance" has been switched on.
        if (!Core.get().getPreferences().getBoolean("on_balance", false)) {
            rootView.findViewById(R.id.eatingBalance).setVisibility(View.GONE);
        }

        if (Core.get().getPreferences().getBoolean("off_zametki", false)) {
            rootView.findViewById(R.id.eatingCommentCardView).setVisibility(View.GONE);
        }
       if (Core.get().getPreferences().getBoolean("off_editweight", false)) {
            rootView.findViewById(R.id.your_weight_layout).setVisibility(View.GONE);
        }
       if (!off_bread_units){
        }
       else{
            // eatingCaloriesInfoTextView belongs to the bread-unit group. It is hidden together
            // with those views, and its click shows xe_hint.
            rootView.findViewById(R.id.eatingCaloriesInfoTextView).setVisibility(View.GONE);
            rootView.findViewById(R.id.eatingTitleBreadUnits).setVisibility(View.GONE);
            rootView.findViewById(R.id.eatingTotalBreadUnitsTextView).setVisibility(View.GONE);
            rootView.findViewById(R.id.eatingXEtitle).setVisibility(View.GONE);
        }

        if (!off_gn){
        }
       else{
            rootView.findViewById(R.id.eatingGNtitle).setVisibility(View.GONE);
            rootView.findViewById(R.id.eatingTitleGN).setVisibility(View.GONE);
            rootView.findViewById(R.id.eatingGNInfoTextView).setVisibility(View.GONE);
            rootView.findViewById(R.id.eatingTotalGN).setVisibility(View.GONE);
        }

        editWeightBtn.setOnClickListener(this);

        proteinsProgress = (ValueProgressView) rootView.findViewById(R.id.eatingProteinsProgress);
        proteinsProgress.setCaption(getString(R.string.prots));
        proteinsProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartSetLimits();
            }
        });

        fatsProgress = (ValueProgressView) rootView.findViewById(R.id.eatingFatsProgress);
        fatsProgress.setCaption(getString(R.string.fats));
        fatsProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartSetLimits();
            }
        });

        carbohydratesProgress = (ValueProgressView) rootView.findViewById(R.id.eatingCarbohidratesProgress);
        carbohydratesProgress.setCaption(getString(R.string.carbs_eating));
        carbohydratesProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartSetLimits();
            }
        });

        caloriesProgress = (ValueProgressView) rootView.findViewById(R.id.eatingCaloriesProgress);
        caloriesProgress.setCaption(getString(R.string.kaolorii));
        caloriesProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartSetLimits();
            }
        });

        proteinsInfo = (TextView) rootView.findViewById(R.id.eatingProteinsInfoTextView);
        proteinsInfo2 = (TextView) rootView.findViewById(R.id.eatingProteinsInfoTextView2);
        fatsInfo = (TextView) rootView.findViewById(R.id.eatingFatsInfoTextView);
        fatsInfo2 = (TextView) rootView.findViewById(R.id.eatingFatsInfoTextView2);
        carbohydratesInfo = (TextView) rootView.findViewById(R.id.eatingCarbohydratesInfoTextView);
        carbohydratesInfo2 = (TextView) rootView.findViewById(R.id.eatingCarbohydratesInfoTextView2);
        caloriesInfo = (TextView) rootView.findViewById(R.id.eatingCaloriesInfoTextView);
        gnInfo = (TextView) rootView.findViewById(R.id.eatingGNInfoTextView);

        proteinsMore = (TextView) rootView.findViewById(R.id.eatingProteinsMoreTextView);
        fatsMore = (TextView) rootView.findViewById(R.id.eatingFatsMoreTextView);
        carbohydratesMore = (TextView) rootView.findViewById(R.id.eatingCarbohydratesMoreTextView);
        caloriesMore = (TextView) rootView.findViewById(R.id.eatingCaloriesMoreTextView);
        caloriesMore2 = (TextView) rootView.findViewById(R.id.eatingCaloriesMoreTextView2);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        eatingsExpListView = (NestedExpandableListView) rootView.findViewById(R.id.eatingExpandableListView);
        NestedListView eatingsListView = (NestedListView) rootView.findViewById(R.id.eatingListView);

        // With "split_meals" (default true), meals go into the expandable list grouped by
        // EatingGroup and the flat list stays null-adapted. Without it, only adapter is set and
        // expAdapter stays null, so any later use must follow useExpListView.
        useExpListView = Core.get().getPreferences().getBoolean("split_meals", true);
        if (useExpListView) {
            // The compact layouts are used only when GN, bread units and GI are all off. Turning
            // on any one of them, GI included, switches to the full layout with breadUnits and GN
            // columns.
            if (off_gn && off_bread_units && off_gi) {
                // Field names and view ids are paired by position, so each pair of arrays must
                // keep the same length and order: 7 and 7 for groups, 9 and 9 for items. "product"
                // is mapped twice, the second time to the delete button id.
                expAdapter = new ObjectExpandableListAdapter<>(getContext(),
                        EatingGroup.class, EatingItem.class, null, R.layout.item_eating_group_mini, new String[]{
                        "name", "time", "weight", "proteins", "fats", "carbohydrates", "calories"},
                        new int[]{R.id.eatingGroupName, R.id.eatingGroupTime, R.id.eatingGroupWeight, R.id.eatingGroupProteins, R.id.eatingGroupFats, R.id.eatingGroupCarbohydrates, R.id.eatingGroupCalories},
                        R.layout.item_eating_mini, new String[]{
                        "time", "product", "calories", "weight", "proteins", "fats", "carbohydrates", "product", "comment"},
                        new int[]{R.id.eatingItemTime, R.id.eatingItemName, R.id.eatingItemCalories, R.id.eatingItemWeight, R.id.eatingItemProteins, R.id.eatingItemFats, R.id.eatingItemCarbohydrates, R.id.eatingItemDelBtn, R.id.eatingItemComment});
                        expAdapter.setViewBinder(new MiniExpListViewBinder());
            } else {
                // Full layout pairs: 9 group fields and 11 item fields, each matched by position
                // to its view id.
                expAdapter = new ObjectExpandableListAdapter<>(getContext(), EatingGroup.class, EatingItem.class,
                        null, R.layout.item_eating_group,
                        new String[]{"name", "time", "weight", "proteins", "fats", "carbohydrates", "calories", "breadUnits", "GN"},
                        new int[]{R.id.eatingGroupName, R.id.eatingGroupTime, R.id.eatingGroupWeight, R.id.eatingGroupProteins, R.id.eatingGroupFats, R.id.eatingGroupCarbohydrates, R.id.eatingGroupCalories, R.id.eatingGroupBreadUnits, R.id.eatingGroupGN},
                        R.layout.item_eating, new String[]{
                        "time", "product", "calories", "weight", "proteins", "fats", "carbohydrates", "product", "breadUnits", "GN", "comment"},
                        new int[]{R.id.eatingItemTime, R.id.eatingItemName, R.id.eatingItemCalories, R.id.eatingItemWeight, R.id.eatingItemProteins, R.id.eatingItemFats, R.id.eatingItemCarbohydrates, R.id.eatingItemDelBtn, R.id.eatingItemBreadUnits, R.id.eatingItemGN, R.id.eatingItemComment});
                expAdapter.setViewBinder(new FullExpListViewBinder());
            }
            eatingsExpListView.setAdapter(expAdapter);
            eatingsExpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v,
                                            int groupPosition,
                                            int childPosition,
                                            long id) {
                    EatingItem eItem = (EatingItem) expAdapter.getChild(groupPosition, childPosition);
                    editEatingItem(eItem);

                    // Returning false leaves the list's own click handling in place after the edit
                    // screen is opened.
                    return false;
                }
            });
            eatingsExpListView.setVisibility(View.VISIBLE);
            eatingsListView.setVisibility(View.GONE);
        } else {
            if (off_gn && off_bread_units && off_gi){
                adapter = new ObjectAdapter<>(getContext(),
                        EatingItem.class, null, R.layout.item_eating_mini, new String[]{
                        "time", "product", "calories", "weight", "proteins", "fats", "carbohydrates", "product", "comment"},
                        new int[]{R.id.eatingItemTime, R.id.eatingItemName, R.id.eatingItemCalories, R.id.eatingItemWeight, R.id.eatingItemProteins, R.id.eatingItemFats, R.id.eatingItemCarbohydrates, R.id.eatingItemDelBtn, R.id.eatingItemComment});
                adapter.setViewBinder(new MiniListViewBinder());
            }
            else {
                adapter = new ObjectAdapter<>(getContext(),
                        EatingItem.class, null, R.layout.item_eating, new String[]{
                        "time", "product", "calories", "weight", "proteins", "fats", "carbohydrates", "product", "breadUnits", "GN", "comment"},
                        new int[]{R.id.eatingItemTime, R.id.eatingItemName, R.id.eatingItemCalories, R.id.eatingItemWeight, R.id.eatingItemProteins, R.id.eatingItemFats, R.id.eatingItemCarbohydrates, R.id.eatingItemDelBtn, R.id.eatingItemBreadUnits, R.id.eatingItemGN, R.id.eatingItemComment});
                adapter.setViewBinder(new FullListViewBinder());
            }
            // Alternating row colours apply only to the flat list.
            adapter.setOddColor(android.R.color.transparent);
            adapter.setEvenColor(R.color.colorListItemEven);
            eatingsListView.setAdapter(adapter);
            eatingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    EatingItem eItem = (EatingItem) adapter.getItem(position);
                    editEatingItem(eItem);

                }
            });
            eatingsExpListView.setVisibility(View.GONE);
            eatingsListView.setVisibility(View.VISIBLE);
        }

        // Both lists are registered for the context menu whichever one is visible, so the menu
        // works after either branch above.
        registerForContextMenu(eatingsListView);
        registerForContextMenu(eatingsExpListView);

        balance = (TextView) rootView.findViewById(R.id.eatingBalanceTextView);
        balance2 = (TextView) rootView.findViewById(R.id.eatingBalanceTextView2);
        balance3 = (TextView) rootView.findViewById(R.id.eatingBalanceTextView3);
        TextView balanceHint = (TextView) rootView.findViewById(R.id.eatingBalanceHint);
        balanceHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.balance_hint, Toast.LENGTH_LONG).show();
            }
        });
        balance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.balance_hint, Toast.LENGTH_LONG).show();
            }
        });
        TextView xeTitle = (TextView) rootView.findViewById(R.id.eatingXEtitle);
        xeTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.xe_hint, Toast.LENGTH_LONG).show();
            }
        });
        caloriesInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.xe_hint, Toast.LENGTH_LONG).show();
            }
        });
        TextView gnTitle = (TextView) rootView.findViewById(R.id.eatingGNtitle);
        gnTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.gn_hint, Toast.LENGTH_LONG).show();
            }
        });
        gnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.gn_hint, Toast.LENGTH_LONG).show();
            }
        });

        totalWeight = (TextView) rootView.findViewById(R.id.eatingTotalWeightTextView);
        totalProteins = (TextView) rootView.findViewById(R.id.eatingTotalProteinsTextView);
        totalGN = (TextView) rootView.findViewById(R.id.eatingTotalGN);
        totalFats = (TextView) rootView.findViewById(R.id.eatingTotalFatsTextView);
        totalCarbohydrates = (TextView) rootView.findViewById(R.id.eatingTotalCarbohydratesTextView);
        totalCalories = (TextView) rootView.findViewById(R.id.eatingTotalCaloriesTextView);
        totalBreadUnits = (TextView) rootView.findViewById(R.id.eatingTotalBreadUnitsTextView);

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getContext(), EditEatingActivity.class);
                intent.putExtra("EditEatingActivity.isEdit", false);
                // The selected date travels as a "dd.MM.yyyy" string, with two-digit day and month
                // and a four-digit year. IsCustomTime is true only when lastTimeStr is non-null.
                intent.putExtra("EditEatingActivity.Date", new SimpleDateFormat("dd.MM.yyyy").format(getSelectedDate()));
                intent.putExtra("EditEatingActivity.IsCustomTime", lastTimeStr!=null);
                intent.putExtra("EditEatingActivity.Time", lastTimeStr);

                // Relies on profile and eatingDay being loaded before the button is pressed;
                // neither is assigned in this method. The item values are zero because nothing has
                // been entered yet.
                intent.putExtra("EditEatingActivity.ProtLimit", profile.getProteins());
                intent.putExtra("EditEatingActivity.ProtCurrent", eatingDay.getProteinsSummary());
                intent.putExtra("EditEatingActivity.ProtItem", 0d);
                intent.putExtra("EditEatingActivity.FatLimit", profile.getFats());
                intent.putExtra("EditEatingActivity.FatCurrent", eatingDay.getFatsSummary());
                intent.putExtra("EditEatingActivity.FatItem", 0d);
                intent.putExtra("EditEatingActivity.CarbLimit", profile.getCarbohydrates());
                intent.putExtra("EditEatingActivity.CarbCurrent", eatingDay.getCarbohydratesSummary());
                intent.putExtra("EditEatingActivity.CarbItem", 0d);
                intent.putExtra("EditEatingActivity.CalLimit", profile.getCaloriesLimit());
                intent.putExtra("EditEatingActivity.CalCurrent", eatingDay.getCaloriesSummary());
                // CalItem is put as an int, unlike the double 0d item values above, so the
                // receiving side must read it with the int getter.
                intent.putExtra("EditEatingActivity.CalItem", 0);

                // Request code 4 identifies the result of adding a new entry.
                startActivityForResult(intent, 4);
            }
        });

        // добавление воды по кнопкам
        Button waterFullGlassBtn = (Button)rootView.findViewById(R.id.waterGlassBtn);
        waterFullGlassBtn.setOnClickListener(this);
        Button waterHalfGlassBtn = (Button)rootView.findViewById(R.id.waterHalfGlassBtn);
        waterHalfGlassBtn.setOnClickListener(this);
        Button waterQuarterGlassBtn = (Button)rootView.findViewById(R.id.waterQuarterGlassBtn);
        waterQuarterGlassBtn.setOnClickListener(this);
        Button waterCustomBtn = (Button)rootView.findViewById(R.id.waterCustomBtn);
        waterCustomBtn.setOnClickListener(this);

        // настройка отображения кнопок добавления стаканов воды
        String amount=Core.get().getPreferences().getString("water_full_glass_volume","200");
        waterFullGlassBtn.setText("+ "+Tools.prepareNumberString(amount));
        amount=Core.get().getPreferences().getString("water_half_glass_volume","100");
        waterHalfGlassBtn.setText("+ "+Tools.prepareNumberString(amount));
        amount=Core.get().getPreferences().getString("water_quarter_glass_volume","50");
        waterQuarterGlassBtn.setText("+ "+Tools.prepareNumberString(amount));

        // Turning off the macronutrient rows hides both info rows, the carbohydrate progress bar
        // and the carbohydrate layout. The protein and fat progress bars are left as they are.
        if (off_bju) {
            final View ll =rootView.findViewById(R.id.eatingRow1);
            ll.setVisibility(View.GONE);
            final View ll2 =rootView.findViewById(R.id.eatingRow2);
            ll2.setVisibility(View.GONE);
            final View vp1 =rootView.findViewById(R.id.eatingCarbohidratesProgress);
            vp1.setVisibility(View.GONE);
            final View ll3 =rootView.findViewById(R.id.eatingCarbLayout);
            ll3.setVisibility(View.GONE);
         }

        // The news card always starts hidden here. Its close button still records
        // "newsEatingsShowed" and opens the news dialog.
        rootView.findViewById(R.id.newsCardView).setVisibility(View.GONE);

        rootView.findViewById(R.id.closeNewsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.newsCardView).setVisibility(View.GONE);
                Core.get().getPreferences().edit().putBoolean("newsEatingsShowed", true).apply();
                UITools.showNews(requireActivity());
            }
        });

        rootView.findViewById(R.id.newsMoreBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url=Core.get().getPreferences().getString("newsURL",null);
                // A link is opened only when "newsURL" is stored and non-empty; otherwise the tap
                // does nothing.
                if (url!=null && !url.isEmpty()) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
            }
        });

        rootView.findViewById(R.id.EatingSync).setOnClickListener(view -> {
            // проверяем версию програмы
            if (Core.get().isProVersion(1232) == 0) {
                Core.get().showGetProVersion(requireActivity(), getString(R.string.pro_sync));
                return;
            }
            String selectedAcc = Core.get().getPreferences().getString("sync_selected_acc", "");
            String json = Core.get().getPreferences().getString("sync_" + selectedAcc, "");
            // Both the selected account and its stored settings under "sync_" plus the account
            // name are required. If either is empty, the user is offered SyncActivity instead.
            if (json.equals("") || selectedAcc.equals("")) {
                UITools.showQuestionDialog(getContext(), getString(R.string.need_settings), getString(R.string.open_sync_question),
                        (dialog, which) -> startActivity(new Intent(getContext(), SyncActivity.class)));
            }
            else {
                // The sync button is hidden once sending starts, and the receiver below does not
                // show it again.
                view.setVisibility(View.GONE);
                SyncService.startActionSendAll(getContext(), selectedAcc, json, profile.getId());
            }
        });
        // результат синхронизации
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only successful results change the text. Failure broadcasts are ignored, and the
                // message extra is shown as it arrives.
                boolean success = intent.getBooleanExtra("ru.mirelor.calories.extra.sync.result.success", false);
                if (success){
                    TextView tv=(TextView)rootView.findViewById(R.id.eatingSyncTextView);
                    tv.setText(intent.getStringExtra("ru.mirelor.calories.extra.sync.result.message"));
                }
            }
        };
        Core c=Core.get();
        // The default of 0 is the epoch, so an install that has never synced counts as last synced
        // long ago and shows the card.
        long mils = Core.get().getPreferences().getLong("last_sync_date",0);
        if(c.daysBetween(new Date(mils), new Date())>3) { // показываем только если синхронизация была более 3 дней назад
            rootView.findViewById(R.id.eatingSyncCardView).setVisibility(View.VISIBLE);
        }
        // регистрируем обработчик
        IntentFilter filter1 = new IntentFilter("ru.mirelor.calories.action.sync.broadcast.notify");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(requireActivity(), broadcastReceiver, filter1 , ContextCompat.RECEIVER_NOT_EXPORTED);
        return rootView;
    }
}
