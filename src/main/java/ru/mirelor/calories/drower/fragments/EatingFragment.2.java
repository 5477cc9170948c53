package ru.mirelor.calories.drower.fragments;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.stringcare.library.SC;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import ru.mirelor.calories.App;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.EatingDay;
import ru.mirelor.calories.ORM.model.EatingItem;
import ru.mirelor.calories.ORM.model.Product;
import ru.mirelor.calories.ORM.model.Profile;
import ru.mirelor.calories.R;
import ru.mirelor.calories.model.EatingGroup;
import ru.mirelor.calories.tools.UITools;

public class EatingFragment extends BaseDrawerFragment
        implements View.OnClickListener {

    private EatingDay eatingDay;
    private Date selectedDate;
    private List<Pair<EatingGroup, List<EatingItem>>> groupedEatingItems;
    private SimpleDateFormat dateFormat;
    private Profile profile;
    private TextView balance;
    private TextView balance2;
    private TextView balance3;
    private boolean off_gi;
    private boolean off_gn;
    private boolean off_bread_units;

    /**
     * Builds an HTML report and a CSV report of the selected day and uploads both, one after the
     * other. The first response text is treated as a link. With how2send 0 the link is shown in a
     * dialog with copy, close and open buttons. With 1 it is handed to the system share chooser.
     * Any other value still uploads both files but shows nothing except the progress dialog.
     */
    private void doUploadEatingDay(final int how2send) {
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setTitle(getString(R.string.share));
        dialog.setMessage(getString(R.string.share4));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);

        // The worker thread reads eatingDay, groupedEatingItems, dateFormat, selectedDate and the
        // off_ flags. They are expected to stay unchanged until the task finishes.
        final AsyncTask<Object, Void, InputStream[]> asyncTask = new AsyncTask<Object, Void, InputStream[]>() {

            @Override
            protected InputStream[] doInBackground(Object... args) {
                Profile profil = (Profile) args[0];
                ArrayList<String> all = new ArrayList<String>();

                all.add("<div class=\"contentall\">");
                all.add("<div class=\"date-div\">" +
                        dateFormat.format(selectedDate) +
                        "</div>");

                // A day-specific target of 0 means "not set", and the profile value is used
                // instead.
                int fats = eatingDay.getFats() != 0 ? eatingDay.getFats() : profil.getFats();
                int proteins = eatingDay.getProteins() != 0 ? eatingDay.getProteins() : profil.getProteins();
                int carbohydrates = eatingDay.getCarbohydrates() != 0 ? eatingDay.getCarbohydrates() : profil.getCarbohydrates();
                int caloriesLimit = eatingDay.getCaloriesLimit() != 0 ? eatingDay.getCaloriesLimit() : profil.getCaloriesLimit();

                // The bar width is capped at 100%, while the label still shows the real amount.
                // For example, a computed 150.4% rounds to 150, the bar is drawn at 100%, and the
                // text reads like "150/100".
                int proteinsProc = (int) Math.round(eatingDay.getProteinsProc(proteins)) > 100 ? 100 : (int) Math.round(eatingDay.getProteinsProc(proteins));
                all.add("<div class=\"progress\" style=\"margin-left:0px\">" +
                        "<div class=\"progress-bar progress-bar-prot\" " +
                        "role=\"progressbar\" aria-valuenow=\"" + Math.round(eatingDay.getProteinsSummary()) +
                        "\" aria-valuemin=\"0\" aria-valuemax=\"" + proteins + "\" " +
                        "style=\"width: " + proteinsProc + "%;\">" +
                        getString(R.string.prots) + "&nbsp;" + Math.round(eatingDay.getProteinsSummary()) + "/" + proteins +
                        "</div>" +
                        "</div>");

                int fatsProc = (int) Math.round(eatingDay.getFatsProc(fats)) > 100 ? 100 : (int) Math.round(eatingDay.getFatsProc(fats));
                all.add("<div class=\"progress\">" +
                        "<div class=\"progress-bar progress-bar-fat\" " +
                        "role=\"progressbar\" aria-valuenow=\"" + Math.round(eatingDay.getFatsSummary()) + "\" " +
                        "aria-valuemin=\"0\" aria-valuemax=\"" + fats + "\" " +
                        "style=\"width: " + fatsProc + "%;\">" +
                        getString(R.string.fats) + "&nbsp;" + Math.round(eatingDay.getFatsSummary()) + "/" + fats +
                        "</div>" +
                        "</div>");

                int carbohydratesProc = (int) Math.round(eatingDay.getCarbohydratesProc(carbohydrates)) > 100 ? 100 : (int) Math.round(eatingDay.getCarbohydratesProc(carbohydrates));

                all.add("<div class=\"progress\">" +
                        "<div class=\"progress-bar progress-bar-carb\" " +
                        "role=\"progressbar\" aria-valuenow=\"" + Math.round(eatingDay.getCarbohydratesSummary()) + "\" " +
                        "aria-valuemin=\"0\" aria-valuemax=\"" + carbohydrates + "\" " +
                        "style=\"width: " + carbohydratesProc + "%;\">" +
                        getString(R.string.carbs) + "&nbsp;" + Math.round(eatingDay.getCarbohydratesSummary()) + "/" + carbohydrates +
                        "</div>" +
                        "</div>");

                int caloriesProcess = (int) Math.round(eatingDay.getCaloriesProc(caloriesLimit)) > 100 ? 100 : (int) Math.round(eatingDay.getCaloriesProc(caloriesLimit));

                all.add("<div class=\"progress\">" +
                        "<div class=\"progress-bar progress-bar-kkal\" " +
                        "role=\"progressbar\" aria-valuenow=\"" + Math.round(eatingDay.getCaloriesSummary()) + "\" " +
                        "aria-valuemin=\"0\" aria-valuemax=\"" + caloriesLimit + "\" " +
                        "style=\"width: " + caloriesProcess + "%;\">" +
                        getString(R.string.kaolorii) + "&nbsp;" + Math.round(eatingDay.getCaloriesSummary()) + "/" + caloriesLimit +
                        "</div>" +
                        "</div>");

                // The comment column is shown for the whole table if at least one item has a
                // non-empty comment. Items without one then get an empty cell.
                boolean showComments = false;

                for (Pair<EatingGroup, List<EatingItem>> groupListPair : groupedEatingItems) {
                    for (EatingItem eatingItem : groupListPair.second) {
                        if (eatingItem.getComment() != null && !eatingItem.getComment().isEmpty())
                            showComments = true;
                    }
                }

                all.add("<table class=\"simple-little-table\" cellspacing=\"0\">");
                all.add("<tr class=\"onerow\">");
                all.add("<td><b>" + getString(R.string.time) + "</b></td>");
                all.add("<td><b>" + getString(R.string.nazvanie) + "</b></td>");
                all.add("<td><b>" + getString(R.string.gramm) + "</b></td>");
                all.add("<td><b>" + getString(R.string.prots) + "</b></td>");
                all.add("<td><b>" + getString(R.string.fats) + "</b></td>");
                all.add("<td><b>" + getString(R.string.carbs) + "</b></td>");
                all.add("<td><b>" + getString(R.string.ccal) + "</b></td>");
                // Every row must add one cell per enabled optional column, in the same order: GI,
                // bread units, GN, comment. The header, item, subtotal and total rows all follow
                // this rule. Skipping a cell in any one of them shifts the later columns.
                if (!off_gi)
                    all.add("<td><b>" + getString(R.string.gi) + "</b></td>");
                if (!off_bread_units)
                    all.add("<td><b>" + getString(R.string.xe) + "</b></td>");
                if (!off_gn)
                    all.add("<td><b>" + getString(R.string.gn) + "</b></td>");
                if (showComments)
                    all.add("<td><b>" + getString(R.string.comment) + "</b></td>");
                all.add("</tr>");

                // At most two fractional digits, with a comma as decimal separator and no
                // separator for whole numbers. For example, 2.5 prints as "2,5" and 3.0 as "3".
                // The comma does not clash with the CSV, whose fields are split by ';'.
                DecimalFormat format = new DecimalFormat();
                format.setDecimalSeparatorAlwaysShown(false);
                format.setMaximumFractionDigits(2);
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator(',');
                format.setDecimalFormatSymbols(symbols);


                for (Pair<EatingGroup, List<EatingItem>> groupListPair : groupedEatingItems) {
                    for (EatingItem eatingItem : groupListPair.second) {
                        // Row shading follows the meal group number. All rows of one meal,
                        // including its subtotal, share a style that alternates between
                        // consecutive meals.
                        if (groupListPair.first.getNumber() % 2 == 0)
                            all.add("<tr>");
                        else all.add("<tr class=\"even\">");
                        all.add("<td>" + eatingItem.getTime() + "</td>");
                        // The product name and the comment are user text and are HTML-encoded. The
                        // other cells hold numbers.
                        all.add("<td>" + TextUtils.htmlEncode(String.valueOf(eatingItem.getProductName())) + "</td>");
                        all.add("<td>" + eatingItem.getWeight() + "</td>");
                        all.add("<td>" + format.format(eatingItem.getProteins()) + "</td>");
                        all.add("<td>" + format.format(eatingItem.getFats()) + "</td>");
                        all.add("<td>" + format.format(eatingItem.getCarbohydrates()) + "</td>");
                        all.add("<td>" + eatingItem.getCalories() + "</td>");
                        if (!off_gi) {
                            // A GI of -1 means no value and yields an empty cell. Otherwise the
                            // bands are: below 30 lime, 30 to 59 yellow, 60 and up red.
                            if (eatingItem.getProduct().getGi() != -1) {
                                if (eatingItem.getProduct().getGi() < 30)
                                    all.add("<td bgcolor=\"lime\">"
                                            + eatingItem.getProduct().getGi() + "</td>");
                                else if (eatingItem.getProduct().getGi() < 60)
                                    all.add("<td bgcolor=\"yellow\">"
                                            + eatingItem.getProduct().getGi() + "</td>");
                                else all.add("<td bgcolor=\"#ff6666\">"
                                        + eatingItem.getProduct().getGi() + "</td>");
                            } else all.add("<td></td>");
                        }
                        if (!off_bread_units)
                            all.add("<td>" + format.format(eatingItem.getBreadUnits()) + "</td>");
                        if (!off_gn) {
                            // A GN of -1 means no value. The bands are: below 10 lime, 10 to 19
                            // yellow, 20 and up red. The same bands apply to the meal subtotal.
                            if (eatingItem.getGN() != -1) {
                                if (eatingItem.getGN() < 10)
                                    all.add("<td bgcolor=\"lime\">"
                                            + eatingItem.getGN() + "</td>");
                                else if (eatingItem.getGN() < 20)
                                    all.add("<td bgcolor=\"yellow\">"
                                            + eatingItem.getGN() + "</td>");
                                else all.add("<td bgcolor=\"#ff6666\">"
                                        + eatingItem.getGN() + "</td>");
                            } else all.add("<td></td>");
                        }
                        if (showComments)
                            if (eatingItem.getComment() == null ||
                                    eatingItem.getComment().isEmpty())
                                all.add("<td></td>");
                            else all.add("<td>" + TextUtils.htmlEncode(eatingItem.getComment()) + "</td>");
                        all.add("</tr>");
                    }

                    if (groupListPair.first.getNumber() % 2 == 0)
                        all.add("<tr>");
                    else all.add("<tr class=\"even\">");
                    all.add("<td></td>");
                    all.add("<td><b>" + getString(R.string.itog_priem, String.valueOf(groupListPair.first.getNumber())) + "</b></td>");
                    all.add("<td><b>" + groupListPair.first.getWeight() + "</b></td>");
                    all.add("<td><b>" + Math.round(groupListPair.first.getProteins()) + "</b></td>");
                    all.add("<td><b>" + Math.round(groupListPair.first.getFats()) + "</b></td>");
                    all.add("<td><b>" + Math.round(groupListPair.first.getCarbohydrates()) + "</b></td>");
                    all.add("<td><b>" + Math.round(groupListPair.first.getCalories()) + "</b></td>");
                    // GI is not summed for a meal, so the subtotal leaves that cell empty.
                    if (!off_gi)
                        all.add("<td></td>");
                    if (!off_bread_units)
                        all.add("<td><b>" + format.format(
                                groupListPair.first.getBreadUnits()) + "</b></td>");
                    if (!off_gn) {
                        if (groupListPair.first.getGN() != -1) {
                            if (groupListPair.first.getGN() < 10)
                                all.add("<td bgcolor=\"lime\">"
                                        + groupListPair.first.getGN() + "</td>");
                            else if (groupListPair.first.getGN() < 20)
                                all.add("<td bgcolor=\"yellow\">"
                                        + groupListPair.first.getGN() + "</td>");
                            else all.add("<td bgcolor=\"#ff6666\">"
                                    + groupListPair.first.getGN() + "</td>");
                        } else all.add("<td></td>");
                    }
                    if (showComments)
                        all.add("<td></td>");
                    all.add("</tr>");
                }
                all.add("<tr>");
                all.add("<td bgcolor=\"yellow\"></td>");
                all.add("<td bgcolor=\"yellow\"><b>" + getString(R.string.total_balance, args[1]) + "</b></td>");
                all.add("<td bgcolor=\"yellow\"><b>" + Math.round(eatingDay.getWeightSummary()) + "</b></td>");
                all.add("<td bgcolor=\"yellow\"><b>" + Math.round(eatingDay.getProteinsSummary()) + "</b></td>");
                all.add("<td bgcolor=\"yellow\"><b>" + Math.round(eatingDay.getFatsSummary()) + "</b></td>");
                all.add("<td bgcolor=\"yellow\"><b>" + Math.round(eatingDay.getCarbohydratesSummary()) + "</b></td>");
                all.add("<td bgcolor=\"yellow\"><b>" + Math.round(eatingDay.getCaloriesSummary()) + "</b></td>");
                if (!off_gi)
                    all.add("<td bgcolor=\"yellow\"></td>");
                if (!off_bread_units)
                    all.add("<td bgcolor=\"yellow\"><b>" + format.format(eatingDay.getBreadUnitsSummary()) + "</b></td>");
                if (!off_gn)
                {
                    // A day GN of -1 leaves the total cell empty but keeps the cell.
                    if (eatingDay.getGNSummary() != -1)
                        all.add("<td bgcolor=\"yellow\"><b>" + eatingDay.getGNSummary() + "</b></td>");
                    else all.add("<td bgcolor=\"yellow\"></td>");
                }
                if (showComments)
                    all.add("<td></td>");
                all.add("</tr>");

                all.add("</table>");

                // The water bar appears only when some water was logged. It is not capped, so 2500
                // of a 2000 norm gives a width of 125%.
                if (eatingDay.getWaterSummary() > 0) {
                    double process = (double) eatingDay.getWaterSummary() * 100D / eatingDay.getWaterNorm();
                    all.add("<div class=\"progress\" style=\"width: 100%; margin-left: 0px;\"><div class=\"progress-bar progress-bar-water\" role=\"progressbar\" aria-valuenow=\"" + eatingDay.getWaterSummary() + "\" aria-valuemin=\"0\" aria-valuemax=\"" + eatingDay.getWaterNorm() + "\" style=\"width: " + Math.round(process) + "%;\">" + getString(R.string.water) + "&nbsp;" + eatingDay.getWaterSummary() +
                            "/" + eatingDay.getWaterNorm() + "</div></div>");
                }

                all.add("</div>");

                StringBuilder builder = new StringBuilder();
                // Each fragment goes on its own line, then the text is encoded as UTF-8 so that
                // non-Latin labels survive.
                for (String s : all) {
                    builder.append(s).append("\n");
                }

                // Index 0 holds the HTML and index 1 holds the CSV. onPostExecute relies on this
                // order when attaching the files.
                InputStream[] inputStreams = new InputStream[2];
                InputStream inputStream = new ByteArrayInputStream(builder.toString().getBytes(StandardCharsets.UTF_8));
                inputStreams[0] = inputStream;

                // The HTML has already been turned into bytes, so the list is reused for the CSV
                // lines.
                all.clear();
                // The CSV has twelve fields per row. The unnamed field between GN and comment
                // holds the meal group number. Every row keeps all separators even when a value is
                // missing, so columns stay aligned.
                all.add(
                                getString(R.string.time) + ";" +
                                getString(R.string.nazvanie) + ";" +
                                getString(R.string.gramm) + ";" +
                                getString(R.string.prots) + ";" +
                                getString(R.string.fats) + ";" +
                                getString(R.string.carbs) + ";" +
                                getString(R.string.ccal) + ";" +
                                getString(R.string.gi) + ";" +
                                getString(R.string.xe) + ";" +
                                getString(R.string.gn) + ";" + ";" +
                                getString(R.string.comment) + ";"
                );

                for (Pair<EatingGroup, List<EatingItem>> groupListPair : groupedEatingItems) {
                    for (EatingItem eatingItem : groupListPair.second) {
                        // Null items are skipped in the CSV.
                        if (eatingItem != null) {
                            StringBuilder builder1 = new StringBuilder();
                            builder1.append(eatingItem.getTime())
                                    .append(";")
                                    .append(eatingItem.getProductName())
                                    .append(";")
                                    .append(eatingItem.getWeight())
                                    .append(";")
                                    .append(format.format(eatingItem.getProteins()))
                                    .append(";")
                                    .append(format.format(eatingItem.getFats()))
                                    .append(";")
                                    .append(format.format(eatingItem.getCarbohydrates()))
                                    .append(";")
                                    .append(eatingItem.getCalories())
                                    .append(";");
                            Product product = eatingItem.getProduct();
                            // GI is written only when a product exists and its GI is not -1. The
                            // separator that follows is always written.
                            if (product != null && product.getGi() != -1)
                                builder1.append(eatingItem.getProduct().getGi());
                            builder1.append(";")
                            .append(format.format(eatingItem.getBreadUnits()))
                            .append(";");
                            if (product != null && eatingItem.getGN() != -1)
                                builder1.append(eatingItem.getGN());
                            builder1.append(";")
                            .append(groupListPair.first.getNumber())
                            .append(";");
                            if (eatingItem.getComment() != null &&
                                    !eatingItem.getComment().isEmpty())
                                builder1.append(eatingItem.getComment());
                            all.add(builder1.toString());
                        }
                    }
                    // The meal subtotal row starts with an empty time field and puts the meal name
                    // in the name column. The double ';' leaves GI empty. The trailing ";;" ends
                    // the number field and leaves the comment empty.
                    StringBuilder builder2 = new StringBuilder(";");
                    builder2.append(groupListPair.first.getName())
                            .append(";")
                            .append(groupListPair.first.getWeight())
                            .append(";")
                            .append(Math.round(groupListPair.first.getProteins()))
                            .append(";")
                            .append(Math.round(groupListPair.first.getFats()))
                            .append(";")
                            .append(Math.round(groupListPair.first.getCarbohydrates()))
                            .append(";")
                            .append(Math.round(groupListPair.first.getCalories()))
                            .append(";")
                            .append(";")
                            .append(format.format(groupListPair.first.getBreadUnits()))
                            .append(";");
                    if (groupListPair.first.getGN() != -1)
                        builder2.append(groupListPair.first.getGN());
                    builder2.append(";")
                            .append(groupListPair.first.getNumber())
                            .append(";;");
                    all.add(builder2.toString());
                }
                // The total row has the same layout as a subtotal. The three trailing separators
                // leave the group number and comment fields empty.
                StringBuilder builder3 = new StringBuilder(";");
                        builder3.append(getString(R.string.total_balance, args[1]))
                                .append(";")
                                .append(Math.round(eatingDay.getWeightSummary()))
                                .append(";")
                                .append(Math.round(eatingDay.getProteinsSummary()))
                                .append(";")
                                .append(Math.round(eatingDay.getFatsSummary()))
                                .append(";")
                                .append(Math.round(eatingDay.getCarbohydratesSummary()))
                                .append(";")
                                .append(Math.round(eatingDay.getCaloriesSummary()))
                                .append(";;")
                                .append(format.format(eatingDay.getBreadUnitsSummary()))
                                .append(";");
                        if (eatingDay.getGNSummary() != -1)
                            builder3.append(eatingDay.getGNSummary());
                        builder3.append(";;;");

                all.add(builder3.toString());

                builder = new StringBuilder();
                for (String s : all) {
                    builder.append(s).append("\n");
                }

                inputStream = new ByteArrayInputStream(builder.toString().getBytes(StandardCharsets.UTF_8));
                inputStreams[1] = inputStream;

                return inputStreams;
            }

            // This runs on the UI thread, so the client and its callbacks are created there.
            @Override
            protected void onPostExecute(InputStream[] inputStream) {
                super.onPostExecute(inputStream);
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("MAX_FILE_SIZE", "30000000");
                SC.init(App.get().getApplicationContext());
                params.put("hash", SC.obfuscate(EatingFragment.this.a("null")));
                params.put("id", "2");
                params.put("anti", String.valueOf(new Random(10000000).nextLong()));
                params.put("DF2SOW", inputStream[0], "share.htm", "text/html");
                client.post(Core.get().AlterDNS(SC.reveal(R.string.iiilliii)), params, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                        dialog.dismiss();
                        UITools.showErrorDialog(getContext(), getString(R.string.error), getString(R.string.share_error), (Exception) throwable);

                    }

                    // The CSV upload is chained inside this callback, so the CSV is sent only
                    // after the HTML upload succeeded. The progress dialog stays open until the
                    // CSV upload ends. The link dialog for how2send 0 is shown only if that second
                    // upload also succeeds. The share chooser for how2send 1 opens before the CSV
                    // is sent.
                    @Override
                    public void onSuccess(int i, Header[] headers, String s) {
                        // The callback may arrive after a long network delay. requireActivity()
                        // throws IllegalStateException if the fragment is no longer attached at
                        // that point.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        if (how2send == 0) {
                            builder.setTitle(R.string.share_racion);
                            LayoutInflater inflater = LayoutInflater.from(getContext());
                            View input = inflater.inflate(R.layout.input_string_dialog_view, null);
                            TextView inputLabel = (TextView) input.findViewById(R.id.inputLabel);
                            inputLabel.setText(R.string.racion_link);
                            EditText inputEditText = (EditText) input.findViewById(R.id.inputEditText);
                            // The response body is put into an editable field, so the user can
                            // select it by hand.
                            inputEditText.setText(s);
                            builder.setView(input);
                            builder.setPositiveButton(getString(R.string.copy), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ClipboardManager clipboard = (ClipboardManager)
                                            requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                    // The copied text is exactly the response body of the HTML
                                    // upload.
                                    ClipData clip = ClipData.newPlainText(null, s);
                                    clipboard.setPrimaryClip(clip);
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setNeutralButton(R.string.open, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Uri.parse does not validate the text. Opening it needs an
                                    // app that handles ACTION_VIEW for that URI.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                                    startActivity(intent);
                                }
                            });
                        } else if (how2send == 1) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);

                            // If no app can take the share intent, only a short error toast is
                            // shown.
                            try {
                                EatingFragment.this.startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }
                        }

                        // The CSV upload uses a new parameter set on the same client, with the
                        // second stream and a different endpoint.
                        RequestParams params = new RequestParams();
                        params.put("MAX_FILE_SIZE", "30000000");
                        SC.init(App.get().getApplicationContext());
                        params.put("hash", SC.obfuscate(EatingFragment.this.a("null")));
                        params.put("id", "2");
                        String url = Core.get().AlterDNS(SC.reveal(R.string.iliiliii));
                        params.put("DF2SOW", inputStream[1], "share.csv", "text/html");
                        client.post(url, params, new TextHttpResponseHandler() {
                            @Override
                            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                                dialog.dismiss();
                                UITools.showErrorDialog(getContext(), getString(R.string.error), getString(R.string.share_error2), (Exception) throwable);
                            }

                            @Override
                            public void onSuccess(int i, Header[] headers, String s) {
                                // The progress dialog is closed here or in either failure
                                // callback, so exactly one of the three paths ends it.
                                dialog.dismiss();
                                if (how2send == 0) {
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                            }
                        });
                    }
                });
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is shown before the background work starts. It covers both report
                // building and both uploads.
                dialog.show();
            }
        };
        // args[0] is the profile used for fallback targets. args[1] is the three balance texts
        // joined with " / ", for example "1200 / 300 / 50". It becomes the label of the total row
        // in both reports. The TextViews are read here on the UI thread, before the task starts.
        asyncTask.execute(profile, balance.getText().toString() + " / " + balance2.getText().toString() + " / " + balance3.getText().toString());
    }
}
