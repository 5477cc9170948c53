package ru.mirelor.calories.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import ru.mirelor.calories.R;

/**
 * Opens newsURL with ACTION_VIEW in whatever app handles it, then closes the dialog.
 * If no app handles the URL, an error toast is shown in its place.
 */
class NewsLinkClickListener implements DialogInterface.OnClickListener {

    final String newsURL;
    final Activity activity;

    NewsLinkClickListener(String newsURL, Activity activity) {
        this.newsURL = newsURL;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newsURL));
        try {
            activity.startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
        dialog.dismiss();
    }
}
