/*
 * Runs as a sticky foreground service that tracks Bluetooth LE devices through ArcBlue. While a
 * device reporting hasTaptap keeps being found, it listens to the accelerometer for a double-tap
 * pattern. onUpdateDeviceFound starts sensing and rearms a 30-second timer that stops sensing
 * unless a device is still nearby. Each accelerometer event becomes a magnitude held in a
 * five-slot ring buffer. The buffer's level drives a four-state machine whose thresholds come from
 * SensitivityCalculator, and timeouts posted on handler send it back to state 0. Completing the
 * pattern shows a toast chosen from ArcBlue's last result code.
 */
package com.evrivo.developmentkit;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

public final class TaptapService extends IntentService implements BleCommListener, DeviceListener {

    /**
     * Set by showResultToast to block re-entry. It is cleared at the end of that method unless the
     * result is 5, and also by onBleCommDisconnected.
     */
    static boolean busyTaptap;
    private Context context;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that span.
     */
    private static TaptapService instance_;

    private SecurityGuard securityGuard;

    private ArcBlue arcBlue_;

    private SensorManager sensorManager_;
    private Sensor accelerometer_;

    /**
     * 0 waits for the first tap, 1 for quiet after it, 2 for the second tap, and 3 for quiet after
     * that. Any other value is reset to 0.
     */
    private int tapState_;
    private float baselineNoise_;
    private boolean calibrationPending_;

    private static float tapStartLevel_; // level that starts tap detection
    private static float tapHoldLevel_; // quiet level after the first tap
    private static float tapReleaseLevel_; // level of the second tap
    private static float tapFinishLevel_; // quiet level after the second tap

    /**
     * Delays in milliseconds for resetTask: holdTimeout_ after a quiet phase, tapTimeout_ after a
     * tap. setSensitivity fills both.
     */
    private static int holdTimeout_;
    private static int tapTimeout_;

    /**
     * True from the start of onCreate until onDestroy; isRunning reports it.
     */
    private static boolean running_ = false;
    private Handler scanHandler_;

    /**
     * Registered in onCreate for screen on and off, and unregistered in onDestroy.
     */
    private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                ScreenStateHandler.onScreenOff(context);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                ScreenStateHandler.onScreenOn(context);
            }
        }
    };

    /**
     * Posted by restartScanTimer. If a device is still nearby, sensing continues, but the timer is
     * not rearmed until the next device update.
     */
    private Runnable scanStopTask = new Runnable() {
        public void run() {
            // Only stop TapTap if no Bluetooth device found
            if (arcBlue_ == null || !arcBlue_.isDeviceNearby()) {
                stopSensing();
            }
        }
    };

    private Handler sampleHandler = new Handler();

    /**
     * Marks calibration done and stores the current ring-buffer level as baselineNoise_.
     */
    private Runnable stopSample = new Runnable() {
        @Override
        public void run() {
            calibrationPending_ = false;
            baselineNoise_ = HttpHelper.level(samples_);
        }
    };

    /**
     * On Bluetooth off or on, it fetches the ArcBlue singleton again and stops or starts scanning.
     * Other states are ignored.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    arcBlue_ = ArcBlue.getInstance(TaptapService.this.context);
                    arcBlue_.stopScan();
                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    arcBlue_ = ArcBlue.getInstance(TaptapService.this.context);
                    arcBlue_.startScan();
                }
            }
        }
    };

    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // The four levels are filled when sensing starts, here, or by onTaptapSensitivity
            // while sensing is active.
            applyThresholds();
        }

        public void onSensorChanged(SensorEvent event) {

            long currentTime = System.currentTimeMillis();

            // Drops events under 1 ms after the last one. lastSampleTime_ starts at 0, so the
            // first event always passes.
            if (currentTime - lastSampleTime_ < 1)
                return;

            lastSampleTime_ = currentTime;

            // samples_ is a ring buffer of sampleSize_ (5) samples; sampleIndex_ cycles 0..4. The
            // level below covers the whole buffer, including samples from before the last
            // transition.
            samples_[sampleIndex_] = computeMagnitude(event, currentTime);
            // For example, an index of 4 wraps to (4 + 1) % 5 = 0.
            sampleIndex_ = (sampleIndex_ + 1) % sampleSize_;
            if (sampleCount_ < samples_.length) {
                sampleCount_++;
            }

            // Until five events have arrived, the unfilled slots still hold 0 and pull this level
            // down.
            float m = HttpHelper.level(samples_);

            switch (tapState_) {
                case 0:
                    // Waiting for tap
                    if (m > tapStartLevel_) {
                        // Arms resetTask with tapTimeout_. If quiet is not reached in time, the
                        // machine returns to state 0.
                        tapState_ = 1;
                        resetAfterWindow();
                        sampleCount_ = 0;
                    }
                    break;

                case 1:
                    // Waiting for hold
                    if (m <= tapHoldLevel_) {
                        // Arms resetTask with holdTimeout_ and records when quiet began, for the
                        // dead time in state 2.
                        tapState_ = 2;
                        resetAfterHold();
                        lastStateChangeTime_ = currentTime;
                        sampleCount_ = 0;
                    }
                    break;

                case 2:
                    // Waiting for release
                    if (currentTime - lastStateChangeTime_ < 75)
                        break;

                    if (m > tapReleaseLevel_) {
                        tapState_ = 3;
                        resetAfterWindow();
                        sampleCount_ = 0;
                    }
                    break;

                case 3:
                    // Waiting for the second tap to settle
                    if (tapFinish_ || m > tapFinishLevel_)
                        break;

                    tapFinish_ = true;
                    resetAfterHold();
                    sampleCount_ = 0;
                    // Called at most once per completed pattern, because of the tapFinish_ guard
                    // above.
                    showResultToast();
                    break;

                default:
                    tapState_ = 0;
            }
        }
    };

    public TaptapService() {
        super("TaptapService");
    }

    protected static TaptapService getInstance() {
        return instance_;
    }

    @Override
    public void onUpdateDeviceFound(BleDevice device) {
        // Devices without the feature neither rearm the timer nor start sensing.
        if (!device.hasTaptap()) {
            // Verify TapTap feature availability
            return;
        }

        // The timer is rearmed on every qualifying update. startSensing does nothing if sensing is
        // already active.
        restartScanTimer();
        startSensing();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // context must be set first: the notification, Bluetooth setup and settings reads all use
        // it. arcBlue_ must exist before ServiceBinder.bind and securityCheckStart.
        running_ = true;
        context = this;
        instance_ = this;

        // startForeground uses the notification built here, with id 2 on channel "2".
        startForegroundNotification();

        arcBlue_ = initBluetooth();

        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenStateReceiver, screenFilter);

        // Sets sensitivity_ and the timeouts only. The four levels wait until an accelerometer
        // exists.
        applySensitivity();

        // A disabled setting stops sensing. An enabled one starts nothing here, because sensing
        // begins on the first qualifying device update.
        applyEnabledState();

        // Send TapTap Service and the ArcBLE instance to the Service Binder
        ServiceBinder.bind(this, arcBlue_);

        securityCheckStart();
    }

    /**
     * The guard is created once and reused. start() is called each time this runs while the
     * setting is enabled.
     */
    protected void securityCheckStart() {
        if (AppSettings.isSecurityCheckEnabled(context)) {
            if (securityGuard == null) {
                securityGuard = new SecurityGuard(arcBlue_, context);
            }
            securityGuard.start();
        }
    }

    @Override
    public void onBleCommDisconnected(boolean taskInterupted) {
        busyTaptap = false;
    }

    private void startForegroundNotification()
    {
        String CHANNEL_ID = "2";

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "ForegroundService", NotificationManager.IMPORTANCE_HIGH);
        // attach channel to the notification manager
        notificationManager.createNotificationChannel(channel);

        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setContentTitle(getAppLabel(context))
                .setColor(1991339)
                .setSmallIcon(R.drawable.notification_icon_foreground_service)
                .setContentText(context.getResources().getString(R.string.foreground_notification_body))
                .build();

        startForeground(2, notification);
    }

    /**
     * Returns the application's label as loaded through the PackageManager.
     */
    private static String getAppLabel(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        PackageManager packageManager = context.getPackageManager();
        return applicationInfo.loadLabel(packageManager).toString();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // initBluetooth registers it only where the phone has Bluetooth LE.
        if (FeatureChecker.hasBluetoothFeature(context)) {
            unregisterReceiver(bluetoothStateReceiver);
        }

        unregisterReceiver(screenStateReceiver);

        // The casts choose the removeListener overload, since the service implements both listener
        // interfaces. They match the two addListener calls in initBluetooth.
        arcBlue_.removeListener((DeviceListener) this);

        arcBlue_.removeListener((BleCommListener) this);

        // After this, stopService finds no instance, and the resulting exception is swallowed
        // there.
        instance_ = null;

        running_ = false;

        stopSensing();

        if (securityGuard != null) {
            securityGuard.stop();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it kills the process while the
        // service is started.
        return START_STICKY;
    }

    @Override
    public void onBleCommEnd(int bytesTransferred) {
    }

    @Override
    public void onBleCommStart(byte op) {
    }

    @Override
    public void onBleCommDataOut(byte op, byte[] data, int length) {
    }

    @Override
    public void onBleCommDataIn(byte op, byte[] data) {
    }

    @Override
    public void onBleCommOpCode(byte op, byte data) {
    }

    @Override
    public void onBleCommAutoRestart(AutoRestartMode mode) {
    }

    @Override
    public void onDeviceConnect(BleDevice device) {
    }

    @Override
    public void onDeviceDisconnect(BleDevice device) {
    }

    @Override
    public void onStatusUpdate(int statusFlags) {
    }

    @Override
    public void onBleCommConnect() {
    }

    @Override
    public void onOPcodeRead(BleDevice device, byte op) {
    }

    /**
     * Only turns sensing off. Turning it on waits for the next qualifying device update.
     */
    public void onTaptapEnable(boolean taptapEnable) {
        if (!taptapEnable)
            stopSensing();
    }

    /**
     * Applies the new levels at once while sensing is active. Otherwise applyThresholds returns
     * early and startSensing picks them up later.
     */
    public void onTaptapSensitivity(int sensitivity) {
        setSensitivity(sensitivity);
        applyThresholds();

    }

    @Override
    public void onNewDeviceFound(BleDevice device) {

    }

    /**
     * Any exception is swallowed, including the one when no instance exists.
     */
    static void stopService() {
        try {
            TaptapService.getInstance().stopSelf();
        } catch (Exception e) {
        }
    }

    static boolean isRunning() {
        return running_;
    }

    private Handler handler = new Handler();

    /**
     * Returns the machine to waiting for the first tap and re-allows the result in state 3.
     */
    private Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            tapState_ = 0;
            tapFinish_ = false;
        }
    };

    private boolean tapFinish_ = false;
    private long lastStateChangeTime_ = 0;
    private int sampleCount_ = 0;
    /**
     * Used until applySensitivity replaces it in onCreate.
     */
    private int sensitivity_ = 4;
    private int sampleSize_ = 5;
    private int sampleIndex_ = 0;
    /**
     * sampleSize_ must be declared above samples_. Otherwise samples_ gets length 0 and the modulo
     * in onSensorChanged divides by zero.
     */
    private float samples_[] = new float[sampleSize_];
    /**
     * Hold the previous filtered average (accel_) and the previous high-pass value (linear_)
     * between events.
     */
    private float[] linear_ = new float[]{0, 0, 0};
    private float[] accel_ = new float[]{0, 0, 0};
    private long lastSampleTime_;

    private void applySensitivity() {
        setSensitivity(AppSettings.getTaptapSensitivity(context));
    }

    private void applyEnabledState() {
        onTaptapEnable(AppSettings.isTaptapEnabled(context));
    }

    /**
     * The calculator's results are truncated to whole milliseconds by the int casts.
     */
    private void setSensitivity(int sensitivity) {
        holdTimeout_ = (int) SensitivityCalculator.holdTimeout(sensitivity);
        tapTimeout_ = (int) SensitivityCalculator.tapTimeout(sensitivity);
        sensitivity_ = sensitivity;
    }

    /**
     * Returns early while no accelerometer is held, so the levels only change while sensing is set
     * up.
     */
    private void applyThresholds() {
        if (accelerometer_ == null)
            return;

        tapStartLevel_ = SensitivityCalculator.startLevel(sensitivity_);
        tapHoldLevel_ = SensitivityCalculator.holdLevel(sensitivity_);
        tapReleaseLevel_ = SensitivityCalculator.releaseLevel(sensitivity_);
        tapFinishLevel_ = SensitivityCalculator.finishLevel(sensitivity_);
    }

    /**
     * Starting from zeros with x = 10 and y = z = 0: the average x is 10 × 0.2 = 2, delta x is 8,
     * and the previous linear_ x is 0. The result is therefore (8 + 0 + 0) / 3 ≈ 2.67.
     */
    private float computeMagnitude(SensorEvent event, long currentTime) {

        float[] average = new float[3];
        float[] delta = new float[3];

        // Low-pass filter the raw values with an alpha value of 0.8
        average[0] = accel_[0] * 0.8f + event.values[0] * (1.0f - 0.8f);
        average[1] = accel_[1] * 0.8f + event.values[1] * (1.0f - 0.8f);
        average[2] = accel_[2] * 0.8f + event.values[2] * (1.0f - 0.8f);

        // The arrays are replaced rather than mutated, so average and delta become the stored
        // previous values.
        accel_ = average;

        // Subtract the low-pass rolling average
        delta[0] = event.values[0] - average[0];
        delta[1] = event.values[1] - average[1];
        delta[2] = event.values[2] - average[2];

        // Measures how much the high-pass value changed since the previous event, per axis.
        float delta_x = Math.abs(linear_[0] - delta[0]);
        float delta_y = Math.abs(linear_[1] - delta[1]);
        float delta_z = Math.abs(linear_[2] - delta[2]);

        linear_ = delta;

        return (delta_x + delta_y + delta_z) / 3.0f;
    }

    /**
     * Scanning starts only if Bluetooth is already on; otherwise bluetoothStateReceiver starts it
     * later. Listeners are added regardless of Bluetooth state.
     */
    private ArcBlue initBluetooth() {

        ArcBlue ce = ArcBlue.getInstance(context);

        if (ce.isBluetoothEnabled()) {
            ce.startScan();
        }

        ce.addListener((DeviceListener) this);

        ce.addListener((BleCommListener) this);

        if (FeatureChecker.hasBluetoothFeature(context)) {
            registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }

        return ce;
    }

    /**
     * Skips setup when a listener is already registered, or when TapTap is disabled in settings.
     */
    private void startSensing() {
        // Verify TapTap feature availability
        if (sensorManager_ != null && accelerometer_ != null)
            return;

        if (!AppSettings.isTaptapEnabled(context))
            return;

        sensorManager_ = (SensorManager) getSystemService(SENSOR_SERVICE);

        accelerometer_ = sensorManager_.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        sensorManager_.registerListener(sensorListener, accelerometer_, SensorManager.SENSOR_DELAY_GAME);

        // Must come after accelerometer_ is set, since applyThresholds returns early while it is
        // null.
        applyThresholds();
    }

    private void stopSensing() {
        if (sensorManager_ != null) {
            sensorManager_.unregisterListener(sensorListener);
            sensorManager_.flush(sensorListener);
        }

        // Clearing both fields lets the next startSensing register again.
        sensorManager_ = null;
        accelerometer_ = null;
    }

    // Show the latest TapTap result
    private void showResultToast() {
        // Returns without showing anything while an earlier result is still being handled.
        if (busyTaptap) {
            return;// still busy
        }

        busyTaptap = true;

        int resultCode = arcBlue_.getLastResult();

        if (arcBlue_.session != null) {
            // For example, after a toast at 10000 ms the next one can appear from 12000 ms. Codes
            // not listed below show nothing and leave lastToastTime unchanged.
            if (System.currentTimeMillis() >= arcBlue_.session.lastToastTime + 2000) {
                // Show at most one toast every 2 seconds
                switch (resultCode) {
                    case 12:
                        arcBlue_.session.lastToastTime = System.currentTimeMillis();
                        Toast.makeText(context, context.getResources().getString(R.string.toast_remote_BLE), Toast.LENGTH_SHORT).show();
                        break;

                    case 18:
                        arcBlue_.session.lastToastTime = System.currentTimeMillis();
                        Toast.makeText(context, context.getResources().getString(R.string.toast_remote_CONN), Toast.LENGTH_SHORT).show();
                        break;

                    case 82:
                        arcBlue_.session.lastToastTime = System.currentTimeMillis();
                        Toast.makeText(context, context.getResources().getString(R.string.toast_card_inactive), Toast.LENGTH_SHORT).show();
                        break;

                    case 83:
                        arcBlue_.session.lastToastTime = System.currentTimeMillis();
                        Toast.makeText(context, context.getResources().getString(R.string.toast_cards_inactive), Toast.LENGTH_SHORT).show();
                        break;
                    case 6:
                    case 50:
                        arcBlue_.session.lastToastTime = System.currentTimeMillis();
                        Toast.makeText(context, context.getResources().getString(R.string.toast_taptap_NoSiteCode), Toast.LENGTH_SHORT).show();
                        break;
                    case 10:
                        arcBlue_.session.lastToastTime = System.currentTimeMillis();
                        Toast.makeText(context, context.getResources().getString(R.string.toast_remote_COOL), Toast.LENGTH_SHORT).show();
                        break;
                    case 81:
                        arcBlue_.session.lastToastTime = System.currentTimeMillis();
                        Toast.makeText(context, context.getResources().getString(R.string.toast_revoke_defunct), Toast.LENGTH_SHORT).show();
                        break;
                    case 7:
                        arcBlue_.session.lastToastTime = System.currentTimeMillis();
                        Toast.makeText(context, context.getResources().getString(R.string.toast_remote_NoDevice), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
        // Result 5 stops sensing and leaves busyTaptap set, so later patterns return early until
        // onBleCommDisconnected clears it.
        if (resultCode == 5) {
            stopSensing();
        } else {
            busyTaptap = false;
        }
        // Call clean up
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                FeatureChecker.cleanUp(context);
            }
        }, 10);
    }

    // Stop sensing 30 seconds after the last device update
    private void restartScanTimer() {
        if (scanHandler_ == null) {
            scanHandler_ = new Handler();
        }

        final long scanTimeout = 1000 * 30;

        try {
            // Removing the earlier callback keeps a single pending stop, so each device update
            // pushes the 30 000 ms deadline back.
            scanHandler_.removeCallbacks(scanStopTask);
        } catch (Exception e) {
        }

        scanHandler_.postDelayed(scanStopTask, scanTimeout);
    }

    /**
     * Replaces any pending reset, so only the latest transition's timeout applies.
     */
    private void resetAfterWindow() {
        handler.removeCallbacks(resetTask);
        handler.postDelayed(resetTask, tapTimeout_);
    }

    private void resetAfterHold() {
        handler.removeCallbacks(resetTask);
        handler.postDelayed(resetTask, holdTimeout_);
    }

    /**
     * Delegates to the guard that securityCheckStart creates when security checks are enabled.
     */
    boolean isSecurityReady() {
        return securityGuard.isReady();
    }
}
