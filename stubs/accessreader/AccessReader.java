/*
 * STAND-IN for the access reader, a BLE door device that cannot be had here. It is not the SDK's
 * code: it plays the device through Robolectric's Bluetooth shadows. It advertises a name, site
 * code, distance and TapTap flag at an RSSI, accepts the GATT link, reads what the phone writes
 * ([op, payload]) and answers one status byte: GRANTED when a card it read is on its list,
 * REFUSED otherwise. A transfer is always taken.
 */
package accessreader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class AccessReader {
    /** The reader's side of the protocol. */
    static final int MANUFACTURER_ID = 0x04D2;
    static final UUID SERVICE_UUID = UUID.fromString("8d1e0001-6c0a-4c3b-9a52-1f0d2e4b7a10");
    static final UUID CHARACTERISTIC_UUID = UUID.fromString("8d1e0002-6c0a-4c3b-9a52-1f0d2e4b7a10");
    static final byte OP_AUTHENTICATE = 1;
    static final byte OP_REMOTE = 2;
    public static final byte GRANTED = 0;
    public static final byte REFUSED = 82;

    private final BluetoothDevice device;
    private final String name;
    private final String siteCode;
    private final int distanceCm;
    private final boolean taptap;
    private final List<String> allowedCards;
    /** What the reader read, one line an exchange, e.g. "remote button 0 card 0A0001F4". */
    public final List<String> received = new ArrayList<>();

    public AccessReader(String address, String name, String siteCode, int distanceCm, boolean taptap, String... allowedCards) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.name = name;
        this.siteCode = siteCode;
        this.distanceCm = distanceCm;
        this.taptap = taptap;
        this.allowedCards = Arrays.asList(allowedCards);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** One advertisement at that RSSI, heard by the scans running now and by later ones. */
    public void advertise(int rssi) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        byte[] site = siteCode.getBytes(StandardCharsets.US_ASCII);
        record.write(site.length + 5);
        record.write(0xFF);
        record.write(MANUFACTURER_ID & 0xFF);
        record.write(MANUFACTURER_ID >> 8);
        record.write(taptap ? 1 : 0);
        record.write(distanceCm);
        record.write(site, 0, site.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** A phone connects: the reader offers its service and answers each write. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt link = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        link.addDiscoverableService(service);
        final BluetoothGattCallback phone = link.getGattCallback();
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                phone.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                phone.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                characteristic.setValue(new byte[] {answer(characteristic.getValue())});
                phone.onCharacteristicWrite(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                phone.onCharacteristicRead(gatt, characteristic, value, status);
            }
        });
        link.notifyConnection(device.getAddress());
    }

    /** The status for what the phone wrote: [op, button or mode (not for a transfer), cards]. */
    private byte answer(byte[] written) {
        byte op = written[0];
        if (op == OP_REMOTE) {
            String card = hex(written, 2, written.length - 2);
            received.add("remote button " + written[1] + " card " + card);
            return allowedCards.contains(card) ? GRANTED : REFUSED;
        }
        List<String> cards = new ArrayList<>();
        for (int i = op == OP_AUTHENTICATE ? 2 : 1; i < written.length; i += 1 + written[i]) {
            cards.add(hex(written, i + 1, written[i]));
        }
        if (op == OP_AUTHENTICATE) {
            received.add("authenticate mode " + written[1] + " cards " + cards);
            for (String card : cards) {
                if (allowedCards.contains(card)) {
                    return GRANTED;
                }
            }
            return REFUSED;
        }
        received.add("transfer cards " + cards);
        return GRANTED;
    }

    private static String hex(byte[] bytes, int from, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < from + length; i++) {
            text.append(String.format("%02X", bytes[i]));
        }
        return text.toString();
    }
}
