/*
 * Drives MainActivity's three method channels under Robolectric and checks their side effects:
 * toasts, moving the task to the back, and Downloads rows and bytes. The test object is itself the
 * MethodChannel.Result, so send opens a channel on the activity's engine messenger, invokes a
 * method and returns the text its callback stored in reply. Results become their String value,
 * errors become "code: message" and not-implemented calls become a fixed phrase. StartExample runs
 * all three calls on one instance with arguments taken from system properties and prints what
 * happened.
 */
package com.cyrezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest implements MethodChannel.Result {

    /**
     * JUnit builds a new instance per test, so every test gets its own activity; setup() runs
     * onCreate, which hands the engine to configureFlutterEngine before any call is sent.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowContentResolver resolver = Shadows.shadowOf(activity.getContentResolver());
    private final ByteArrayOutputStream saved = new ByteArrayOutputStream();
    private String reply;

    {
        // Bytes the activity writes to the Downloads item with id 1 are kept in saved, which the
        // save tests read back.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved);
    }

    @Test
    public void showToast() {
        assertEquals("true", send(activity.toastChannel, "showToast", Map.of("message", "Hi", "length", "long")));
        assertEquals("Hi", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void showToastNeedsAMessageAndIsShortUnlessLong() {
        assertEquals("INVALID_ARGUMENT: Message cannot be null",
                send(activity.toastChannel, "showToast", Map.of("length", "long")));
        // Robolectric clears toasts between tests, so null here means the failed call showed none.
        assertNull(ShadowToast.getLatestToast());
        // Only the exact value long selects LONG; Long falls back to SHORT.
        send(activity.toastChannel, "showToast", Map.of("message", "Hi", "length", "Long"));
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void moveToBackground() {
        assertEquals("true", send(activity.backgroundChannel, "moveToBackground", null));
        assertTrue(Shadows.shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void saveToDownloads() throws Exception {
        assertEquals("true", save(Map.of("sourcePath", source(), "fileName", "a.txt", "mimeType", "text/plain")));
        // The row is inserted pending in the Download folder, then updated to is_pending=0 after
        // the bytes are copied.
        assertEquals("_display_name=a.txt mime_type=text/plain is_pending=1 relative_path=Download",
                resolver.getInsertStatements().get(0).getContentValues().toString());
        assertEquals("abc", saved.toString());
        assertEquals("is_pending=0", resolver.getUpdateStatements().get(0).getContentValues().toString());
    }

    @Test
    public void saveToDownloadsDefaultsTheTypeAndReportsBadArguments() throws Exception {
        save(Map.of("sourcePath", source(), "fileName", "a"));
        assertEquals("application/octet-stream",
                resolver.getInsertStatements().get(0).getContentValues().get(MediaStore.MediaColumns.MIME_TYPE));
        // split(":")[0] keeps the code from the "code: message" text that error builds.
        assertEquals("INVALID_ARGUMENT", save(Map.of("sourcePath", source())).split(":")[0]);
        assertEquals("FILE_NOT_FOUND", save(Map.of("sourcePath", "/missing", "fileName", "a")).split(":")[0]);
        // Only the first call reached an insert; both failures stopped before adding a row.
        assertEquals(1, resolver.getInsertStatements().size());
    }

    @Test
    public void eachChannelLeavesOtherMethodsNotImplemented() {
        for (String channel : List.of(activity.toastChannel, activity.backgroundChannel, activity.fileSaverChannel)) {
            assertEquals("not implemented", send(channel, "other", null));
        }
    }

    private String save(Object arguments) {
        return send(activity.fileSaverChannel, "saveToDownloads", arguments);
    }

    private static String source() throws Exception {
        // Each call writes abc to a new temporary file and returns its path.
        return Files.writeString(Files.createTempFile("source", ".txt"), "abc").toString();
    }

    private String send(String channel, String method, Object arguments) {
        new MethodChannel(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger(), channel)
                .invokeMethod(method, arguments, this);
        // The stub channel runs the handler synchronously, so a handler that answers at once has
        // filled reply by now.
        return reply;
    }

    @Override
    public void success(Object result) {
        // Boolean true becomes "true" and a null result becomes "null".
        reply = String.valueOf(result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply = errorCode + ": " + errorMessage;
    }

    @Override
    public void notImplemented() {
        reply = "not implemented";
    }

    /** The start (see README), which the plain test run leaves out. */
    @RunWith(RobolectricTestRunner.class)
    public static class StartExample {

        @Test
        public void start() {
            Map<Object, Object> arguments = new HashMap<>(System.getProperties());
            // Only these five keys, given as -D system properties, reach the calls; absent ones
            // are simply missing from the map.
            arguments.keySet().retainAll(List.of("message", "length", "sourcePath", "fileName", "mimeType"));
            // A fresh instance supplies its own activity, resolver and saved buffer, since this
            // nested class has none.
            MainActivityTest host = new MainActivityTest();
            String replies = "showToast: " + host.send(host.activity.toastChannel, "showToast", arguments)
                    + "\nmoveToBackground: " + host.send(host.activity.backgroundChannel, "moveToBackground", null)
                    + "\nsaveToDownloads: " + host.save(arguments);
            Toast toast = ShadowToast.getLatestToast();
            System.out.println(replies + "\nToast: " + (toast == null ? "none" : ShadowToast.getTextOfLatestToast()
                    + (toast.getDuration() == Toast.LENGTH_LONG ? " (long)" : " (short)"))
                    + "\nTask moved to back: " + Shadows.shadowOf(host.activity).isTaskMovedToBack()
                    + "\nDownloads row: " + host.resolver.getInsertStatements().stream()
                            .map(row -> row.getContentValues()).toList()
                    + "\nBytes saved: " + host.saved);
        }
    }
}
