/*
 * Returns an id made once per installation: a random UUID written to a file in the app's internal
 * files directory, then cached in a static field. The method is synchronized, so two threads
 * making the first call at once write and read the file only once.
 */
package com.caltenor.ai.mdisdk.sentry.android.core;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * An id made once per installation and kept in the app's files directory.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";
    /**
     * Null until a call reads a non-null line; later calls return this value without touching the
     * file.
     */
    private static String installationId;

    /**
     * Throws RuntimeException when the file can't be read or written.
     */
    public static synchronized String id(Context context) throws RuntimeException {
        if (installationId == null) {
            File file = new File(context.getFilesDir(), INSTALLATION);
            try {
                // Writes only when the file is absent, so the id survives process restarts.
                if (!file.exists()) {
                    try (OutputStream out = new FileOutputStream(file)) {
                        out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
                    }
                }
                // Always reads the value back, even just after writing, so the cached id is
                // exactly what is stored. An empty file gives a null line, and the next call reads
                // it again.
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    installationId = reader.readLine();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return installationId;
    }
}
