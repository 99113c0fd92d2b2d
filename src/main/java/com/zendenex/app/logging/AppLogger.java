/*
 * Hands out one process-wide logger and reads back log files. getLogger builds the logger on first
 * use and keeps it in Current: a no-op NullLogger when logging is disabled in AppSettings, a
 * file-backed SimpleLogger otherwise. Later calls return that same instance even if the setting
 * changes. getLogFiles and getLogLines delegate file lookup to SimpleLogger and report read
 * failures as short toasts instead of throwing.
 */
package com.zendenex.app.logging;

import android.content.Context;
import android.widget.Toast;

import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.model.logging.NullLogger;
import com.zendenex.app.sync.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class AppLogger {

    /**
     * Public and mutable: setting it to null makes the next getLogger call build a fresh logger,
     * which for SimpleLogger means a new log file.
     */
    public static ILogger Current;

    public static ILogger getLogger(Context context) {
        if (Current == null) {
            Current = createLogger(context);
        }
        return Current;
    }

    private static ILogger createLogger(Context context) {

        if (!AppSettings.getEnableLogging(context)) {
            return new NullLogger();
        }

        return new SimpleLogger(context);
    }

    private static void toast(Context context, String message) {

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static ArrayList<LogFileInfo> getLogFiles(Context context) {

        ArrayList<LogFileInfo> list = SimpleLogger.getLogFiles(context);

        // SimpleLogger.getLogFiles lists only the external logs folder; when that yields nothing,
        // the active logger's own path is offered instead. That entry's name is a full path, which
        // SimpleLogger.getLogFile resolves by its file name.
        if (list.size() == 0) {

            if (Current instanceof SimpleLogger) {

                SimpleLogger logger = (SimpleLogger) Current;
                String path = logger.logFilePath;

                if (path != null) {
                    LogFileInfo file = new LogFileInfo();
                    file.setName(path);
                    list.add(file);
                }
            }
        }

        return list;
    }

    public static ArrayList<String> getLogLines(Context context, String name) {

        File file = getLogFile(context, name);

        if (file != null && file.exists()) {

            InputStream inputStream = null;

            try {

                inputStream = new FileInputStream(file);

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                ArrayList<String> list = new ArrayList<String>();

                String line = "";

                // Reads line by line with the platform default charset; line terminators are
                // dropped.
                while ( (line = bufferedReader.readLine()) != null ) {
                    list.add(line);
                }
                bufferedReader.close();

                return list;

            } catch (FileNotFoundException e) {
                toast(context, String.format("FileNotFoundException: %s", e.getMessage()));
            } catch (IOException e) {
                toast(context, String.format("IOException: %s", e.getMessage()));
            } catch (Exception e) {
                toast(context, String.format("Exception: %s", e.getMessage()));
            } finally {

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ex) {
                        toast(context, String.format("Exception closing FileInputStream: %s", ex.getMessage()));
                    }
                }
            }
        } else {
            toast(context, String.format("file does not exist: --%s--", name));
        }

        // Every failure path, a missing file included, ends here with an empty list after a toast,
        // so callers cannot tell an empty file from an error.
        return new ArrayList<>();
    }

    public static File getLogFile(Context context, String name) {

        return SimpleLogger.getLogFile(context, name);
    }
}
