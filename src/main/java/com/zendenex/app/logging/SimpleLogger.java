/*
 * Writes log lines to a file through a background thread. Each level method formats the message,
 * queues it and returns. The Worker thread started in the constructor takes lines in order and
 * appends each, prefixed by a timestamp, to a file whose path is fixed at construction, so every
 * instance writes its own new file. The static helpers locate the log folder, resolve a file by
 * name and list files newest first for AppLogger.
 */
package com.zendenex.app.logging;

import android.content.Context;

import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.model.logging.LogSeverity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SimpleLogger implements ILogger {

    /**
     * Read by AppLogger.getLogFiles as a fallback entry when the external folder has no files.
     */
    public String logFilePath;
    private Context context;

    /**
     * Created with the instance and started in the constructor; its loop has no exit, so it runs
     * for the life of the process.
     */
    Worker worker = new Worker();

    public SimpleLogger(Context context) {

        this.context = context;

        logFilePath = getLogFilePath(context);

        worker.start();
    }

    private void logText(String line) {

        try {
            // The queue is unbounded, so put returns at once; any exception here drops the line
            // silently.
            worker.queue.put(line);
        } catch (Exception ex) {

        }
    }

    private void logTextToFile(String line) {

        try {

            // An I/O failure loses only this line; the worker goes on to the next one.
            logTextInternal(line);

        } catch (Exception ex) {

        }
    }

    private void logTextInternal(String line) throws IOException {

        if (line ==  null) {
            return;
        }

        // If file does not exist, then create it
        File file = new File(logFilePath);
        if (!file.exists()) {
            file.createNewFile();
        }

        // Lines end with "\n" while stack traces inside a message use "\r", so a multi-line
        // exception stays one "\n"-terminated record. getBytes uses the platform default charset.
        String str = getDateString(new Date()) + " " + line + "\n";
        byte[] bytes = str.getBytes();

        // Opened in append mode and closed after each line, so nothing stays buffered between
        // lines.
        FileOutputStream fos = new FileOutputStream(file,true);
        try {
            fos.write(bytes);
        }
        finally {
            fos.close();
        }
    }

    @Override
    public void Info(String message, Object... paramList) {

        // Here and in every level and exception method, unlike ConsoleLogger, a bad format pattern
        // throws IllegalFormatException to the caller and nothing is queued.
        if (paramList != null) {
            if (paramList.length != 0) {
                message = String.format(message, paramList);
            }
        }

        logText(message);
    }

    @Override
    public void Error(String message, Object... paramList) {

        if (paramList != null) {
            if (paramList.length != 0) {
                message = String.format(message, paramList);
            }
        }

        logText(message);
    }

    @Override
    public void Warn(String message, Object... paramList) {

        if (paramList != null) {
            if (paramList.length != 0) {
                message = String.format(message, paramList);
            }
        }

        logText(message);
    }

    @Override
    public void Debug(String message, Object... paramList) {

        if (paramList != null) {
            if (paramList.length != 0) {
                message = String.format(message, paramList);
            }
        }

        logText(message);
    }

    @Override
    public void Fatal(String message, Object... paramList) {

        if (paramList != null) {
            if (paramList.length != 0) {
                message = String.format(message, paramList);
            }
        }

        logText(message);
    }

    @Override
    public void FatalException(String message, Exception error, Object... paramList) {

        if (paramList != null) {
            if (paramList.length != 0) {
                message = String.format(message, paramList);
            }
        }

        logException(message, error, LogSeverity.Fatal);
    }

    /**
     * The static type of error is Throwable, so this resolves to the Throwable overload of
     * logException, which also includes the exception message. FatalException passes an Exception
     * and gets the overload that omits it.
     */
    @Override
    public final void ErrorException(String message, Throwable error, Object... paramList) {

        if (paramList != null) {
            if (paramList.length != 0) {
                message = String.format(message, paramList);
            }
        }

        logException(message, error, LogSeverity.Error);
    }

    private void logException(String message, Exception error, LogSeverity severity) {

        try {

            // Resulting text: the message, "\r", the class name, and one "\r"-terminated line per
            // frame. Then come "caused by " and the cause's trace in the same form; only one level
            // of cause is added.
            message = message + "\r" + stackTraceToString(error);
            Throwable cause = error.getCause();
            if (cause != null) {
                message = message + "caused by " + stackTraceToString(error.getCause());
            }

        } catch (Exception exParse) {
            Error("FileLogger", "failed to parse exception");
        }
        logText(message);
    }

    private void logException(String message, Throwable error, LogSeverity severity) {

        try {

            String errMessage = error.getMessage();
            if (errMessage != null) {
                message = message + ": " + errMessage;
            }

            message = message + "\r" + stackTraceToString(error);
            Throwable cause = error.getCause();
            if (cause != null) {
                message = message + "caused by " + stackTraceToString(error.getCause());
            }

        } catch (Exception exParse) {
            Error("FileLogger", "failed to parse exception");
        }
        logText(message);
    }

    /**
     * For a two-frame IOException the result is "java.io.IOException\r<frame1>\r<frame2>\r".
     */
    private String stackTraceToString(Throwable ex) {

        StringBuilder output = new StringBuilder();
        output.append(ex.getClass().getName());
        output.append("\r");

        StackTraceElement[] list = ex.getStackTrace();
        for (StackTraceElement item : list) {
            output.append(item.toString());
            output.append("\r");
        }

        return output.toString();
    }

    private String getDateString(Date date) {

        // java.time is used only from API 26 (O); older devices fall back to Date.toString().
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return DateTimeUtil.getFormattedDateString(date);
        } else {
            return date.toString();
        }
    }

    class Worker extends Thread {

        BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

        @Override
        public void run() {

            // An interrupt does not stop the thread: the exception is printed to standard error
            // and the loop waits for the next line.
            while (true) {

                String msg = null;
                try {
                    msg = queue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }

                logTextToFile(msg);
            }
        }
    }

    public static File getLogFileFolder(Context context) {

        File dir = context.getExternalFilesDir(null);
        if (dir != null) {
            return new File(dir, "logs");
        }
        return null;
    }

    /**
     * The name embeds the current epoch milliseconds, so each logger gets a distinct file. The
     * external "logs" folder is created if absent. When external storage is unavailable, the file
     * goes under the app's internal files directory instead.
     */
    private static String getLogFilePath(Context context) {

        String fileName = "emby_android_" + (new Date()).getTime() + ".txt";

        File folder = getLogFileFolder(context);
        if (folder != null) {
            folder.mkdir();
            File file = new File(folder, fileName);
            return file.getPath();
        }

        File file = context.getFileStreamPath(fileName);
        return file.getAbsolutePath();
    }

    /**
     * Matches the name case-insensitively in the external folder. Otherwise it returns an
     * internal-storage path whether or not that file exists, so callers must check exists(). A
     * full path, as listed when there is no external folder, counts by its file name.
     */
    public static File getLogFile(Context context, String name) {

        File folder = getLogFileFolder(context);
        if (folder != null) {
            folder.mkdir();

            File[] files = folder.listFiles();

            if (files != null) {
                for (File file : files) {

                    if (!file.isDirectory()) {
                        if (name.equalsIgnoreCase(file.getName())) {
                            return file;
                        }
                    }
                }
            }
        }

        return context.getFileStreamPath(new File(name).getName());
    }

    public static ArrayList<LogFileInfo> getLogFiles(Context context) {

        File folder = getLogFileFolder(context);

        ArrayList<File> list = new ArrayList<File>();

        if (folder != null) {

            File[] files = folder.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (!file.isDirectory()) {
                        list.add(file);
                    }
                }
            }
        }

        // Sorts newest first by last-modified time; for example, times 200 and 100 sort as 200,
        // 100. Equal times keep their order, as Collections.sort is stable.
        Collections.sort(list, (lhs, rhs) -> {

            long datelhs = lhs.lastModified();
            long dateRhs = rhs.lastModified();

            if (datelhs == dateRhs) {
                return 0;
            }

            return datelhs > dateRhs ? -1 : 1;
        });

        ArrayList<LogFileInfo> items = new ArrayList<>();

        for (File file : list) {

            LogFileInfo info = new LogFileInfo();
            info.setName(file.getName());

            Date date = new Date();
            date.setTime(file.lastModified());

            // Below API 26 the modified date stays null.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                DateTimeFormatter format = DateTimeFormatter.ISO_INSTANT;
                info.setDateModified(format.format(date.toInstant()));
            }

            items.add(info);
        }

        return items;
    }

    private static final class DateTimeUtil {

        /**
         * XXX prints the zone offset, for example "GMT+02:00", and prints "Z" for a zero offset,
         * giving "GMTZ".
         */
        private static final DateTimeFormatter formatter =
                DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss.SSS 'GMT'XXX yyyy");

        public static String getFormattedDateString(Date date) {

            try {

                ZonedDateTime time = date.toInstant().atZone(ZoneId.systemDefault());
                return formatter.format(time);
            } catch (Exception ex) {
                //  In case of unusual device or platform settings just fall back
                //  to the default rendering of the date.

                return date.toString();
            }
        }

    }
}
