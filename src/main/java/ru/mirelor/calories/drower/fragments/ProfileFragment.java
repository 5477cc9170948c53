/*
 * Shows and edits one Profile on a drawer screen. Text fields, spinners and a radio group write
 * straight into the profile object, and most changes rerun recalcProfile. That method refreshes
 * the derived figures: daily calories, body-mass index, fat percentage, the recommended limits,
 * and proteins, fats and carbohydrates. It also mirrors height and weight into the hidden unit
 * fields. Two flags stop the loops: loadingInProgress mutes the watchers while loadDataFromProfile
 * fills the form, and recalcInProgress mutes them while recalcProfile writes its own values back.
 * onViewStateRestored attaches the watchers once per view, onResume loads and recalculates, and
 * onPause saves the profile and today's weight entry to the database.
 */
package ru.mirelor.calories.drower.fragments;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.stringcare.library.SC;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import ru.mirelor.calories.App;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.PFCActivity;
import ru.mirelor.calories.activities.SelectProfileActivity;
import ru.mirelor.calories.tools.Tools;
import ru.mirelor.calories.tools.UITools;

public class ProfileFragment extends BaseDrawerFragment {
    public final static int FRAGMENT_ID = 1;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * ACCOUNT_REQUEST_CODE below must stay distinct from both, or the branches there would
     * collide.
     */
    public static final int REQUEST_SELECT_PROFILE = 1;
    public static final int REQUEST_SETUP_PFC = 2;

    private static final int ACCOUNT_REQUEST_CODE = 3;

    /**
     * Layout inflated in onCreateView; loadDataFromProfile, recalcProfile and the lifecycle
     * methods look up every field in it by id.
     */
    private View rootView;
    /**
     * Profile being edited. The watchers change it in place and saveProfile persists it. It is
     * replaced through setProfile or directly in onActivityResult after PFC setup.
     */
    private Profile profile;
    /**
     * True while the profile is a fresh blank one. It is set through setNewProfile, except when it
     * is read back from saved state.
     */
    private boolean newProfile;

    private ArrayAdapter<Profile.Sex> sexAdapter;
    private ArrayAdapter<Profile.ActivityType> activityTypeAdapter;
    private DecimalFormat decimalFormat;
    /**
     * Once the user types a calorie limit or a water norm, these turn true. While they are false
     * on a new profile, recalcProfile keeps overwriting those two fields with the recommended
     * values.
     */
    private boolean caloriesLimitChanged;
    private boolean waterNormChanged;

    /**
     * Re-entrancy guards read by the text and radio watchers. setText inside loadDataFromProfile
     * or recalcProfile fires the same watchers, and without these flags each programmatic write
     * would count as user input and call recalcProfile again.
     */
    private boolean recalcInProgress;
    private boolean loadingInProgress;

    /**
     * Account button; its label shows the stored account name and is updated when the picker
     * returns.
     */
    private Button selectAccBtn;

    /**
     * Builds the formatter shared by the weight and body measurement fields: at most one decimal,
     * no trailing separator, no grouping, and '.' as separator whatever the locale. So 72.46 shows
     * as "72.5", 80.0 as "80" and 1234.5 as "1234.5".
     */
    public ProfileFragment() {
        decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
        decimalFormat.setMaximumFractionDigits(1);
        decimalFormat.setGroupingUsed(false);
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        // Recommendations may fill the limit and norm at first; setNewProfile later sets both
        // flags from whether the profile is new.
        caloriesLimitChanged = false;
        waterNormChanged = false;

        recalcInProgress = false;
        loadingInProgress = false;
    }

    /**
     * Attaches one listener per input. Each parses its text, range-checks it, writes the profile
     * and, except for name and water norm, reruns recalcProfile. Empty text is ignored, so
     * clearing a field leaves the previous profile value in place. It must run only once per view,
     * or every keystroke would fire duplicate watchers.
     */
    private void createChangeListeners(final View root) {
        EditText profileNameEdt = root.findViewById(R.id.profileNameEdt);
        profileNameEdt.setFilters(UITools.getLetterDigitSpaceDotMinusInptuFilter());
        profileNameEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The name is stored without a recalculation. It gates saving in saveProfile and the
            // PFC button, both of which refuse an empty name. Text set during loading is not
            // written back.
            @Override
            public void afterTextChanged(Editable s) {
                if (loadingInProgress)
                    return;
                profile.setName(s.toString());
            }
        });
        EditText profileAgeEdt = root.findViewById(R.id.profileAgeEdt);
        profileAgeEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A blank field keeps the previous age; writes made by loading or recalculation
                // are skipped.
                if (s.toString().isEmpty() || loadingInProgress || recalcInProgress) return;
                // Ages above 200 are replaced by 30 in the profile while the text stays as typed,
                // and the figures are recalculated with 30. Typing 250, for example, stores age
                // 30.
                if (Double.parseDouble(s.toString()) > 200) {
                    profile.setAge(30);
                    UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.big_number));
                    recalcProfile(root);
                    return;
                }
                // Tools.prepareNumberString normalises the text before integer parsing; anything
                // that still fails to parse shows the error dialog and leaves the age unchanged.
                try {
                    profile.setAge(Integer.parseInt(Tools.prepareNumberString(s.toString())));
                    recalcProfile(root);
                } catch (Exception e) {
                    UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.big_number));
                }
            }
        });
        final EditText footEdt = root.findViewById(R.id.profileFoot);
        final EditText inchEdt = root.findViewById(R.id.profileInch);
        EditText weightLbsEdt = root.findViewById(R.id.profileWeightLBS);
        weightLbsEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Pounds are converted with Core.lbsToKgD, and the converted kilograms, not the typed
            // figure, are range-checked. Over 400 kg is refused with a dialog and the profile
            // keeps its previous weight; otherwise the profile stores kilograms.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty() || loadingInProgress || recalcInProgress) return;
                try {
                    double w = Double.valueOf(s.toString());
                    if (Core.get().lbsToKgD(w) > 400) {
                        UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.big_number));
                        return;
                    } else {
                        profile.setWeight(Core.get().lbsToKgD(w));
                        recalcProfile(root);
                    }
                } catch (Exception e) {
                    UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.big_number));
                    return;
                }
            }
        });
        // Feet and the current inch field are combined into total inches, then truncated to whole
        // centimetres. Example: 5 ft with 10 in gives 70 in, 70 × 2.54 = 177.8, stored as 177. An
        // empty inch field counts as 0.
        footEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty() || loadingInProgress || recalcInProgress) return;
                try {
                    double finch = 0;
                    if (!inchEdt.getText().toString().isEmpty()) {
                        finch = Double.valueOf(inchEdt.getText().toString());
                    }
                    double inch = finch + Integer.parseInt(Tools.prepareNumberString(s.toString())) * 12;
                    int cm = (int) (inch * 2.54);
                    profile.setHeight(cm);
                    recalcProfile(root);
                } catch (Exception e) {
                    UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.big_number));
                }
            }
        });
        // Mirror of the foot watcher. The foot field is read as a double and the typed inches as
        // an integer: 6 ft with 2 in gives 74 in, 187.96 cm, stored as 187.
        inchEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty() || loadingInProgress || recalcInProgress) return;
                try {
                    double finch = 0;
                    if (!footEdt.getText().toString().isEmpty()) {
                        finch = Double.valueOf(footEdt.getText().toString());
                    }
                    double inch = finch * 12 + Integer.parseInt(Tools.prepareNumberString(s.toString()));
                    int cm = (int) (inch * 2.54);
                    profile.setHeight(cm);
                    recalcProfile(root);
                } catch (Exception e) {
                    UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.big_number));
                }
            }
        });
        EditText heightEdt = root.findViewById(R.id.profileHeightEdt);
        heightEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty() || loadingInProgress || recalcInProgress) return;
                // Heights above 300 cm are replaced by 180 in the profile while the typed text
                // stays. For example, 350 stores 180.
                if (Double.parseDouble(s.toString()) > 300) {
                    UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.big_number));
                    profile.setHeight(180);
                    recalcProfile(root);
                    return;
                }
                try {
                    profile.setHeight(Integer.parseInt(Tools.prepareNumberString(s.toString())));
                    recalcProfile(root);
                } catch (Exception e) {
                    UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.big_number));
                }
            }
        });
        EditText weightEdt = root.findViewById(R.id.profileWeightEdt);
        weightEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty() || loadingInProgress || recalcInProgress) return;
                // Strips a leading dot so ".5" is read as "5". Editing s here fires this watcher
                // again with the shortened text before the rest of this call runs.
                if (s.charAt(0) == '.') s.delete(0,1);
                // Weights above 500 kg are replaced by 80 and reported with the weight-specific
                // message instead of the generic one.
                if (Double.parseDouble(Tools.prepareNumberString(s.toString())) > 500) {
                    UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.weight_big));
                    profile.setWeight(80);
                    recalcProfile(root);
                    return;
                }
                try {
                    profile.setWeight(Double.parseDouble(Tools.prepareNumberString(s.toString())));
                    recalcProfile(root);
                } catch (Exception e) {
                    UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.big_number));
                }
            }
        });
        EditText targetEdt = root.findViewById(R.id.profileTargetEdt);
        targetEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The target is parsed as a whole number with no range check; unparsable text
                // shows the error dialog.
                if (s.toString().isEmpty() || loadingInProgress || recalcInProgress) return;
                try {
                    profile.setTarget(Integer.parseInt(Tools.prepareNumberString(s.toString())));
                    recalcProfile(root);
                } catch (Exception e) {
                    UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.big_number));
                }
            }
        });
        RadioGroup targetTypegroup = root.findViewById(R.id.profileTargetTypeRadioGroup);
        targetTypegroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the reduce or gain buttons maps to TargetType.satisfied,
                // including the satisfied button itself.
                if (loadingInProgress || recalcInProgress) return;
                if (checkedId == R.id.profileReduceWeightRadioButton)
                    profile.setTargetType(Profile.TargetType.toLooseWeight);
                else if (checkedId == R.id.profileGainWeightRadioButton)
                    profile.setTargetType(Profile.TargetType.toGainWeight);
                else
                    profile.setTargetType(Profile.TargetType.satisfied);
                recalcProfile(root);
            }
        });
        EditText caloriesLimitEdt = root.findViewById(R.id.profileCaloriesLimitEdt);
        caloriesLimitEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The flag is set before recalcProfile runs; otherwise, on a new profile, the
                // recalculation would at once replace the typed limit with the recommended one.
                if (s.toString().isEmpty() || loadingInProgress || recalcInProgress) return;
                try {
                    int newVal = Integer.parseInt(Tools.prepareNumberString(s.toString()));
                    profile.setCaloriesLimit(newVal);
                    caloriesLimitChanged = true;
                    recalcProfile(root);
                } catch (Exception e) {
                    UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.big_number));
                }
            }
        });
        EditText waterNormEdt = root.findViewById(R.id.profileWaterNormEdt);
        waterNormEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Marks waterNormChanged so later recalculations keep the typed norm. Unlike the
                // other numeric fields, this one does not call recalcProfile.
                if (s.toString().isEmpty() || loadingInProgress || recalcInProgress) return;
                try {
                    profile.setWaterNorm(Integer.parseInt(Tools.prepareNumberString(s.toString())));
                    waterNormChanged = true;
                } catch (Exception e) {
                    UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.big_number));
                }
            }
        });
        EditText waistEdt = root.findViewById(R.id.profileWaistEdt);
        waistEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty() || loadingInProgress || recalcInProgress) return;
                // Same leading-dot handling as weight. Waist, neck and thigh are stored as
                // decimals with no range check here; recalcProfile decides whether they are in
                // range for showing a fat percentage.
                if (s.charAt(0) == '.') s.delete(0,1);
                try {
                    profile.setWaist(Double.valueOf(Tools.prepareNumberString(s.toString())));
                    recalcProfile(root);
                } catch (Exception e) {
                    UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.big_number));
                }
            }
        });
        EditText neckEdt = root.findViewById(R.id.profileNeckEdt);
        neckEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty() || loadingInProgress || recalcInProgress) return;
                // Neck follows the same steps as waist.
                if (s.charAt(0) == '.') s.delete(0,1);
                try {
                    profile.setNeck(Double.valueOf(Tools.prepareNumberString(s.toString())));
                    recalcProfile(root);
                } catch (Exception e) {
                    UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.big_number));
                }
            }
        });
        EditText tightEdt = root.findViewById(R.id.profileThighEdt);
        tightEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty() || loadingInProgress || recalcInProgress) return;
                // Thigh follows the same steps as waist; the field is visible only for female
                // profiles.
                if (s.charAt(0) == '.') s.delete(0,1);
                try {
                    profile.setThigh(Double.valueOf(Tools.prepareNumberString(s.toString())));
                    recalcProfile(root);
                } catch (Exception e) {
                    UITools.showInfoDialog(getContext(), getString(R.string.error), getString(R.string.big_number));
                }
            }
        });
    }

    public native String v0(String value);

    /**
     * Sends the chosen account to a remote service, gets back a day count, and turns it into an
     * expiry value kept in preferences under "mili", with a code under "promo". Core then reads
     * these to update its pro status. The request carries the device's Android id, the account
     * name, a random long, a hash value and json=1.
     */
    private void checkPromo(final String gmail) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("android_id", Core.get().getAndroidID(getContext()));
        requestParams.put("gmail", gmail);
        requestParams.put("anti", String.valueOf(new Random(10000000).nextLong()));

        SC.init(App.get().getApplicationContext());
        String imeiEnc = SC.obfuscate(this.v0("null"));

        // The hash parameter is the string built by the two calls just above.
        requestParams.put("hash", imeiEnc);
        requestParams.put("json", "1");
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        // The address comes from a string resource passed through Core.AlterDNS. Failures are
        // ignored, so an unreachable server leaves any stored expiry as it was.
        asyncHttpClient.get(Core.get().AlterDNS(SC.reveal(R.string.iilllill)), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A reply without "days" changes nothing; "kod" is optional and defaults to an
                // empty string.
                if (response.has("days")) {
                    try {
                        int days = response.getInt("days");
                        String kod = "";
                        if (response.has("kod"))
                            kod = response.getString("kod");
                        // Zero or negative days reset "mili" to 0 and remove the stored code.
                        if (days < 1) {
                            Core.get().getPreferences().edit().putLong("mili", 0).remove("promo").apply();
                        } else {
                            Calendar kal = Calendar.getInstance();
                            kal.setTime(new Date());
                            // Core.calcExpireDate turns the current time and the day count into
                            // the expiry. It is saved together with the code, and Core then
                            // refreshes its pro status from these preferences.
                            long mil = Core.get().calcExpireDate(kal.getTimeInMillis(), 5, days);


                            Core.get().getPreferences().edit().putLong("mili", mil).putString("promo", kod).apply();
                            Core.get().updateProVersionStatusFromPreferences();
                        }
                    } catch (JSONException e) {
                        // A malformed value, such as a non-numeric "days", shows the parser's
                        // message in a dialog.
                        UITools.showInfoDialog(getContext(), getString(R.string.error), e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Builds four spinners. The two unit selectors save their choice in preferences and decide
     * which input fields are visible. The sex and activity selectors write the profile and
     * recalculate.
     */
    private void createSpinnerAdapters(final View root) {
        String[] heightSys = getResources().getStringArray(R.array.heightSys);
        ArrayAdapter<String> heightAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, heightSys);
        heightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner heightSysSpinner = root.findViewById(R.id.profileHeightSys);
        heightSysSpinner.setAdapter(heightAdapter);
        Core.get().getPreferences().getInt("heightSys", 0);
        // The saved unit index restores the selection. Position 0 shows the centimetre field; any
        // other position shows the foot and inch pair.
        heightSysSpinner.setSelection(Core.get().getPreferences().getInt("heightSys", 0));
        heightSysSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // recalcProfile reads this same "heightSys" key to decide which hidden height
                // fields to keep in step with the stored height.
                Core.get().getPreferences().edit().putInt("heightSys", position).apply();
                if (position == 0) {
                    root.findViewById(R.id.profileHeightEdt).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.profileFoot).setVisibility(View.GONE);
                    root.findViewById(R.id.profileInch).setVisibility(View.GONE);
                } else {
                    root.findViewById(R.id.profileHeightEdt).setVisibility(View.GONE);
                    root.findViewById(R.id.profileFoot).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.profileInch).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        String[] weightSys = getResources().getStringArray(R.array.weightSys);
        ArrayAdapter<String> weightAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, weightSys);
        weightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner weightSysSpinner = root.findViewById(R.id.profileWeightSys);
        weightSysSpinner.setAdapter(weightAdapter);
        // Position 0 shows the kilogram field, any other the pound field; recalcProfile reads
        // "weightSys" the same way.
        weightSysSpinner.setSelection(Core.get().getPreferences().getInt("weightSys", 0));
        weightSysSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Core.get().getPreferences().edit().putInt("weightSys", position).apply();
                if (position == 0) {
                    root.findViewById(R.id.profileWeightLBS).setVisibility(View.GONE);
                    root.findViewById(R.id.profileWeightEdt).setVisibility(View.VISIBLE);
                } else {
                    root.findViewById(R.id.profileWeightLBS).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.profileWeightEdt).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The adapter holds male and female in that order, and loadDataFromProfile selects by
        // getPosition on this array.
        Profile.Sex[] sexArray = {Profile.Sex.male, Profile.Sex.female};
        sexAdapter = new ArrayAdapter<Profile.Sex>(this.getContext(), android.R.layout.simple_spinner_item, sexArray);
        sexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner sexSpinner = root.findViewById(R.id.profileSexSpinner);
        sexSpinner.setAdapter(sexAdapter);
        sexSpinner.setPrompt("Выберите пол");
        sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A sex change recalculates at once and shows the thigh row only for female.
                // recalcProfile checks thigh only for female profiles.
                profile.setSex(sexAdapter.getItem(position));
                recalcProfile(root);
                LinearLayout layout = root.findViewById(R.id.profileThighLayout);
                if (sexAdapter.getItem(position) == Profile.Sex.female)
                    layout.setVisibility(View.VISIBLE);
                else
                    layout.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Offers every ActivityType in declaration order; loadDataFromProfile selects by position
        // in this same array.
        Profile.ActivityType[] activityArray = Profile.ActivityType.values();
        activityTypeAdapter = new ArrayAdapter<>(this.getContext(), R.layout.spinner_item, activityArray);
        activityTypeAdapter.setDropDownViewResource(R.layout.spinner_item);
        Spinner activitySpinner = root.findViewById(R.id.profileActivitySpinner);
        activitySpinner.setAdapter(activityTypeAdapter);
        activitySpinner.setPrompt(getString(R.string.activity_promt));
        activitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                profile.setActivity(activityTypeAdapter.getItem(position));
                recalcProfile(root);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Copies the profile into every field while loadingInProgress is set, so the text watchers
     * ignore these writes. A zero value is shown as an empty field rather than 0. It does nothing
     * without a profile, and it needs the adapters from createSpinnerAdapters because the spinners
     * are selected by adapter position.
     */
    private void loadDataFromProfile(final View root) {
        if (profile == null)
            return;
        loadingInProgress = true;
        EditText profileNameEdt = root.findViewById(R.id.profileNameEdt);
        // The filter is applied before setText, so the loaded name passes through it as well.
        profileNameEdt.setFilters(UITools.getLetterDigitSpaceDotMinusInptuFilter());
        profileNameEdt.setText(profile.getName());
        Spinner sexSpinner = root.findViewById(R.id.profileSexSpinner);
        sexSpinner.setSelection(sexAdapter.getPosition(profile.getSex()));
        EditText profileAgeEdt = root.findViewById(R.id.profileAgeEdt);
        if (profile.getAge() != 0)
            profileAgeEdt.setText(Integer.valueOf(profile.getAge()).toString());
        else
            profileAgeEdt.setText(null);

        EditText footEdt = root.findViewById(R.id.profileFoot);
        EditText inchEdt = root.findViewById(R.id.profileInch);
        EditText weightLbsEdt = root.findViewById(R.id.profileWeightLBS);
        EditText heightEdt = root.findViewById(R.id.profileHeightEdt);
        EditText weightEdt = root.findViewById(R.id.profileWeightEdt);

        // Fills both the centimetre field and the foot/inch pair, whichever is visible. The
        // remainder is cut to whole centimetres before dividing: 177 cm gives 5 ft (177 / 30.48 =
        // 5.8), remainder 24.6 cut to 24, and 24 / 2.54 = 9.4 shown as 9 in.
        if (profile.getHeight() != 0) {
            double cm = profile.getHeight();
            double inch = (int) (cm % 30.48);
            int foot = (int) (cm / 30.48);
            inch /= 2.54;
            footEdt.setText(String.valueOf(foot));
            inchEdt.setText(String.valueOf((int) inch));
            heightEdt.setText(String.valueOf(profile.getHeight()));
        } else {
            footEdt.setText(null);
            inchEdt.setText(null);
            heightEdt.setText(null);
        }


        // Pounds use 0.453592 kg per pound and the shared one-decimal format, so 80 kg shows as
        // 176.4 lbs.
        if (profile.getWeight() != 0) {
            double lbs = profile.getWeight() / 0.453592;
            weightLbsEdt.setText(decimalFormat.format(lbs));
            weightEdt.setText(decimalFormat.format(profile.getWeight()));
        } else {
            weightLbsEdt.setText(null);
            weightEdt.setText(null);
        }
        Spinner activitySpinner = root.findViewById(R.id.profileActivitySpinner);
        activitySpinner.setSelection(activityTypeAdapter.getPosition(profile.getActivity()));
        EditText targetEdt = root.findViewById(R.id.profileTargetEdt);
        if (profile.getTarget() != 0)
            targetEdt.setText(Integer.valueOf(profile.getTarget()).toString());
        else
            targetEdt.setText(null);
        RadioGroup targetTypegroup = root.findViewById(R.id.profileTargetTypeRadioGroup);
        // A null target type leaves the radio group as it was.
        if (profile.getTargetType() != null) {
            switch (profile.getTargetType()) {
                case toLooseWeight:
                    targetTypegroup.check(R.id.profileReduceWeightRadioButton);
                    break;
                case satisfied:
                    targetTypegroup.check(R.id.profileAllrightRadioButton);
                    break;
                case toGainWeight:
                    targetTypegroup.check(R.id.profileGainWeightRadioButton);
                    break;
            }
        }
        EditText caloriesLimitEdt = root.findViewById(R.id.profileCaloriesLimitEdt);
        TextView pfcText = root.findViewById(R.id.profilePFCText);
        // When isCustomPFC is true, the calorie limit is locked and the caption changes. A zero
        // limit only clears the field and leaves its enabled state untouched.
        if (profile.getCaloriesLimit() != 0) {
            caloriesLimitEdt.setText(Integer.valueOf(profile.getCaloriesLimit()).toString());

            if (profile.isCustomPFC()) {
                caloriesLimitEdt.setEnabled(false);
                pfcText.setText(getString(R.string.limit_pfc_custom));
            } else {
                caloriesLimitEdt.setEnabled(true);
                pfcText.setText(getString(R.string.profile_limit_pfc));
            }


        }
        else
            caloriesLimitEdt.setText(null);
        EditText waterNormEdt = root.findViewById(R.id.profileWaterNormEdt);
        if (profile.getWaterNorm() != 0)
            waterNormEdt.setText(Integer.valueOf(profile.getWaterNorm()).toString());
        else
            waterNormEdt.setText(null);
        EditText waistEdt = root.findViewById(R.id.profileWaistEdt);
        if (profile.getWaist() != 0)
            waistEdt.setText(decimalFormat.format(profile.getWaist()));
        else
            waistEdt.setText(null);
        EditText thighEdt = root.findViewById(R.id.profileThighEdt);
        if (profile.getThigh() != 0)
            thighEdt.setText(decimalFormat.format(profile.getThigh()));
        else
            thighEdt.setText(null);
        EditText neckEdt = root.findViewById(R.id.profileNeckEdt);
        if (profile.getNeck() != 0)
            neckEdt.setText(decimalFormat.format(profile.getNeck()));
        else
            neckEdt.setText(null);
        // Cleared last, after every setText, so the watchers resume only once the form matches the
        // profile.
        loadingInProgress = false;
    }

    /**
     * Refreshes every derived figure from the current profile. While the recommended limit and
     * norm are still automatic, it also writes them into their fields. recalcInProgress is held
     * for the whole method because several setText calls below hit fields whose watchers would
     * call back into it.
     */
    private void recalcProfile(final View root) {
        recalcInProgress = true;
        TextView dailyCaloriesTV = root.findViewById(R.id.profileDailyCaloriesTextView);
        if (profile.getDailyCalories() != 0)
            dailyCaloriesTV.setText(Integer.valueOf(profile.getDailyCalories()).toString());
        else
            dailyCaloriesTV.setText("");
        TextView imtTV = root.findViewById(R.id.profileIMTTextView);
        // Index and label are shown together: 22.34 shows as 22.3 followed by the imt3 label in
        // brackets.
        if (profile.getIMT() != 0)
            imtTV.setText(decimalFormat.format(profile.getIMT()) + " (" + getIMTLabel() + ")");
        else
            imtTV.setText("");
        TextView recomendedCaloriesLimitTV = root.findViewById(R.id.profileRecomendedCaloriesLimitTextView);
        recomendedCaloriesLimitTV.setText(getString(R.string.profile_reclimit, profile.getRecomendedCaloriesLimit()));
        TextView recomendedWaterNormTV = root.findViewById(R.id.profileRecomendedWaterNormTextView);
        recomendedWaterNormTV.setText(getString(R.string.profile_recwater, profile.getRecomendedWaterNorm()));

        TextView fatsProcent1TV = root.findViewById(R.id.profileFatsProcent1TextView);
        TextView fatsProcent2TV = root.findViewById(R.id.profileFatsProcent2TextView);

        // A fat percentage is shown only when the measurements are in range. Female profiles need
        // thigh 45 to 200; everyone needs waist from 45 up to the height and neck 20 to 60. Waist
        // 80, neck 38 and height 177 pass; neck 15 blanks both lines.
        if (profile.getSex() == Profile.Sex.female &&
                (profile.getThigh() < 45 || profile.getThigh() > 200)
        ) {
            fatsProcent1TV.setText("");
            fatsProcent2TV.setText("");
        } else if (
                profile.getWaist() < 45 || profile.getWaist() > profile.getHeight()
        ||
                profile.getNeck() < 20 || profile.getNeck() > 60
        )
        {
            fatsProcent1TV.setText("");
            fatsProcent2TV.setText("");
        } else {
            // Rounded to one decimal: 18.37 × 10 = 183.7, which rounds to 184, giving 18.4.
            double procent = Math.round(profile.getFatProcent() * 10) / 10.0;
            fatsProcent1TV.setText(getString(R.string.fats_around, decimalFormat.format(procent)));
            fatsProcent2TV.setText(getFatProcentCaption());
        }
        EditText caloriesLimitEdt = root.findViewById(R.id.profileCaloriesLimitEdt);
        // On a new profile the recommended limit fills both the field and the profile until the
        // user types one. setNewProfile sets caloriesLimitChanged to false only for new profiles.
        if (isNewProfile() && !caloriesLimitChanged) {
            caloriesLimitEdt.setText(Integer.valueOf(profile.getRecomendedCaloriesLimit()).toString());
            profile.setCaloriesLimit(profile.getRecomendedCaloriesLimit());
        }

        EditText waterNormEdt = root.findViewById(R.id.profileWaterNormEdt);
        // Same auto-fill for the water norm, stopped by waterNormChanged.
        if (isNewProfile() && !waterNormChanged) {
            waterNormEdt.setText(Integer.valueOf(profile.getRecomendedWaterNorm()).toString());
            profile.setWaterNorm(profile.getRecomendedWaterNorm());
        }

        //calc PFC
        profile.calcPFC();

        // Read after calcPFC has run on the updated profile; at every screen density the three
        // totals are written as whole numbers with %d.
        TextView profileProteinsTextView = root.findViewById(R.id.profileProteinsTextView);
        TextView profileFatsTextView = root.findViewById(R.id.profileFatsTextView);
        TextView profileCarbohydratesTextView = root.findViewById(R.id.profileCarbohydratesTextView);

        float density = getResources().getDisplayMetrics().densityDpi;
        if (density == DisplayMetrics.DENSITY_HIGH) {
            profileProteinsTextView.setText(String.format("%d", profile.getProteins()));
            profileFatsTextView.setText(String.format("%d", profile.getFats()));
            profileCarbohydratesTextView.setText(String.format("%d", profile.getCarbohydrates()));
        } else {
            profileProteinsTextView.setText(String.format("%d", profile.getProteins()));
            profileFatsTextView.setText(String.format("%d", profile.getFats()));
            profileCarbohydratesTextView.setText(String.format("%d", profile.getCarbohydrates()));
        }

        EditText footEdt = root.findViewById(R.id.profileFoot);
        EditText inchEdt = root.findViewById(R.id.profileInch);
        EditText weightLbsEdt = root.findViewById(R.id.profileWeightLBS);
        EditText heightEdt = root.findViewById(R.id.profileHeightEdt);
        EditText weightEdt = root.findViewById(R.id.profileWeightEdt);

        // Keeps the hidden unit fields in step. With centimetres selected (0), the foot/inch pair
        // is rewritten from the stored height; otherwise the centimetre field is. The visible
        // field the user types in is left alone, and these writes do not re-enter this method only
        // because recalcInProgress is still set.
        if (Core.get().getPreferences().getInt("heightSys", 0) == 0) {
            if (profile.getHeight() != 0) {
                double cm = profile.getHeight();
                double inch = (int) (cm % 30.48);
                int foot = (int) (cm / 30.48);
                inch /= 2.54;
                footEdt.setText(String.valueOf(foot));
                inchEdt.setText(String.valueOf((int) inch));
            } else {
                footEdt.setText(null);
                inchEdt.setText(null);
            }
        } else {
            if (profile.getHeight() != 0) {
                heightEdt.setText(String.valueOf(profile.getHeight()));
            } else {
                heightEdt.setText(null);
            }
        }

        // Same for weight: with kilograms selected (0), the pound field is rewritten through
        // Core.kgToLbsS; otherwise the kilogram field is.
        if (Core.get().getPreferences().getInt("weightSys", 0) == 0) {
            if (profile.getWeight() != 0) {
                weightLbsEdt.setText(Core.get().kgToLbsS(profile.getWeight()));
            } else {
                weightLbsEdt.setText(null);
            }
        } else {
            if (profile.getWeight() != 0) {
                weightEdt.setText(decimalFormat.format(profile.getWeight()));
            } else {
                weightEdt.setText(null);
            }
        }

        // Released only after every write above, so the watchers ignore all of them.
        recalcInProgress = false;
    }

    /**
     * Maps the index to one of seven labels by the rising thresholds 16, 18.5, 24.99, 30, 35 and
     * 40; the first threshold the value falls below wins. 22 gives imt3, 32 gives imt5, and 24.995
     * already gives imt4. Without a profile it returns an empty string.
     */
    public String getIMTLabel() {
        if (profile != null) {
            double imt = profile.getIMT();
            if (imt < 16)
                return getString(R.string.imt1);
            if (imt < 18.5)
                return getString(R.string.imt2);
            if (imt < 24.99)
                return getString(R.string.imt3);
            if (imt < 30)
                return getString(R.string.imt4);
            if (imt < 35)
                return getString(R.string.imt5);
            if (imt < 40)
                return getString(R.string.imt6);
            return getString(R.string.imt7);
        }
        return "";
    }

    /**
     * Picks a caption with separate scales. Male profiles use the bands above 25, 19, 16 and 10;
     * any other sex uses the bands above 31, 25, 23, 15 and 10. Checks run from the top, so a male
     * at 18 gets fat3 and a female at 24 gets fat8. A value exactly on a boundary falls into the
     * lower band.
     */
    public String getFatProcentCaption() {
        if (profile != null) {
            double p = profile.getFatProcent();
            if (profile.getSex() == Profile.Sex.male) {
                if (p > 25)
                    return getString(R.string.fat1);
                if (p > 19)
                    return getString(R.string.fat2);
                if (p > 16)
                    return getString(R.string.fat3);
                if (p > 10)
                    return getString(R.string.fat4);
                return getString(R.string.fat5);
            } else {
                if (p > 31)
                    return getString(R.string.fat6);
                if (p > 25)
                    return getString(R.string.fat7);
                if (p > 23)
                    return getString(R.string.fat8);
                if (p > 15)
                    return getString(R.string.fat9);
                if (p > 10)
                    return getString(R.string.fat10);
                return getString(R.string.fat11);
            }
        }
        return "";
    }

    /**
     * Shows the privacy question first. Only from the listener given to that dialog does it check
     * Play services and open the account picker, limited to the "com.google" type; the result
     * comes back to onActivityResult with ACCOUNT_REQUEST_CODE. Without Play services, only a
     * short toast is shown.
     */
    private void startChooseAccountIntent() {
        UITools.showQuestionDialog(getContext(), getString(R.string.privacy_dialog_title),
                getString(R.string.privacy_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
                    Intent intent = AccountPicker.newChooseAccountIntent(
                            null,
                            null,
                            new String[]{"com.google"},
                            false,
                            null,
                            null,
                            null,
                            null
                    );
                    startActivityForResult(intent, ACCOUNT_REQUEST_CODE);
                } else
                    Toast.makeText(getContext(), getString(R.string.gplay_error), Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Handles three results: a picked account, a chosen or new profile, and a finished PFC setup.
     * Other codes, and the account and PFC codes without RESULT_OK, fall through to the superclass
     * only.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACCOUNT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The account name is stored under "sync_selected_acc", which onCreateView reads to
            // label the button. checkPromo runs only when Core.isProVersion(31) returns 0.
            String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            Core.get().getPreferences().edit().putString("sync_selected_acc", account).apply();
            selectAccBtn.setText(account);
            if (Core.get().isProVersion(31) == 0)
                checkPromo(account);
        } else if (requestCode == REQUEST_SELECT_PROFILE && data != null) {
            // -1 means no id came back. A profile not found in the database, or the NewProfile
            // flag, both end with a fresh blank profile marked new, whose limit and norm will then
            // be auto-filled.
            int id = data.getIntExtra("ProfileId", -1);
            boolean newProfile = data.getBooleanExtra("NewProfile", false);
            if (id != -1 || newProfile) {
                try {
                    if (!newProfile) {
                        Profile profile = Profile.getDAO().getById(id);
                        if (profile != null) {
                            setProfile(profile);
                            setNewProfile(false);
                            SharedPreferences.Editor editor = Core.get().getPreferences().edit();
                            // Only a profile found in the database is recorded here as
                            // current_profile_id; saveProfile records the id again on each pause.
                            editor.putInt("current_profile_id", getProfile().getId());
                            editor.apply();
                        } else {
                            setProfile(Profile.newInstance());
                            setNewProfile(true);
                        }
                    } else {
                        setProfile(Profile.newInstance());
                        setNewProfile(true);
                    }
                    // Reloads the form and recalculates for the profile just set.
                    refresh();
                } catch (SQLException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), getString(R.string.load_profile_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == REQUEST_SETUP_PFC && resultCode == Activity.RESULT_OK) {
            // After PFC setup succeeds, the profile is reloaded from Core.getCurrentProfile and
            // marked not new, which stops the calorie and water auto-fill.
            profile = Core.get().getCurrentProfile();
            setNewProfile(false);
            refresh();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.profile_menu, menu);
    }

    /**
     * Chooses the profile: the one already set, else Core's current profile, else a new blank one
     * marked new. It then wires the account, PFC, drawer and video buttons and may show a one-time
     * notice. Field values and watchers are set later, in onViewStateRestored and onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_profile, container, false);
        rootView = root;
        if (profile == null)
            profile = Core.get().getCurrentProfile();
        if (profile == null) {
            profile = Profile.newInstance();
            setNewProfile(true);

        }

        selectAccBtn = root.findViewById(R.id.profileSelectAcc);
        // An empty or missing stored account keeps the button's layout text.
        String res = Core.get().getPreferences().getString("sync_selected_acc", "");
        if (res != null && !res.isEmpty()) {
            selectAccBtn.setText(res);
        }
        selectAccBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChooseAccountIntent();
            }
        });

        createSpinnerAdapters(root);

        Button getPFCBtn = root.findViewById(R.id.profileSetBGUBtn);
        getPFCBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PFC setup is refused until the profile has a name, the same condition
                // saveProfile needs before it writes to the database.
                if (profile == null || profile.getName() == null || profile.getName().isEmpty()) {
                    UITools.showInfoDialog(getContext(), getString(R.string.setup_pfc), getString(R.string.need_profile_name));
                } else {
                    Intent intent = new Intent(getContext(), PFCActivity.class);
                    startActivityForResult(intent, REQUEST_SETUP_PFC);
                }
            }
        });

        Button goToEatBtn = root.findViewById(R.id.profileGoToEatBtn);
        goToEatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casts the host to MainActivity and opens its navigation drawer from the start
                // edge.
                DrawerLayout mDrawerLayout = (DrawerLayout) ((MainActivity) getActivity()).findViewById(R.id.drawer_layout);
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });

        Button goYoutubeBtn = root.findViewById(R.id.profileGoYoutubeBtn);
        goYoutubeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app-scheme link is tried first. If no activity handles it, the https address
                // of the same YouTube playlist opens instead.
                Intent search = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("ytpl://:" + "PLExamplePlaylist000000000000000000"));
                Intent browse = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/playlist?list=" + "PLExamplePlaylist000000000000000000"));

                try {
                    startActivity(search);
                } catch (ActivityNotFoundException ex) {
                    startActivity(browse);
                }

            }
        });

        // Shown until its positive button is pressed. Cancelling leaves "alert2" false, so the
        // notice appears again the next time the view is created.
        if (!Core.get().getPreferences().getBoolean("alert2", false)) {
            AlertDialog.Builder alb = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
            alb.setTitle(getString(R.string.attention));
            alb.setMessage(R.string.alert2);
            alb.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Core.get().getPreferences().edit().putBoolean("alert2", true).apply();
                }
            });
            alb.setCancelable(true);
            alb.create().show();
        }

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Handles only the change-profile item. SelectProfileActivity opens when Core.isProVersion(51)
     * is positive; otherwise the pro-version offer is shown. Every item is reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_change_profile) {
            if (Core.get().isProVersion(51) > 0) {
                Intent intent = new Intent(getContext(), SelectProfileActivity.class);
                startActivityForResult(intent, REQUEST_SELECT_PROFILE);
            } else {
                Core.get().showGetProVersion(getActivity(), getString(R.string.pro_more_profile));
            }
        }
        return true;
    }

    /**
     * Saves on each pause, so edits persist whenever the fragment leaves the foreground.
     * saveProfile skips profiles that are unmodified or unnamed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveProfile();
    }

    /**
     * The load must come before recalcProfile, so the automatic limit and norm are written after
     * the stored values rather than being overwritten by them.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadDataFromProfile(rootView);
        recalcProfile(rootView);
    }

    /**
     * Keeps the auto-fill flags and the new-profile state across recreation; onViewStateRestored
     * reads them back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("caloriesLimitChanged", caloriesLimitChanged);
        outState.putBoolean("waterNormChanged", waterNormChanged);
        outState.putBoolean("newProfile", isNewProfile());
    }

    /**
     * Returns the view from onCreateView, or null before it has run.
     */
    @Override
    public View getRootView() {
        return rootView;
    }


    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A new profile that onCreateView had to make blank (one without a name is not saved at
        // pause) keeps its own flags, because the values the restored ones were for are gone.
        if (savedInstanceState != null && !isNewProfile()) {
            // Assigned directly rather than through setNewProfile, because that would reset both
            // flags from the new-profile state.
            caloriesLimitChanged = savedInstanceState.getBoolean("caloriesLimitChanged");
            waterNormChanged = savedInstanceState.getBoolean("waterNormChanged");
            newProfile = savedInstanceState.getBoolean("newProfile");
        }
        // Once per view, after its restored texts, so the watchers are not added again each resume.
        createChangeListeners(rootView);
    }

    /**
     * Public entry used after the profile is swapped; it runs the same load-then-recalculate
     * sequence as onResume.
     */
    public void refresh() {
        loadDataFromProfile(rootView);
        recalcProfile(rootView);
    }

    public boolean isNewProfile() {
        return newProfile;
    }

    /**
     * Both auto-fill flags follow the new-profile state. A new profile starts with the
     * recommendations filling its limit and norm; an existing one keeps its stored values.
     */
    public void setNewProfile(boolean newProfile) {
        this.newProfile = newProfile;
        caloriesLimitChanged = !newProfile;
        waterNormChanged = !newProfile;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * Only replaces the reference, so the form is not updated here. onActivityResult follows it
     * with setNewProfile and refresh.
     */
    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    /**
     * Writes a modified profile that has a name and clears its modified mark. It then puts the
     * profile's weight on today's EatingDay, saving that entry only when the weight is positive.
     * current_profile_id is written whenever a profile is present, even when nothing was saved.
     */
    public void saveProfile() {
        if (getProfile().isModified() && getProfile().getName() != null && !getProfile().getName().isEmpty()) {
            try {
                Profile.getDAO().createOrUpdate(getProfile());
                getProfile().setModified(false);
                // Looked up by today's date and this profile; if none exists, a new entry for
                // today is built and tied to the profile.
                EatingDay eatingDay = EatingDay.getDAO().getByDay(new Date(), profile);
                if (eatingDay == null) {
                    eatingDay = new EatingDay();
                    eatingDay.setDay(new Date());
                    eatingDay.setProfile(profile);
                }
                eatingDay.setWeight(getProfile().getWeight());
                if (getProfile().getWeight() > 0)
                    EatingDay.getDAO().createOrUpdate(eatingDay);
                // Shown after every successful profile write, including the one made in onPause.
                Toast.makeText(getContext(), R.string.profile_saved, Toast.LENGTH_LONG).show();
            } catch (SQLException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), getString(R.string.save_error) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        if (getProfile() != null) {
            SharedPreferences.Editor editor = Core.get().getPreferences().edit();
            editor.putInt("current_profile_id", getProfile().getId());
            editor.apply();
        }
    }
}
