/*
 * Writes a list to a file as one JSON document and reads it back as a typed array, both through
 * the shared gson. saveList is synchronized on the class and loadArray is not, so a read can
 * overlap a write. A write error is reported to CrashReporter and swallowed, and a read error
 * yields null. Only a null context makes either method throw.
 */
package ir.tapsell.sdk.cache;

import android.content.Context;

import ir.tapsell.sdk.log.CrashReporter;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;

/**
 * Stores lists as a single JSON document per file. The shared Gson writes null fields and skips no
 * field or class; whole numbers read back into untyped fields stay whole.
 */
public class JsonFileStore {

    public static final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return false;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).serializeNulls().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    public static synchronized <T> void saveList(Context context, File outFile, List<T> entries) throws Throwable {
        if (context == null)
            throw new Throwable("null context");

        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;

        // Missing parent folders are created first. The mkdirs result is not checked; if it fails,
        // the FileWriter constructor throws, and that error is reported and swallowed.
        File outFileParent = outFile.getParentFile();
        if (outFileParent != null && !outFileParent.exists())
            outFileParent.mkdirs();

        try {
            // FileWriter truncates an existing file, so the old contents are gone as soon as the
            // file opens, even if the write then fails.
            fileWriter = new FileWriter(outFile);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(gson.toJson(entries));
            bufferedWriter.flush();
            // The finally block flushes and closes again. Calls on streams that are already closed
            // may throw, and those errors are ignored.
            bufferedWriter.close();

        } catch (Throwable th) {
            CrashReporter.report(th);
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.flush();
                } catch (Throwable sub) {
                }
                try {
                    bufferedWriter.close();
                } catch (Throwable sub) {
                }
            }
            if (fileWriter != null) {
                try {
                    fileWriter.flush();
                } catch (Throwable sub) {
                }
                try {
                    fileWriter.close();
                } catch (Throwable sub) {
                }
            }
        }
    }

    /**
     * Returns null if the file is missing, unreadable or not valid JSON for tClass. An empty file
     * also gives null, because readLine returns null and Gson maps a null string to null.
     */
    public static <T> T[] loadArray(Context context, File inputFile, Class<T[]> tClass) throws Throwable {
        if (context == null)
            throw new Throwable("null context");
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;

        try {
            fileReader = new FileReader(inputFile);
            bufferedReader = new BufferedReader(fileReader);
            // Reading one line is enough because saveList writes compact Gson output, which
            // escapes newlines inside strings and adds no line breaks.
            String json = bufferedReader.readLine();
            return gson.fromJson(json, tClass);
        } catch (Throwable it) {
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Throwable sub) {
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (Throwable sub) {
                }
            }
        }

        return null;
    }


}
