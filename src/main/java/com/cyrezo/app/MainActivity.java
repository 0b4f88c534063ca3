/*
 * Connects three Flutter method channels to Android features: showing a toast, sending the app's
 * task to the background, and copying a file into the public Downloads collection through
 * MediaStore. configureFlutterEngine registers one handler per channel on the engine's binary
 * messenger. Each handler checks the method name and answers notImplemented for any other name.
 * The save handler inserts a MediaStore row, streams the source file into it, and on Android 10
 * and later then clears the pending flag; if anything throws, it deletes the row it inserted.
 */
package com.cyrezo.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MainActivity extends FlutterActivity {

    /**
     * The Dart side must use these exact strings as channel names, or its calls never reach the
     * handlers below.
     */
    public final String toastChannel = "toastPlatform";
    public final String backgroundChannel = "app/background";
    public final String fileSaverChannel = "app/fileSaver";

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                toastChannel
        ).setMethodCallHandler((call, result) -> handleShowToast(this, call, result));

        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                backgroundChannel
        ).setMethodCallHandler((call, result) -> handleMoveToBackground(this, call, result));

        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                fileSaverChannel
        ).setMethodCallHandler((call, result) -> handleSaveToDownloads(this, call, result));
    }

    public static final void handleShowToast(MainActivity context, MethodCall call, MethodChannel.Result result) {
        if ("showToast".equals(call.method)) {
            String message = call.argument("message");
            String length = call.argument("length");

            if (message != null) {
                // Any length other than "long", including a missing one, gives a short toast.
                int duration = "long".equals(length) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
                Toast.makeText(context, message, duration).show();
                result.success(true);
            } else {
                result.error("INVALID_ARGUMENT", "Message cannot be null", null);
            }
        } else {
            result.notImplemented();
        }
    }

    public static final void handleMoveToBackground(MainActivity context, MethodCall call, MethodChannel.Result result) {
        if ("moveToBackground".equals(call.method)) {
            // Passing true moves the task back even when this activity is not its root; the
            // activity is not finished.
            context.moveTaskToBack(true);
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    public static final void handleSaveToDownloads(MainActivity context, MethodCall call, MethodChannel.Result result) {
        if (!"saveToDownloads".equals(call.method)) {
            result.notImplemented();
            return;
        }

        String sourcePath = call.argument("sourcePath");
        String fileName = call.argument("fileName");
        String mimeType = call.argument("mimeType");

        // A missing MIME type falls back to a generic binary type, so only the path and name are
        // required.
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }

        if (sourcePath == null || fileName == null) {
            result.error("INVALID_ARGUMENT", "sourcePath and fileName are required", null);
            return;
        }

        Uri uri = null;
        try {
            File sourceFile = new File(sourcePath);
            // The check runs before any MediaStore insert, so a bad path leaves no empty Downloads
            // entry behind.
            if (!sourceFile.exists()) {
                result.error("FILE_NOT_FOUND", "Source file does not exist", null);
                return;
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

            int sdkVersion = Build.VERSION.SDK_INT;
            // From Android 10, the entry is placed by relative path and marked pending so other
            // apps don't see it half-written. Older versions take an absolute DATA path, e.g.
            // fileName "a.pdf" gives the public Downloads directory plus "/a.pdf".
            if (sdkVersion >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            } else {
                values.put(MediaStore.MediaColumns.DATA,
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName);
            }

            ContentResolver resolver = context.getContentResolver();
            Uri collection = sdkVersion >= Build.VERSION_CODES.Q
                    ? MediaStore.Downloads.EXTERNAL_CONTENT_URI : MediaStore.Files.getContentUri("external");
            // uri is declared outside the try so the catch block can remove the row if the copy
            // later fails.
            uri = resolver.insert(collection, values);

            if (uri == null) {
                result.error("INSERT_FAILED", "Failed to create MediaStore entry", null);
                return;
            }

            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out != null) {
                    try (InputStream in = new FileInputStream(sourceFile)) {
                        writeToOutputStream(in, out);
                    }
                }
            }

            // Clear the pending flag so the finished download becomes visible
            if (sdkVersion >= Build.VERSION_CODES.Q) {
                // Clearing first makes the update change only the pending flag, not the name, type
                // or path set earlier.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            }

            result.success(true);
        } catch (Exception e) {
            if (uri != null) {
                // Removes the entry inserted above so a failed copy leaves no partial file in
                // Downloads.
                context.getContentResolver().delete(uri, null, null);
            }
            result.error("SAVE_FAILED", e.getMessage(), null);
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. It neither flushes nor closes either
     * stream; the caller's try-with-resources blocks close both.
     */
    private static void writeToOutputStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
        }
    }
}
