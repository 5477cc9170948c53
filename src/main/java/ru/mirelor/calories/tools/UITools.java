/*
 * Static helpers used across screens. They strip symbol and surrogate characters from text, build
 * input-filter arrays, chain two date pickers into a period picker, hide or show the soft
 * keyboard, and build alert dialogs. The news and base-update dialogs are driven by flags and
 * fields in Core's shared preferences. Each clears its flag right after showing, so a dialog
 * appears once each time its flag is set. Dialog buttons either just dismiss through
 * DismissClickListener or hand off to caller callbacks, NewsLinkClickListener, or the base update
 * service followed by ProcessBaseActivity.
 */
package ru.mirelor.calories.tools;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import ru.mirelor.calories.App;
import ru.mirelor.calories.Core;
import ru.mirelor.calories.MainBaseService;
import ru.mirelor.calories.R;
import ru.mirelor.calories.activities.ProcessBaseActivity;

public class UITools {
    /**
     * Removes every char whose type is SURROGATE or OTHER_SYMBOL and keeps the rest in order. Both
     * halves of a surrogate pair are SURROGATE, so a character outside the Basic Multilingual
     * Plane is dropped whole. A symbol such as ☺ goes too, so "a☺b" becomes "ab". A null input
     * throws on length().
     */
    public static String clearString(String input) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            switch (Character.getType(input.charAt(i))) {
                case Character.SURROGATE:
                case Character.OTHER_SYMBOL:
                    break;
                default:
                    sb.append(input.charAt(i));

            }
        }
        return sb.toString();
    }

    /**
     * Called by getPeriod only after both pickers have been confirmed.
     */
    public interface OnPeriodSelected {
        void handle(Date dateBegin, Date dateEnd);
    }

    /**
     * Wraps a single HiKiInputFilter in an array so the result can be passed straight to
     * TextView.setFilters.
     */
    public static InputFilter[] getLetterDigitSpaceDotMinusInptuFilter() {
        return new InputFilter[]{new HiKiInputFilter()};
    }

    /**
     * Same shape as the method above, with a NoEmojiInputFilter.
     */
    public static InputFilter[] getNoEmojiInptuFilter() {
        return new InputFilter[]{new NoEmojiInputFilter()};
    }

    /**
     * Показывает два последовательных диалога для выбора двух дат и передаёт выбранный период обработчику
     */
    public static void getPeriod(String dateBeginTitle, String dateEndTitle, final Context context, final OnPeriodSelected onPeriodSelected) {
        // Without an initial period, the begin picker opens 30 days before now and the end picker
        // opens on today.
        getPeriod(dateBeginTitle, dateEndTitle, context, null, onPeriodSelected);
    }

    /**
     * Opens the begin picker first. Only confirming it builds and shows the end picker, and only
     * confirming that one calls the handler, so cancelling either dialog means the handler is
     * never called. Both listeners share the two calendars and overwrite only year, month and day,
     * so the time of day stays as it was: the current time, or the time from initialPeriod.
     */
    public static void getPeriod(String dateBeginTitle, final String dateEndTitle, final Context context, Pair<Date, Date> initialPeriod,
            final OnPeriodSelected onPeriodSelected) {
        final Calendar calendar1 = Calendar.getInstance();
        final Calendar calendar2 = Calendar.getInstance();
        // Both fields of the pair are read, so a null first or second fails here.
        if (initialPeriod != null) {
            calendar1.setTime(initialPeriod.first);
            calendar2.setTime(initialPeriod.second);
        } else {
            calendar1.add(Calendar.DAY_OF_MONTH, -30); //Начальную дату поставим на 30 дней раньше текущей
        }
        DatePickerDialog.OnDateSetListener dateBeginListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months are zero-based like Calendar.MONTH, so month is stored as it
                // comes.
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, day);
                DatePickerDialog.OnDateSetListener dateEndListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        calendar2.set(Calendar.YEAR, year);
                        calendar2.set(Calendar.MONTH, month);
                        calendar2.set(Calendar.DAY_OF_MONTH, day);
                        onPeriodSelected.handle(calendar1.getTime(), calendar2.getTime());
                    }
                };
                // The end picker is seeded from calendar2, so it opens on initialPeriod.second or
                // on today.
                DatePickerDialog dpdEnd = new DatePickerDialog(context, R.style.MyDatePickerStyle, dateEndListener, calendar2.get(Calendar.YEAR),
                        calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
                dpdEnd.setTitle(dateEndTitle);
                dpdEnd.show();
            }
        };

        DatePickerDialog dpdBegin = new DatePickerDialog(context, R.style.MyDatePickerStyle, dateBeginListener, calendar1.get(Calendar.YEAR),
                calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
        dpdBegin.setTitle(dateBeginTitle);
        dpdBegin.show();
    }

    /**
     * Hides the keyboard through the focused view's window token. When nothing has focus, a new
     * unattached View is created so there is a view to read a token from.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Takes the token from the given view instead of looking up the focused one, so only a Context
     * is needed.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The exception message follows a space. A null message appears as the text null, while a null
     * e itself throws here.
     */
    public static void showErrorDialog(Context context, String title, String mainMessage, Exception e) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        ad.setTitle(title);
        ad.setMessage(mainMessage + " " + e.getMessage());
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        ad.setNegativeButton("OK", new DismissClickListener());
        ad.create().show();
    }

    public interface OnDialogOK {
        void handle();
    }

    // Сохраняет в настройках, игнорировать ли новость с данным идентификатором
    private static void onIgnoreNewsChecked(CheckBox cb, String newsId, View v) {
        // The set returned by getStringSet must not be modified, so changes go to a copy that is
        // then written back under the same key.
        Set<String> ignoredIds = Core.get().getPreferences().getStringSet("ignor_id", new HashSet<>());
        Set<String> newValue = new HashSet<>(ignoredIds);
        if (cb.isChecked() && !ignoredIds.contains(newsId)) {
            newValue.add(newsId);
        }
        if (!cb.isChecked() && ignoredIds.contains(newsId)) {
            newValue.remove(newsId);
        }
        // Saved on every checkbox click, so unticking before closing the dialog undoes the ignore.
        Core.get().getPreferences().edit().putStringSet("ignor_id", newValue).apply();
    }

    public static void showInfoDialog(Context context, String title, String mainMessage) {
        // Passes no callback, so OK only dismisses.
        showInfoDialog(context, title, mainMessage, null);
    }

    /**
     * Если выставлен флаг needShowNews, показывает новость с сервера; флажок в диалоге скрывает её навсегда
     */
    public static void showNews(Activity activity) {
        final SharedPreferences sp = Core.get().getPreferences();
        // The flag is cleared below once the dialog is shown, so the news appears once each time
        // the flag is set, whatever the user then does.
        if (sp.getBoolean("needShowNews", false)) {
            final String newsId = sp.getString("news_id", "");
            String newsURL = sp.getString("newsURL", "");
            AlertDialog.Builder ad = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
            ad.setTitle(sp.getString("news_title", ""));
            ad.setMessage(sp.getString("news_text", ""));
            View checkBoxView = View.inflate(activity, R.layout.news_dialog_check_box, null);
            final CheckBox checkBox = checkBoxView.findViewById(R.id.dialogCheckBox);
            checkBox.setText(activity.getString(R.string.news_ignore));
            // Each click saves the ignore choice for this news id right away.
            checkBox.setOnClickListener(v -> onIgnoreNewsChecked(checkBox, newsId, v));
            ad.setView(checkBoxView);
            // The button for more is added only when a URL is stored. NewsLinkClickListener opens
            // the URL and then dismisses the dialog.
            if (!newsURL.isEmpty()) {
                ad.setPositiveButton(activity.getString(R.string.news_more), new NewsLinkClickListener(newsURL, activity));
            }
            ad.setNegativeButton("OK", new DismissClickListener());
            ad.create().show();
            sp.edit().putBoolean("needShowNews", false).apply();
        }
    }

    /**
     * OK dismisses first and then runs okListener, if one was given.
     */
    public static void showInfoDialog(Context context, String title, String mainMessage, OnDialogOK okListener) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        ad.setTitle(title);
        ad.setMessage(mainMessage);
        ad.setIcon(android.R.drawable.ic_dialog_info);
        ad.setNegativeButton("OK", (dialog, which) -> {
            dialog.dismiss();
            if (okListener != null) {
                okListener.handle();
            }

        });
        ad.create().show();
    }

    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown, so
        // calling this twice undoes the first call.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void showKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Requests the keyboard for the given view with SHOW_IMPLICIT instead of toggling it.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Если выставлен флаг needShowBaseUpdate, спрашивает пользователя об обновлении основной базы
     */
    public static void showMainBaseUpdate(Activity activity) {
        final SharedPreferences sp = Core.get().getPreferences();
        // As in showNews, the flag is cleared as soon as the dialog is shown, whether the user
        // answers yes, answers no or dismisses the dialog.
        if (sp.getBoolean("needShowBaseUpdate", false)) {
            AlertDialog.Builder ad = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
            ad.setTitle(App.get().getResources().getString(R.string.update));
            ad.setMessage(App.get().getResources().getString(R.string.ask_update));
            ad.setPositiveButton(App.get().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    // Read at click time, not when the dialog was built. The update starts only
                    // for a non-empty mainBaseURL, and the service is started before
                    // ProcessBaseActivity opens. A missing version is passed as an empty string.
                    String BaseURL = sp.getString("mainBaseURL", null);
                    String version = sp.getString("notificated_main_base_version", "");
                    if (BaseURL != null && !BaseURL.isEmpty()) {
                        MainBaseService.startBaseUpdate(activity, BaseURL, version);
                        final Intent intent = new Intent(activity, ProcessBaseActivity.class);
                        activity.startActivity(intent);
                    }
                }
            });
            // No does nothing beyond the dialog's own dismissal.
            ad.setNegativeButton(App.get().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                }
            });
            ad.create().show();
            sp.edit().putBoolean("needShowBaseUpdate", false).apply();
        }
    }

    /**
     * No dismisses the dialog. Yes goes to the caller's listener, which receives the dialog and
     * DialogInterface.BUTTON_POSITIVE.
     */
    public static void showQuestionDialog(Context context, String title, String mainMessage, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        ad.setTitle(title);
        ad.setMessage(mainMessage);
        ad.setNegativeButton(App.get().getResources().getString(R.string.no), new DismissClickListener());
        ad.setPositiveButton(App.get().getResources().getString(R.string.yes), onClickListener);
        ad.create().show();
    }
}
