package com.raltetra.fyngeez;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.inputmethodservice.InputMethodService;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.raltetra.fyngeez.ui.KeyboardKey;
import com.raltetra.fyngeez.ui.KeyboardRow;
import com.raltetra.fyngeez.ui.KeyboardViewBase;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;

import com.raltetra.fyngeez.utils.BackgroundExecutor;

import java.io.IOException;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Shared test helpers: an EditText with EthiopicIME bound to it, taps on the keyboard view, and a
 * small HTTP server on 127.0.0.1.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** The editor last bound, and its selection and composing span as last told to the IME. */
    private static Bound current;
    private static int[] told = new int[4];

    /** The editor, the IME bound to it and its keyboard view, as Android joins them. */
    public static final class Bound {
        public Activity activity;
        public EditText edit;
        public EditorInfo info;
        public InputConnection connection;
        public EthiopicIME ime;
        public View inputView;
        public KeyboardViewBase keyboard;

        public String text() {
            return edit.getText().toString();
        }
    }

    /** An EditText of the given inputType (0 keeps the default text type) with the IME shown on it. */
    public static Bound bind(int inputType) {
        Bound b = new Bound();
        b.activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        b.edit = new EditText(b.activity);
        if (inputType != 0)
            b.edit.setInputType(inputType);
        b.activity.setContentView(b.edit);
        b.edit.requestFocus();
        // The editor's window has focus, so key events the IME sends reach it.
        ((ShadowViewRootImpl) Shadow.extract(b.edit.getViewRootImpl())).callWindowFocusChanged(true);
        b.info = new EditorInfo();
        b.connection = b.edit.onCreateInputConnection(b.info);
        b.info.packageName = b.activity.getPackageName(); // the system fills it in on a device
        // Like nearly every touch device, this one tracks each finger apart.
        Shadows.shadowOf(b.activity.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT, true);
        b.ime = Robolectric.setupService(EthiopicIME.class);
        current = b;
        told = selection(b);
        startInput(b);
        return b;
    }

    /** Starts input on the bound editor again, as Android does when the field gains focus. */
    public static void startInput(Bound b) {
        ((InputMethod) b.ime.onCreateInputMethodInterface()).startInput(b.connection, b.info);
        b.inputView = b.ime.onCreateInputView();
        b.ime.setInputView(b.inputView);
        b.ime.onStartInputView(b.info, false);
        layout(b.inputView, 720);
        b.keyboard = b.inputView.findViewById(com.fs.tigrigna.keyboard.R.id.keyboard);
        settle();
        draw(b.keyboard);
    }

    /**
     * Moves the input view into a shown activity window (the IME's own window can't be shown under
     * Robolectric), so the key preview layer and popups attach as on a device.
     */
    public static Bound show(Bound b) {
        ((android.view.ViewGroup) b.inputView.getParent()).removeView(b.inputView);
        Robolectric.buildActivity(Activity.class).setup().visible().get().setContentView(b.inputView);
        idle();
        draw(b.keyboard);
        return b;
    }

    /** Draws the view once: key positions are computed when the keyboard view first draws. */
    public static void draw(View v) {
        if (v.getWidth() > 0 && v.getHeight() > 0)
            v.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                    android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** Measures and lays out the view at the width, its height as it asks. */
    public static void layout(View v, int width) {
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits until the app's background pool (BackgroundExecutor: auto-caps, dictionary loads...)
     * has finished its tasks and the main looper has run what they posted.
     */
    public static void settle() {
        ThreadPoolExecutor pool;
        try {
            Field f = BackgroundExecutor.class.getDeclaredField("executor");
            f.setAccessible(true);
            pool = (ThreadPoolExecutor) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        int quiet = 0;
        for (int i = 0; i < 1000 && quiet < 3; i++) {
            idle();
            if (pool.getActiveCount() == 0 && pool.getCompletedTaskCount() == pool.getTaskCount()) {
                quiet++;
            } else {
                quiet = 0;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        tellSelection();
    }

    private static int[] selection(Bound b) {
        android.text.Editable t = b.edit.getText();
        return new int[]{android.text.Selection.getSelectionStart(t), android.text.Selection.getSelectionEnd(t),
                android.view.inputmethod.BaseInputConnection.getComposingSpanStart(t),
                android.view.inputmethod.BaseInputConnection.getComposingSpanEnd(t)};
    }

    /** Tells the IME where the editor's cursor and composing span now are, as Android does. */
    private static void tellSelection() {
        if (current == null || current.ime.getApplication() != org.robolectric.RuntimeEnvironment.getApplication())
            return;
        int[] now = selection(current);
        if (!java.util.Arrays.equals(now, told)) {
            current.ime.onUpdateSelection(told[0], told[1], now[0], now[1], now[2], now[3]);
            told = now;
            idle();
        }
    }

    /** Runs delayed main-looper work due within the given time. */
    public static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** A finger down and up at (x, y) on the view. */
    public static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The first key of the keyboard shown whose code (or first label char) is the given one. */
    public static KeyboardKey findKey(KeyboardViewBase keyboard, int code) {
        for (KeyboardRow row : keyboard.getKeyboard().getRows()) {
            if (row.keys == null)
                continue;
            for (KeyboardKey k : row.keys) {
                if (k.getCode() == code)
                    return k;
            }
        }
        throw new AssertionError("no key with code " + code);
    }

    /** Taps the centre of the key with the code on the keyboard view, as last drawn. */
    public static void tapKey(KeyboardViewBase keyboard, int code) {
        draw(keyboard);
        KeyboardKey k = findKey(keyboard, code);
        tap(keyboard, k.left + k.width / 2, k.top + k.height / 2);
    }

    /** Types each char of the text through its key. */
    public static void type(KeyboardViewBase keyboard, String text) {
        for (int i = 0; i < text.length(); i++)
            tapKey(keyboard, text.charAt(i));
    }

    /**
     * Serves the given paths (e.g. "/apps.xml") with their bytes on 127.0.0.1 at a free port. Stop
     * it with stop(0). Its base address is "http://127.0.0.1:" + server.getAddress().getPort().
     */
    public static HttpServer serve(final Map<String, byte[]> files) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
