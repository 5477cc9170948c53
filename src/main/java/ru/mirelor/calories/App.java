/*
 * Sets up process-wide state when the application starts: it stores itself as a static singleton,
 * fills the static string fields through SC.reveal, applies a stored font scale to the app's
 * resources, opens the database helper and puts a crash reporter in front of the default
 * uncaught-exception handler. The static fields and size_coef are only filled once onCreate has
 * run, so code that reads them must run after application startup. onTerminate releases the helper
 * that onCreate set.
 */
package ru.mirelor.calories;

import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.multidex.MultiDexApplication;

import com.stringcare.library.SC;

import java.io.PrintWriter;
import java.io.StringWriter;

import ru.mirelor.calories.ORM.HelperFactory;
import ru.mirelor.calories.tools.ErrorReport;

import unnamed.CustomizedExceptionHandler;

public class App extends MultiDexApplication {
    private static App instance;

    /**
     * Returns the instance stored by onCreate; if called before that, it creates and keeps a plain
     * App object, which onCreate later replaces.
     */
    public static App get() {
        if (instance == null) {
            instance = new App();
        }
        return instance;
    }

    public static String licenseKey;

    public static String PROVERSION_MONTH_SUBS;
    public static String PROVERSION_HALF_YEAR_SUBS;
    public static String PROVERSION_YEAR_SUBS;
    public static String PROVERSION_ALLTIME;
    public static String PROVERSION_ALLTIME2;

    private float size_coef;

    public float getSizeCoef() {
        return size_coef;
    }

    public void setSizeCoef(float size_coef) {
        this.size_coef = size_coef;
    }

    @Override
    public void onCreate() {
        Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler("StackTraces"));
        super.onCreate();
        instance = this;

        // SC has to be initialized with a context before any SC.reveal call below.
        SC.init(this.getApplicationContext());
        licenseKey = SC.reveal(R.string.illiilil);
        PROVERSION_MONTH_SUBS = SC.reveal(R.string.iililili);
        PROVERSION_HALF_YEAR_SUBS = SC.reveal(R.string.illillli);
        PROVERSION_YEAR_SUBS = SC.reveal(R.string.lililill);
        PROVERSION_ALLTIME = SC.reveal(R.string.iliiliil);
        PROVERSION_ALLTIME2 = SC.reveal(R.string.ilililil);

        Resources res = this.getResources();
        // Float.parseFloat accepts the "1f" default and gives 1.0; stored text that is not a float
        // makes it throw NumberFormatException and stops onCreate.
        size_coef = Float.parseFloat(Core.get().getPreferences().getString("font_coef", "1f"));

        // Copying the current configuration means only fontScale changes; for example, font_coef
        // "1.2" makes scaled text 1.2 times larger.
        Configuration configuration = new Configuration(res.getConfiguration());
        configuration.fontScale = size_coef; //1 - default size
        res.updateConfiguration(configuration, res.getDisplayMetrics());

        HelperFactory.setHelper(getApplicationContext());
        // Captures the handler in place at this point, normally the CustomizedExceptionHandler set
        // at the start of onCreate, so a crash is reported first and then still passed on.
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable ex) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                ErrorReport.Report(ErrorReport.CRITICAL, sw.toString());
                if (oldHandler != null)
                    oldHandler.uncaughtException(t, ex);
                else {
                    // With no previous handler the process exits with status 2 rather than
                    // carrying on after the crash.
                    System.exit(2);
                }
                return;
            }

        });
    }

    @Override
    public void onTerminate() {
        HelperFactory.releaseHelper();
        super.onTerminate();
    }

}
