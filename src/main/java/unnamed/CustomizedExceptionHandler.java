package unnamed;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import ru.mirelor.calories.App;

/**
 * Keeps the stack trace of an uncaught exception in a file of the given folder (under the app's
 * files), then hands the exception on to the handler that was set before.
 */
public class CustomizedExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;
    private final String folder;

    public CustomizedExceptionHandler(String folder) {
        this.folder = folder;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        File dir = new File(App.get().getFilesDir(), folder);
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, System.currentTimeMillis() + ".stacktrace"))) {
            writer.write(sw.toString());
        } catch (IOException ex) {
            Log.e("Calories", "Cannot keep the stack trace", ex);
        }
        if (previous != null) previous.uncaughtException(t, e);
    }
}
