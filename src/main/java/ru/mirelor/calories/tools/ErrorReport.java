/*
 * Sends a text report with its type and the app's version code to a remote host as an asynchronous
 * HTTP POST, and does nothing with the response. When the package info can be read, the version
 * name is put in front of the text.
 */
package ru.mirelor.calories.tools;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.stringcare.library.SC;

import cz.msebera.android.httpclient.Header;

import ru.mirelor.calories.App;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.R;

public class ErrorReport {
    /**
     * Type codes for the type argument; they are sent as their numeric values.
     */
    public static int CRITICAL = 0;
    public static int INFO = 1;

    public static void Report(int type, String text) {
        // Stays 0, and the version line stays empty, if the package lookup fails, so the report is
        // still sent.
        int ver = 0;
        App app = App.get();
        PackageInfo pinfo;
        String append = "";
        try {
            pinfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            ver = pinfo.versionCode;
            append = "version: "+pinfo.versionName+"\n";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        text = append + text + "\n\n\n";

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("ver",String.valueOf(ver));
        params.add("text",text);
        params.add("type",String.valueOf(type));
        // The target URL is a string resource passed through SC.reveal and then through Core's
        // AlterDNS.
        String host = Core.get().AlterDNS(SC.reveal(R.string.llliilli));
        // The handler is bound to the main looper, so its callbacks run on the UI thread; both are
        // empty, so success and failure are treated alike.
        client.post(App.get().getApplicationContext(), host, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
            }
        });
    }
}
