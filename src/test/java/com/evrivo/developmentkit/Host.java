package com.evrivo.developmentkit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import accessreader.AccessReader;

import java.lang.reflect.Field;
import java.lang.reflect.Array;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The plugin's host under Robolectric: a Cordova app's activity, its web view, and the bridge
 * that cordova.exec uses from the page. Outside the phone: the user's permission grant, readers
 * (the stand-in), taps on the phone and the passing of time.
 */
public class Host {
    public static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.WAKE_LOCK};

    /** What a Cordova app's MainActivity does. */
    public static class HostActivity extends CordovaActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            loadUrl(launchUrl);
        }

        CordovaWebView webView() {
            return appView;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final HostActivity activity;
    private final WebView webView;
    private final ExposedJsApi bridge;
    private final int secret;
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Map<String, AccessReader> readers = new HashMap<>();
    /** How many of each reader's receipts were handed back. */
    private final Map<String, Integer> shown = new HashMap<>();
    ServiceController<TaptapService> service;
    private int callbacks;
    private int toasts;

    public Host() throws Exception {
        // A new process: the SDK's static state starts empty.
        reset(ArcBlue.class, "instance");
        reset(TaptapService.class, "busyTaptap", "instance_", "running_", "tapStartLevel_", "tapHoldLevel_",
                "tapReleaseLevel_", "tapFinishLevel_", "holdTimeout_", "tapTimeout_");
        // The phone: Bluetooth LE on, an accelerometer.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((SensorManager) app.getSystemService(SensorManager.class)).addSensor(accelerometer);

        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        webView = (WebView) activity.webView().getView();
        String page = activity.webView().getUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, page, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        // cordova.js opens the bridge with gap_init and gets the secret back.
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, page, "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    private static void reset(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, Array.get(Array.newInstance(field.getType(), 1), 0));
        }
    }

    /** cordova.exec(success, error, "ARCBlueMobilePlugin", action, args) */
    public List<String> exec(String action, String args) throws Exception {
        List<String> out = new ArrayList<>();
        unpack(bridge.exec(secret, "ARCBlueMobilePlugin", action, "ARCBlueMobilePlugin" + (++callbacks), args), out);
        out.addAll(settle());
        return out;
    }

    /** Runs what is due, then hands back what reached the page, the toasts and notifications. */
    public List<String> settle() throws Exception {
        List<String> out = new ArrayList<>();
        for (int quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idle();
            int before = out.size();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(TaptapService.class.getName())
                    && !TaptapService.isRunning()) {
                // Android starts the service that activate asked for.
                service = Robolectric.buildService(TaptapService.class, started).create().startCommand(0, 1);
                Notification n = shadowOf(service.get()).getLastForegroundNotification();
                out.add("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + ": "
                        + n.extras.getString(Notification.EXTRA_TEXT));
            }
            unpack(bridge.retrieveJsMessages(secret, false), out);
            for (Map.Entry<String, AccessReader> reader : readers.entrySet()) {
                List<String> received = reader.getValue().received;
                for (int i = shown.getOrDefault(reader.getKey(), 0); i < received.size(); i++) {
                    out.add("reader " + reader.getKey() + ": " + received.get(i));
                }
                shown.put(reader.getKey(), received.size());
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                out.add("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (out.size() == before) {
                quiet++;
                Thread.sleep(10);
            } else {
                quiet = 0;
            }
        }
        return out;
    }

    /** The bridge's messages, each behind its length. */
    private static void unpack(String messages, List<String> out) {
        for (int i = 0; messages != null && i < messages.length(); ) {
            int space = messages.indexOf(' ', i);
            int end = space + 1 + Integer.parseInt(messages.substring(i, space));
            out.add(messages.substring(space + 1, end));
            i = end;
        }
    }

    /** The user allows what the plugin asked for. */
    public void grant() {
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /** A reader advertises twice, as it repeats its advertisement. */
    public List<String> near(String name, String siteCode, int distanceCm, int rssi, boolean taptap, String... allowedCards) throws Exception {
        AccessReader reader = readers.get(name);
        if (reader == null) {
            reader = new AccessReader(String.format("D2:00:00:00:00:%02X", readers.size() + 1), name, siteCode, distanceCm, taptap, allowedCards);
            readers.put(name, reader);
        }
        reader.advertise(rssi);
        reader.advertise(rssi);
        return settle();
    }

    /** Taps on the phone, each a jolt of one sample, 200 ms apart, with 400 ms at rest before and after. */
    public List<String> tap(int taps) throws Exception {
        rest(20);
        for (int i = 0; i < taps; i++) {
            sample(9.8f + 30);
            rest(9);
        }
        rest(20);
        return settle();
    }

    private void rest(int samples) {
        for (int i = 0; i < samples; i++) {
            sample(9.8f);
        }
    }

    /** One accelerometer sample, 20 ms after the last. */
    private void sample(float z) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        shadowOf((SensorManager) app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, z}).build());
    }

    public List<String> pause(long seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return settle();
    }

    /** The card server's answer, handed to the verifier as the worker does on success. */
    public List<String> card(String json) throws Exception {
        new OnlineVerificationForScode(ArcBlue.getInstance(app), true).onServerResponseReceived(json);
        return settle();
    }
}
