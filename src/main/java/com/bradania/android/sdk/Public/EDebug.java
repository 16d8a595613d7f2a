/*
 * A static logger used across the SDK. Each message goes to logcat in chunks, to the optional
 * outLog callback with a time prefix, and to a log file in encoded form once initWritableLogs has
 * chosen the file. sendLogFiles lets the user pick files from the log directory and share them
 * through a chooser. All logging entry points are synchronized on the class, so lines from
 * different threads do not interleave.
 */
package com.bradania.android.sdk.Public;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.collection.ArraySet;
import androidx.core.content.FileProvider;

import com.bradania.android.sdk.encoding.LogEncoder;
import com.bradania.android.sdk.utils.StringEncoder;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class EDebug {

    public static final String VISIBLE_LOG_TAG = "BRADANIA_SDK_LOG";
    private static final String TAG = "MAIN_LOG";

    private static final int chunkSize = 2048; // log messages are split into chunks of 2 KiB each
    /**
     * Stays null until initWritableLogs runs; until then writeToLogFile drops every entry.
     */
    private static File file;
    /**
     * Opened on the first write in append mode and then kept open for later writes.
     */
    private static FileWriter fileWriter;

    /**
     * Optional sink that receives the plain, unencoded text with an HH:mm:ss.SSS prefix.
     */
    public static OLog outLog;

    public static void setSDKUserID(String id) {
    }

    /**
     * Only the first call sets the file. The name holds the device model and the day's date, so
     * later days in the same process keep writing to the first day's file.
     */
    public static void initWritableLogs(Context ctx) {
        if (file != null) {
            return;
        }
        file = new File(ctx.getExternalFilesDir(null), "LOG_SDK_4.2.215-test_" + Build.MODEL + "_" + new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()) + ".txt");
    }

    public static void sendLogFiles(final Activity activity) {
        try {
            if (file == null) {
                EDebug.l("@ file == null Init writable EDebug before using!");
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Choose files");

            // Every file in the log directory is offered, not only files made by this class.
            File[] logFiles = file.getParentFile().listFiles();
            ArrayList<String> fileNames = new ArrayList<>();
            for (File f : logFiles) {
                fileNames.add(f.getName());
            }

            // Holds indexes into logFiles. They line up with the dialog items because fileNames
            // is built in the same order.
            final Set<Integer> selectedIndexes = new ArraySet<>();

            // Passing null for the checked array means no item starts out selected.
            builder.setMultiChoiceItems(fileNames.toArray(new String[0]), null, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (isChecked) {
                        selectedIndexes.add(which);
                    } else {
                        selectedIndexes.remove(which);
                    }
                }
            });

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    List<File> filesToSend = new ArrayList<>();
                    for (Integer index : selectedIndexes) {
                        // Files are added in the set's iteration order, not necessarily the order
                        // they were checked.
                        filesToSend.add(logFiles[index]);
                    }
                    _sendLogFiles(activity, filesToSend);
                }
            });

            builder.setNegativeButton("Cancel", null);
            AlertDialog dialog = builder.create();
            dialog.show();

        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    private static void _sendLogFiles(final Activity activity, List<File> files) {
        try {
            ArrayList<Uri> uris = new ArrayList<>();
            // An empty selection only shows a toast, which is posted to the UI thread.
            if (files == null || files.isEmpty()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "No selected log files", Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }

            for (File logFile : files) {
                // Directories and vanished entries are skipped.
                if (!logFile.isFile()) {
                    continue;
                }

                // From API 24 on, files are shared as content URIs from a FileProvider with this
                // fixed authority, which must be declared in the app manifest. Older versions use
                // plain file URIs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authority = "com.bradania.android.sdk.logs.provider";
                    uris.add(FileProvider.getUriForFile(activity, authority, logFile));
                } else {
                    uris.add(Uri.fromFile(logFile));
                }
            }

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("vnd.android.cursor.dir/email");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.putExtra(Intent.EXTRA_SUBJECT, "SDK logs");
            activity.startActivity(Intent.createChooser(intent, "SDK Logs"));
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * The string is formatted only when arguments are passed, so l("100%") is logged as is and
     * l("%d ok", 5) becomes "5 ok".
     */
    public static synchronized void l(String s, Object... args) {
        String result;
        if (args != null && args.length > 0) {
            result = String.format(Locale.US, s, args);
        } else {
            result = s;
        }
        l(result);
    }

    public static synchronized void l(Throwable t, String s, Object... args) {
        if (t != null) {
            // The stack trace is logged as its own entry before the message.
            l(getStackTraceString(t));
        }
        l(s, args);
    }

    public static synchronized void l(Throwable t, String s) {
        if (t != null) {
            l(getStackTraceString(t));
        }
        l(s);
    }

    public static synchronized void l(Throwable t) {
        l(getStackTraceString(t));
    }

    public static synchronized void l(String s) {
        // Null or empty messages are dropped before any sink sees them.
        if (s == null || s.isEmpty()) {
            return;
        }
        String encodedLog = "";
        try {
            // Only the file gets the encoded text; logcat and outLog get s unchanged. If encoding
            // throws, the file line is still written, with no message text.
            final String encryptedValue = StringEncoder.encode(s);
            final String encryptedFlag = LogEncoder.encode(encryptedValue);
            encodedLog = "#???# " + encryptedFlag + " #/???#";
        } catch (Throwable ignored) {
        }

        if (outLog != null) {
            final String date = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
            outLog.l(date + " -> " + s);
        }

        // In case of a long message, we break it down into chunks
        for (int i = 0, len = s.length(); i < len; i += chunkSize) {
            // printing as debug message
            Log.d(TAG, s.substring(i, Math.min(len, i + chunkSize)));
        }
        writeToLogFile(encodedLog);
    }

    private static synchronized void writeToLogFile(String msg) {
        if (file == null) {
            return;
        }

        // The process and thread ids let lines from different processes sharing one file be told
        // apart.
        final String logMessage = "pid:" + android.os.Process.myPid() + " tid:" + android.os.Process.myTid() + " | " + msg;
        final String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.US).format(new Date());
        try {
            String data = date + ":[4.2.215-test]:" + logMessage + "\n";
            if (!file.exists()) {
                file.createNewFile();
            }
            if (fileWriter == null) {
                fileWriter = new FileWriter(file, true);
            }
            fileWriter.write(data);
            fileWriter.flush();
        } catch (Exception e) {
            // Failures go to stderr rather than through l, since l would call back into this
            // method.
            e.printStackTrace();
        }
    }

    /** Same as l(String), under the name MainHandlerThread uses. */
    public static void log(String s) {
        l(s);
    }

    /** Same as l(Throwable), under the name MainHandlerThread uses. */
    public static void logThrowable(Throwable t) {
        l(t);
    }

    /**
     * Renders the full trace, including causes, into one string.
     */
    public static String getStackTraceString(Throwable tr) {
        StringWriter sw = new StringWriter(256);
        PrintWriter pw = new PrintWriter(sw, false);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Callback that receives each plain-text log line.
     */
    public interface OLog {
        void l(String msg);
    }
}
