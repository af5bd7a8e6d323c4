/*
 * A single instance per process ties the SDK together, and card lists and settings are read from
 * and written to AppSettings on every call, with no cache in memory. A running BLE scan puts each
 * reader's latest advertisement into the devices map and tells the DeviceListeners. When a
 * reader's RSSI first reaches its threshold, the active cards of that reader's site code go to the
 * authentication listener. Each exchange targets the strongest reader heard recently and runs as a
 * chain of GATT callbacks: connect, discover, write, read, disconnect. Every step is reported to
 * both listener lists, and the outcome is left in lastResult.
 */
package com.evrivo.developmentkit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK: the card store, settings, the reader scan and the exchanges with readers. One
 * instance per process.
 */
public class ArcBlue {
    /** Result codes of getLastResult; any other value is the status byte a reader answered. */
    public static final int RESULT_NONE = 0;
    /**
     * A reader's status byte is stored unsigned, from 0 to 255, in the same field as these codes.
     */
    public static final int RESULT_CONNECTED = 5;
    public static final int RESULT_NO_SITE_CARD = 6;
    public static final int RESULT_NO_DEVICE = 7;
    public static final int RESULT_BLUETOOTH_OFF = 12;
    public static final int RESULT_CONNECTION_LOST = 18;

    /** The mode of a detection by distance. */
    public static final int MODE_PROXIMITY = 0;

    /**
     * Each exchange looks up this service and characteristic on the reader, and a reader without
     * the service is disconnected before anything is written.
     */
    static final UUID SERVICE_UUID = UUID.fromString("8d1e0001-6c0a-4c3b-9a52-1f0d2e4b7a10");
    static final UUID CHARACTERISTIC_UUID = UUID.fromString("8d1e0002-6c0a-4c3b-9a52-1f0d2e4b7a10");
    /**
     * Each written frame starts with one of these bytes, and only OP_AUTHENTICATE leads to
     * onAuthenticationCompleted.
     */
    static final byte OP_AUTHENTICATE = 1;
    static final byte OP_REMOTE = 2;
    static final byte OP_TRANSFER = 3;

    /** A reader counts as near for this long after its last advertisement. */
    static final long NEARBY_MS = 10000;

    public static class Session {
        public long lastToastTime;
    }

    /**
     * Set once by getInstance and then kept for the life of the process.
     */
    private static ArcBlue instance;

    private final Context context;
    /** Created by activate; null before. */
    public Session session;
    /**
     * Package-visible so that OnlineVerificationForScode can call it; it may be null, and every
     * caller shown checks for null first.
     */
    OnVcardOnlineEvent onlineListener;
    private OnAuthenticationEvent authListener;
    /**
     * Copy-on-write lists let listeners be added or removed while a callback is looping over them,
     * because each loop works on a snapshot.
     */
    private final List<DeviceListener> deviceListeners = new CopyOnWriteArrayList<>();
    private final List<BleCommListener> commListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by Bluetooth address, and each advertisement replaces the entry, so the map holds each
     * reader's latest RSSI and seenAt. Entries are never removed, and nearest skips stale ones by
     * their age.
     */
    private final Map<String, BleDevice> devices = new HashMap<>();
    private ScanCallback scanCallback;
    TaptapService service;
    /**
     * Written by the scan callback, by the GATT callbacks and by FeatureChecker.cleanUp, so it
     * only ever holds the most recent outcome.
     */
    int lastResult = RESULT_NONE;

    private ArcBlue(Context context) {
        this.context = context;
    }

    public static synchronized ArcBlue getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used, as its application context, and the context
            // argument of later calls is ignored.
            instance = new ArcBlue(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Opens a session and starts TaptapService in the foreground.
     */
    public void activate() {
        // Each call replaces any earlier Session with a new one.
        session = new Session();
        try {
            context.startForegroundService(new Intent(context, TaptapService.class));
        } catch (RuntimeException e) {
            if (onlineListener != null) {
                onlineListener.OnServiceStartError(context);
            }
        }
    }

    public void setOnVcardDownloadedListener(OnVcardOnlineEvent listener) {
        onlineListener = listener;
    }

    public void setOnAuthenticationEventListener(OnAuthenticationEvent listener) {
        authListener = listener;
    }

    public void addListener(DeviceListener listener) {
        deviceListeners.add(listener);
    }

    public void removeListener(DeviceListener listener) {
        deviceListeners.remove(listener);
    }

    public void addListener(BleCommListener listener) {
        commListeners.add(listener);
    }

    public void removeListener(BleCommListener listener) {
        commListeners.remove(listener);
    }

    public int getLastResult() {
        return lastResult;
    }

    // Cards

    public List<Vcard> getVcardList() {
        List<Vcard> cards = new ArrayList<>();
        try {
            // The stored JSON is parsed again on each call, so the returned list is a fresh copy;
            // changes to it are kept only if saveCards is called.
            JSONArray stored = new JSONArray(AppSettings.getCards(context));
            for (int i = 0; i < stored.length(); i++) {
                cards.add(new Vcard(stored.getJSONObject(i)));
            }
        } catch (JSONException e) {
            ErrorReporter.report(context, 2);
        }
        return cards;
    }

    void saveCards(List<Vcard> cards) {
        JSONArray stored = new JSONArray();
        for (Vcard card : cards) {
            // Each card's own JSON object is stored, so any keys the server merged into it are
            // kept as they are.
            stored.put(card.json);
        }
        AppSettings.setCards(context, stored.toString());
    }

    /** The active cards, of one site code or, with null, of all. */
    private List<Vcard> activeCards(String siteCode) {
        List<Vcard> cards = new ArrayList<>();
        for (Vcard card : getVcardList()) {
            // Only STATUS_ACTIVE cards count, and a null siteCode matches every card. A card whose
            // site code is null never matches a non-null siteCode.
            if (card.getStatus() == Vcard.STATUS_ACTIVE && (siteCode == null || siteCode.equals(card.getSiteCode()))) {
                cards.add(card);
            }
        }
        return cards;
    }

    public List<Vcard> getTransferableCardList() {
        return activeCards(null);
    }

    void removeRevoked() {
        List<Vcard> cards = getVcardList();
        List<Vcard> kept = new ArrayList<>();
        for (Vcard card : cards) {
            if (card.getStatus() != Vcard.STATUS_REVOKED) {
                kept.add(card);
            }
        }
        // Saves and notifies only when at least one card was dropped, so an unchanged list causes
        // no write and no onVcardsRevoked.
        if (kept.size() < cards.size()) {
            saveCards(kept);
            if (onlineListener != null) {
                onlineListener.onVcardsRevoked();
            }
        }
    }

    /** The worker's handlers need the main looper. */
    private static void onMain(Runnable task) {
        // The task runs inline when already on the main thread, so it is synchronous there and
        // runs later when called from any other thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /**
     * Asks the card server for the card of that number at that site. The answer ends with
     * onVcardDownloadEnd.
     */
    public void downloadVcard(final String siteCode, final String cardNumber, int n) {
        onMain(new Runnable() {
            public void run() {
                if (onlineListener != null) {
                    onlineListener.onVcardDownloadStart();
                }
                // With download set to true, the server's answer may add a card that is not stored
                // yet, and the download always ends with onVcardDownloadEnd.
                new OnlineWorkerForScode(new OnlineVerificationForScode(ArcBlue.this, true), context, siteCode, null);
                OnlineWorkerForScode.startVerification(cardNumber);
            }
        });
    }

    /**
     * Removes the revoked cards now, and asks the card server for the status of the others.
     */
    public void forceRunRevoke() {
        onMain(new Runnable() {
            public void run() {
                // Revoked cards are removed before the loop, so status requests go out only for
                // the cards that are left.
                removeRevoked();
                for (Vcard card : getVcardList()) {
                    // With download set to false, each answer only updates cards that are already
                    // stored, and removeRevoked runs again once that answer is saved.
                    new OnlineWorkerForScode(new OnlineVerificationForScode(ArcBlue.this, false), context, card.getSiteCode(), null);
                    OnlineWorkerForScode.startStatusCheck(card.getDataBytesOnly());
                }
            }
        });
    }

    // Settings

    public Thresholds getThresholds() {
        String json = AppSettings.getThresholds(context);
        // fromJson also returns null for malformed text, so callers get null both before any
        // setThresholds and when the stored data is bad.
        return json == null ? null : Thresholds.fromJson(json);
    }

    public void setThresholds(Thresholds thresholds) {
        // Stored as a JSON array of ten ints. onAdvertisement reads it again for every
        // advertisement, so a change applies from the next one.
        AppSettings.setThresholds(context, thresholds.toJson());
    }

    private TaptapService runningService() {
        // service is set by ServiceBinder, and it is used only while TaptapService reports that it
        // is running.
        return TaptapService.isRunning() ? service : null;
    }

    public void turnTaptapOn() {
        setTaptap(true);
    }

    public void turnTaptapOff() {
        setTaptap(false);
    }

    private void setTaptap(boolean enabled) {
        // The setting is saved first so that a service started later reads it, and a service that
        // is already running is also told at once.
        AppSettings.setTaptapEnabled(context, enabled);
        TaptapService running = runningService();
        if (running != null) {
            running.onTaptapEnable(enabled);
        }
    }

    public boolean isTaptapEnabled() {
        return AppSettings.isTaptapEnabled(context);
    }

    public void setTaptapSensitivityLevel(int level) {
        AppSettings.setTaptapSensitivity(context, level);
        TaptapService running = runningService();
        if (running != null) {
            running.onTaptapSensitivity(level);
        }
    }

    public int getTaptapSensitivityLevel() {
        return AppSettings.getTaptapSensitivity(context);
    }

    public void turnNfcFeatureOn() {
        // Only the stored flag changes here, and unlike the TapTap settings, no running service is
        // told.
        AppSettings.setNfcEnabled(context, true);
    }

    public void turnNfcFeatureOff() {
        AppSettings.setNfcEnabled(context, false);
    }

    public boolean isNfcEnabled() {
        return AppSettings.isNfcEnabled(context);
    }

    // Scan

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the system has no Bluetooth manager, and isBluetoothEnabled treats that as
        // Bluetooth being off.
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public void startScan() {
        // A non-null callback marks a scan in progress, so a second call does nothing. With
        // Bluetooth off no scan starts, and nothing reports that.
        if (scanCallback != null || !isBluetoothEnabled()) {
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onAdvertisement(result);
            }
        };
        adapter().getBluetoothLeScanner().startScan(scanCallback);
    }

    public void stopScan() {
        // With Bluetooth off the scanner is not reached, but the callback is still cleared so that
        // the next startScan can begin again.
        BluetoothLeScanner scanner = isBluetoothEnabled() ? adapter().getBluetoothLeScanner() : null;
        if (scanCallback != null && scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    void restartScan(AutoRestartMode mode) {
        // Only a running scan is restarted. The listeners hear onBleCommAutoRestart even when
        // startScan then finds Bluetooth off and returns without scanning.
        if (scanCallback == null) {
            return;
        }
        stopScan();
        startScan();
        for (BleCommListener listener : commListeners) {
            listener.onBleCommAutoRestart(mode);
        }
    }

    private void onAdvertisement(ScanResult result) {
        // An advertisement without the readers' manufacturer data gives null and is ignored.
        BleDevice device = BleDevice.from(result);
        if (device == null) {
            return;
        }
        // put returns the previous entry for this address. That entry tells a new reader from an
        // update, and it supplies the earlier RSSI for the crossing test below.
        BleDevice known = devices.put(device.getAddress(), device);
        for (DeviceListener listener : deviceListeners) {
            if (known == null) {
                listener.onNewDeviceFound(device);
            } else {
                listener.onUpdateDeviceFound(device);
            }
        }
        // A reader is detected when it comes within its threshold, not again while it stays.
        Thresholds thresholds = getThresholds();
        // Example: with a threshold of -60, readings of -70 and then -58 trigger once, at -58. A
        // following -55 does not trigger again; a new trigger needs a reading below -60 first.
        // With no thresholds stored, nothing ever triggers.
        if (isWithinThreshold(thresholds, device) && (known == null || !isWithinThreshold(thresholds, known))) {
            List<Vcard> cards = activeCards(device.getSiteCode());
            if (cards.isEmpty()) {
                // When no active card has the reader's site code, the result is recorded and no
                // listener is called.
                lastResult = RESULT_NO_SITE_CARD;
            } else if (authListener != null) {
                authListener.onAuthenticationEventDetected(cards, MODE_PROXIMITY);
            }
        }
    }

    private static boolean isWithinThreshold(Thresholds thresholds, BleDevice device) {
        // A reading exactly at the threshold counts as within it; for example, an RSSI of -60
        // against a threshold of -60 passes, while -61 does not.
        return thresholds != null && device.getRssi() >= thresholds.valueFor(device.getName(), device.getDistance());
    }

    /** The strongest reader heard within NEARBY_MS, or null. */
    private BleDevice nearest() {
        BleDevice nearest = null;
        for (BleDevice device : devices.values()) {
            // seenAt is set when the BleDevice is built, so the age is the time since the reader's
            // latest advertisement; exactly NEARBY_MS still counts. On equal RSSI, the device met
            // first in the map's iteration order is kept.
            if (System.currentTimeMillis() - device.seenAt <= NEARBY_MS
                    && (nearest == null || device.getRssi() > nearest.getRssi())) {
                nearest = device;
            }
        }
        return nearest;
    }

    public boolean isDeviceNearby() {
        return nearest() != null;
    }

    // Exchanges with the nearest reader

    /** Each card as its length and its Data bytes. */
    private static byte[] encode(List<Vcard> cards) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Vcard card : cards) {
            byte[] data = card.dataBytes();
            // ByteArrayOutputStream.write keeps only the low 8 bits, so each card's Data must be
            // at most 255 bytes for its length prefix to be right. For example, cards with 3 and 2
            // data bytes encode as 03 a b c 02 d e.
            out.write(data.length);
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    private static byte[] prefixed(byte head, byte[] tail) {
        byte[] bytes = new byte[tail.length + 1];
        // For example, head 7 and tail {1,2} give {7,1,2}, and an empty tail gives just {7}.
        bytes[0] = head;
        System.arraycopy(tail, 0, bytes, 1, tail.length);
        return bytes;
    }

    public void authenticate(List<Vcard> cards, int mode) {
        // An empty list sends nothing. The first card is the one whose conf name
        // onAuthenticationCompleted reports.
        if (cards.isEmpty()) {
            return;
        }
        // The frame is the op, then the mode, then the encoded cards; for a proximity
        // authentication it is [1, 0, len, data...].
        exchange(OP_AUTHENTICATE, prefixed((byte) mode, encode(cards)), cards.get(0));
    }

    public void connectDeviceForRemote(Vcard card, byte button) {
        // The frame is [2, button, card Data] with no length byte, because only one card is sent.
        exchange(OP_REMOTE, prefixed(button, card.dataBytes()), card);
    }

    public void initiateCardsTransfer(List<Vcard> cards) {
        // No card is passed, since exchange reads its card argument only for OP_AUTHENTICATE.
        exchange(OP_TRANSFER, encode(cards), null);
    }

    /**
     * One GATT exchange: connect, write [op, payload], read the reader's status byte, disconnect.
     */
    private void exchange(final byte op, byte[] payload, final Vcard card) {
        // These early returns set lastResult synchronously and call no listener. Everything after
        // connectGatt is reported through the callbacks.
        if (!isBluetoothEnabled()) {
            lastResult = RESULT_BLUETOOTH_OFF;
            return;
        }
        // The target is the strongest reader heard within the last NEARBY_MS at the moment of the
        // call.
        final BleDevice reader = nearest();
        if (reader == null) {
            lastResult = RESULT_NO_DEVICE;
            return;
        }
        final byte[] data = prefixed(op, payload);

        reader.getDevice().connectGatt(context, false, new BluetoothGattCallback() {
            // Becomes true only when a read arrives. A disconnect before that sets
            // RESULT_CONNECTION_LOST and is reported to listeners as interrupted.
            private boolean answered;

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    lastResult = RESULT_CONNECTED;
                    for (BleCommListener listener : commListeners) {
                        listener.onBleCommConnect();
                    }
                    for (DeviceListener listener : deviceListeners) {
                        listener.onDeviceConnect(reader);
                    }
                    // Service discovery drives the rest of the chain: services found, write, write
                    // done, read, then disconnect.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (!answered) {
                        lastResult = RESULT_CONNECTION_LOST;
                    }
                    for (DeviceListener listener : deviceListeners) {
                        listener.onDeviceDisconnect(reader);
                    }
                    for (BleCommListener listener : commListeners) {
                        listener.onBleCommDisconnected(!answered);
                    }
                    // close releases the GATT client on every disconnect, whether or not an answer
                    // was read.
                    gatt.close();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                if (service == null) {
                    // Disconnecting without a write leads to STATE_DISCONNECTED with answered
                    // still false, so the result becomes RESULT_CONNECTION_LOST.
                    gatt.disconnect();
                    return;
                }
                for (BleCommListener listener : commListeners) {
                    listener.onBleCommStart(op);
                    listener.onBleCommDataOut(op, data, data.length);
                }
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
                characteristic.setValue(data);
                // onCharacteristicWrite then reads back the same characteristic, whatever the
                // status of the write.
                gatt.writeCharacteristic(characteristic);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                gatt.readCharacteristic(characteristic);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] answer = characteristic.getValue();
                answered = true;
                // The first answer byte is the status, stored unsigned: a byte of 0xF0 becomes
                // 240, not -16.
                lastResult = answer[0] & 0xFF;
                for (BleCommListener listener : commListeners) {
                    listener.onBleCommDataIn(op, answer);
                    listener.onBleCommOpCode(op, answer[0]);
                    // The count is the frame written plus the answer read; for example, a 12-byte
                    // frame and a 1-byte answer give 13.
                    listener.onBleCommEnd(data.length + answer.length);
                }
                for (DeviceListener listener : deviceListeners) {
                    listener.onOPcodeRead(reader, op);
                    listener.onStatusUpdate(lastResult);
                }
                if (op == OP_AUTHENTICATE && authListener != null) {
                    // card is the first card that was passed to authenticate.
                    authListener.onAuthenticationCompleted(card.getConfName(), reader.getRssi(), lastResult);
                }
                // The disconnect leads back to onConnectionStateChange, which now sees answered as
                // true and closes the client.
                gatt.disconnect();
            }
        });
    }
}
