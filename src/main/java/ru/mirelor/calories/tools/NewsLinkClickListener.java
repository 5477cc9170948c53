package ru.mirelor.calories.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens newsURL with ACTION_VIEW in whatever app handles it, then closes the dialog.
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
        // If no app handles the URL, startActivity throws before the dismiss.
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newsURL));
        activity.startActivity(myIntent);
        dialog.dismiss();
    }
}
