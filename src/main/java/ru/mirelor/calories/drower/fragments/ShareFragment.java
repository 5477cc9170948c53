/*
 * Shows a store link that carries this device's Android ID as the referrer, with buttons to copy
 * it or send it through a share chooser. A progress bar shows the count toward 20 installs,
 * starting from the value cached under "friends_count". Each time the view is created, a request
 * is sent with the same ID. A numeric reply becomes the new count, which is saved and shown on the
 * bar.
 */
package ru.mirelor.calories.drower.fragments;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.stringcare.library.SC;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;
import java.util.Random;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.R;
import ru.mirelor.calories.widgets.ValueProgressView;

public class ShareFragment extends BaseDrawerFragment {
    public static final int FRAGMENT_ID = 9;
    private View rootView;
    /**
     * The last count from preferences or the server, kept in step with the "friends_count"
     * preference.
     */
    private int friendsCount = 0;
    private ValueProgressView friendsProgressBar;

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_share, container, false);

        friendsProgressBar = rootView.findViewById(R.id.friendsProgress);
        friendsProgressBar.setCaption(getString(R.string.install_app));
        // Progress runs from 0 to 20.
        friendsProgressBar.setMaxValue(20);
        friendsProgressBar.setMinValue(0);

        // The cached count, 0 before any reply has been saved, stays on the bar until the server
        // answers.
        friendsCount = Core.get().getPreferences().getInt("friends_count", 0);
        friendsProgressBar.setValue(friendsCount);

        final String androidID = Core.get().getAndroidID(getContext());
        TextView shareTextLink = rootView.findViewById(R.id.shareTextLink);
        String locale = Core.get().getPreferences().getString("AppLanguage", "");
        if (locale.equals("")) {
            locale = Locale.getDefault().getLanguage();
        }
        // The referrer is the device's Android ID, the same value sent as "acc" in the request
        // below.
        final String URL = String.format("https://play.google.com/store/apps/details?id=ru.mirelor.calories&referrer=%s", androidID);

        shareTextLink.setText(URL);

        Button btnCopy = rootView.findViewById(R.id.shareBtnCopy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(null, URL);
                // Without a clipboard service the copy is skipped, yet the confirmation toast
                // still appears.
                if (clipboard != null)
                    clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), R.string.share_copyed_to_clipboard, Toast.LENGTH_SHORT).show();
            }
        });

        Button btnSoc = rootView.findViewById(R.id.shareBtnSoc);
        btnSoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, String.format("%s %s", getString(R.string.soc_text), URL));
                try {
                    // The chooser lets the user pick the receiving app. If no activity can take
                    // the intent, an error toast is shown.
                    startActivity(Intent.createChooser(intent, getString(R.string.share)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        RequestParams params = new RequestParams();
        params.put("acc", androidID);
        // "anti" gets a fresh random number from 0 to 9,999,999 on each request.
        params.put("anti", new Random().nextInt(10000000));
        AsyncHttpClient client = new AsyncHttpClient();
        // The address comes from a string resource revealed by SC and passed through Core's
        // AlterDNS. The reply is read as UTF-8 text.
        client.get(Core.get().AlterDNS(SC.reveal(R.string.iliiilll)), params,
                new TextHttpResponseHandler("UTF-8") {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // The callback can arrive after the fragment has detached, so a toast is
                        // made only while a context exists.
                        if (getContext() != null)
                            Toast.makeText(getContext(), String.format("%s: %s", getString(R.string.error), throwable.getMessage()),
                                    Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        // An empty body changes nothing. Otherwise the trimmed text must parse as
                        // an integer, so " 7\n" becomes 7, which is stored and shown.
                        if (!response.isEmpty()) {
                            try {
                                friendsCount = Integer.parseInt(response.trim());
                                Core.get().getPreferences().edit().putInt("friends_count", friendsCount).apply();
                                // The bar is updated only when it has been set.
                                if (friendsProgressBar != null)
                                    friendsProgressBar.setValue(friendsCount);
                            } catch (NumberFormatException e) {
                                // A non-numeric body leaves the saved count unchanged; no toast
                                // is shown once the fragment has detached.
                                if (getContext() != null)
                                    Toast.makeText(getContext(), String.format("%s: %s", getString(R.string.error), e.getMessage()),
                                            Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
