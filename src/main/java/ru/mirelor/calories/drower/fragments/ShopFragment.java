/*
 * Shows a shop screen of cards, each opening a confirmation dialog that can send the user to a web
 * page in the browser. When the view is built, the current profile's sex, activity, goal, calorie
 * limit, age, height and weight are packed into one shared RequestParams. Three ration cards add
 * their order name under zakaz and append those params to the order page as its query string. The
 * other four cards open fixed pages with no profile data. goToURL holds the dialog and the
 * hand-off to the browser.
 */
package ru.mirelor.calories.drower.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.loopj.android.http.RequestParams;

import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.widgets.ValueProgressView;

public class ShopFragment extends BaseDrawerFragment {
    public static final int FRAGMENT_ID = 10;

    private View rootView;
    private ValueProgressView friendsProgressBar;

    @Override
    public View getRootView() {
        return rootView;
    }

    /**
     * Shows a cancelable dialog with the shop title and the zakaz text as its message. Only the
     * positive button leaves the app; the negative button, a back press or a tap outside just
     * close it. The url must be absolute, because it is parsed straight into an ACTION_VIEW
     * intent.
     */
    private void goToURL(String zakaz, final String url) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
        dlgAlert.setTitle(getString(R.string.title_shop));
        dlgAlert.setMessage(zakaz);
        dlgAlert.setCancelable(true);
        dlgAlert.setPositiveButton("Перейти на сайт", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The dialog is closed before the browser starts, so it is no longer
                        // showing when the user comes back to the app.
                        dialog.cancel();
                        // Only spaces are escaped to %20, because the query built from the profile
                        // carries labels with spaces. Other characters reach Uri.parse as they
                        // are; for example a value "a b" is sent as a%20b.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace(" ","%20"))));
                    }});

        dlgAlert.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dlgAlert.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_shop, container, false);

        // Built once per view creation from the current profile, so later profile edits appear
        // only after the view is recreated. Without a profile the user is asked to fill one in
        // first. Shared by the three ration cards below.
        final RequestParams requestParams = new RequestParams();
        Profile profile = initCurrentProfile();
        // Returning here leaves all seven cards without click listeners, the fixed-link cards
        // included. None of them responds until a profile exists and the view is built again.
        if (profile == null) return rootView;
        // Any sex other than male is sent with the second label.
        requestParams.add("sex",profile.getSex()== Profile.Sex.male?"Мужчина":"Женщина");
        // Each activity level gets a fixed label under active, and ignoring is sent with the same
        // label as no. A level with no case here adds no active entry.
        switch (profile.getActivity()){
            case no: requestParams.add("active", "Сидячий образ жизни"); break;
            case low: requestParams.add("active", "Небольшая активность"); break;
            case ignoring: requestParams.add("active", "Сидячий образ жизни"); break;
            case normal: requestParams.add("active", "Умеренная активность"); break;
            case high: requestParams.add("active", "Высокая активность"); break;
            case extra: requestParams.add("active", "Очень высокая активность"); break;

        }
        // The goal goes under the key targt as spelled; a goal with no case adds nothing.
        switch (profile.getTargetType()){
            case toGainWeight: requestParams.add("targt", "Набор веса"); break;
            case toLooseWeight: requestParams.add("targt", "Снижение веса"); break;
            case satisfied: requestParams.add("targt", "Поддержание веса"); break;
        }
        // String.valueOf sends each number in the form its getter's type gives, for example an int
        // age of 30 as "30".
        requestParams.add("limit", String.valueOf(profile.getCaloriesLimit()));
        requestParams.add("age", String.valueOf(profile.getAge()));
        requestParams.add("height", String.valueOf(profile.getHeight()));
        requestParams.add("weight", String.valueOf(profile.getWeight()));

        CardView cardView = rootView.findViewById(R.id.shop_strog);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // put replaces any zakaz left by an earlier click on another ration card, since
                // requestParams is shared, so the query carries only the order chosen last.
                requestParams.put("zakaz", "Строгая неделя (250 рублей)");
                // toString joins the collected entries as key=value pairs separated by &, and the
                // result is placed after the ? of the order page.
                goToURL("Рацион: Строгая неделя","https://store.example/zayavka-na-ratsion?"+requestParams.toString());
            }
        });

        cardView = rootView.findViewById(R.id.shop_racion);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestParams.put("zakaz", "Рацион без мяса (250 рублей)");
                goToURL("Рацион: Без мяса","https://store.example/zayavka-na-ratsion?"+requestParams.toString());
            }
        });

        cardView = rootView.findViewById(R.id.shop_week);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestParams.put("zakaz", "На 7 дней (250 рублей)");
                goToURL("Рацион: На 1 или 2 недели","https://store.example/zayavka-na-ratsion?"+requestParams.toString());
            }
        });

        // This card and the ones below open fixed pages and send no profile data.
        cardView = rootView.findViewById(R.id.shop_intensiv);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToURL("Интенсив","https://store.example/sushka");
            }
        });

        cardView = rootView.findViewById(R.id.shop_marafon);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToURL("Марафон похудения","https://store.example/marafon");
            }
        });

        cardView = rootView.findViewById(R.id.shop_21day);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToURL("Программа 21 день","https://store.example/21day");
            }
        });

        cardView = rootView.findViewById(R.id.shop_pcver);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToURL("ПК версия программы","https://store.example");
            }
        });

        return rootView;
    }

}
