/*
 * Stand-in for the fitness band, a Bluetooth LE device these machines lack, built on Robolectric's
 * Bluetooth shadows so that the app's own Bluetooth code runs unchanged. The band advertises into
 * the app's running LE scans, accepts the app's GATT connection with the UART service, joins the
 * app's writes into frames (a write over 20 bytes, more than one write carries at the default MTU,
 * is refused as a bad frame), checks and decodes them into readable commands, answers a time
 * sync with frames encoded from the data its caller gives it, presses its camera and find-phone
 * keys, and can drop the link as if it went out of range.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalrenix.fitland.service.UartService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.RuntimeEnvironment;

public class Band {
    /** One frame the app wrote, decoded: the command's name and its fields in frame order. */
    public static class Command {
        public final String name;
        public final Map<String, Object> fields = new LinkedHashMap<String, Object>();

        Command(String name) {
            this.name = name;
        }

        public int get(String field) {
            return (Integer) fields.get(field);
        }

        @Override
        public String toString() {
            return name + fields;
        }
    }

    /*
     * The commands by group and key, as the app's BtSerializeation lays them out: each field is
     * one byte unless a width follows its name ("year:2" two bytes big-endian), "male/age" splits
     * a byte into bit 7 and bits 6..0, and "name*" is the rest of the payload in UTF-8.
     */
    private static final String[][] COMMANDS = {
            {},
            {"syncTime year:2 month day hour minute second", "userProfile male/age height weight",
                    "targetStep steps:4", "alarm id1 hour1 min1 repeat1 id2 hour2 min2 repeat2",
                    "distanceUnit unit", "reboot", "findDevice"},
            {"incomingCall name*", "message", "appNotification app",
                    "longSit startHour startMin endHour endMin period on",
                    "medicine startHour startMin endHour endMin period on",
                    "drinking startHour startMin endHour endMin period on",
                    "meeting year month day hour min on"}};

    public final String name;
    public final String address;
    public final List<Command> received = new ArrayList<Command>();
    public int battery = 80;
    public boolean notificationsOn;

    private final Map<String, int[]> sport = new TreeMap<String, int[]>();
    private final Map<String, int[][]> sleep = new TreeMap<String, int[][]>();
    private final Map<String, int[]> heart = new TreeMap<String, int[]>();
    private final Handler air = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;

    /** Switches the phone's Bluetooth on and puts the band in its reach. */
    public Band(String name, String address) {
        this.name = name;
        this.address = address;
        BluetoothAdapter adapter = adapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Sends one advertisement, with the band's name in it, to every LE scan that is running. */
    public void advertise() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[5 + nameBytes.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (1 + nameBytes.length);
        record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        BluetoothDevice device = adapter().getRemoteDevice(address);
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -50, record);
        }
    }

    /** Takes a new GATT connection: offers the UART service and reports the link a moment later. */
    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService uart = new BluetoothGattService(UartService.RX_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(rx);
        uart.addCharacteristic(tx);
        shadowOf(newGatt).addDiscoverableService(uart);
        shadowOf(newGatt).allowCharacteristicNotification(tx);
        gatt = newGatt;
        app = shadowOf(newGatt).getGattCallback();
        notificationsOn = false;
        incoming.reset();
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notificationsOn = Arrays.equals(descriptor.getValue(),
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                receive(c.getValue());
            }
        });
        air.post(() -> shadowOf(newGatt).notifyConnection(address));
    }

    /** The link is lost as if the band went out of range; it takes the next connection again. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void receive(byte[] chunk) {
        if (chunk.length > 20) {
            incoming.reset();
            received.add(new Command("badFrame"));
            return;
        }
        if (incoming.size() == 0 && (chunk.length == 0 || chunk[0] != (byte) 0xAB)) {
            received.add(new Command("badFrame"));
            return;
        }
        incoming.write(chunk, 0, chunk.length);
        byte[] data = incoming.toByteArray();
        if (data.length < 4 || data.length < (data[3] & 0xff) + 8) {
            return;
        }
        incoming.reset();
        Command command = decode(data);
        received.add(command);
        if (command.name.equals("syncTime")) {
            air.post(this::sendData);
        }
    }

    private static Command decode(byte[] data) {
        int length = ((data[11] & 0xff) << 8) | (data[12] & 0xff);
        byte crc = 0;
        for (int i = 13; i < data.length; i++) {
            crc = crc8(data[i], crc);
        }
        int group = data[8];
        int key = data[10];
        if (data.length != 13 + length || (data[3] & 0xff) != 5 + length || crc != data[4]
                || group < 1 || group >= COMMANDS.length || key < 1 || key > COMMANDS[group].length) {
            return new Command("badFrame");
        }
        String[] spec = COMMANDS[group][key - 1].split(" ");
        Command command = new Command(spec[0]);
        int pos = 13;
        for (int f = 1; f < spec.length; f++) {
            String field = spec[f];
            if (field.equals("male/age")) {
                command.fields.put("male", (data[pos] & 0x80) >> 7);
                command.fields.put("age", data[pos++] & 0x7F);
            } else if (field.endsWith("*")) {
                command.fields.put(field.substring(0, field.length() - 1),
                        new String(data, pos, data.length - pos, StandardCharsets.UTF_8));
            } else {
                String[] nameWidth = field.split(":");
                int width = nameWidth.length > 1 ? Integer.parseInt(nameWidth[1]) : 1;
                int value = 0;
                for (int i = 0; i < width; i++) {
                    value = (value << 8) | (data[pos++] & 0xff);
                }
                command.fields.put(nameWidth[0], value);
            }
        }
        return command;
    }

    /** The last command of that name the app sent, or null. */
    public Command last(String commandName) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).name.equals(commandName)) {
                return received.get(i);
            }
        }
        return null;
    }

    public int count(String commandName) {
        int n = 0;
        for (Command c : received) {
            n += c.name.equals(commandName) ? 1 : 0;
        }
        return n;
    }

    /** A day's sport record, date as yyyy-MM-dd: the active minutes and the steps of each item. */
    public void setSport(String date, int activeMinutes, int... steps) {
        int[] record = new int[steps.length + 1];
        record[0] = activeMinutes;
        System.arraycopy(steps, 0, record, 1, steps.length);
        sport.put(date, record);
    }

    /** A night's sleep items, each {hour, minute, type} (1 asleep, 2 light, 3 deep, 4 awake, 5 up). */
    public void setSleep(String date, int[]... items) {
        sleep.put(date, items);
    }

    /** A day's heart-rate readings. */
    public void setHeartRate(String date, int... readings) {
        heart.put(date, readings);
    }

    /** Answers a time sync: battery, then each date's sport, sleep and heart rate, then done. */
    private void sendData() {
        send(frame(1, new int[]{battery}));
        for (String date : sport.keySet()) {
            send(sportFrame(date));
        }
        for (Map.Entry<String, int[][]> night : sleep.entrySet()) {
            int[] payload = dated(night.getKey(), 1 + 2 * night.getValue().length);
            payload[2] = night.getValue().length;
            for (int i = 0; i < night.getValue().length; i++) {
                int[] item = night.getValue()[i];
                payload[3 + 2 * i] = (item[0] << 3) | (item[1] >> 3);
                payload[4 + 2 * i] = ((item[1] & 0x07) << 5) | item[2];
            }
            send(frame(3, payload));
        }
        for (Map.Entry<String, int[]> day : heart.entrySet()) {
            int[] payload = dated(day.getKey(), 2 + day.getValue().length);
            payload[3] = day.getValue().length;
            for (int i = 0; i < day.getValue().length; i++) {
                payload[4 + i] = day.getValue()[i];
            }
            send(frame(5, payload));
        }
        send(frame(4, new int[0]));
    }

    /** The frame of a day's sport record, as the band sends it. */
    public byte[] sportFrame(String date) {
        int[] record = sport.get(date);
        int[] payload = dated(date, 2 + 2 * (record.length - 1));
        payload[2] = record[0] >> 3;
        payload[3] = ((record[0] & 0x07) << 5) | (record.length - 1);
        for (int i = 1; i < record.length; i++) {
            payload[2 + 2 * i] = record[i] >> 8;
            payload[3 + 2 * i] = record[i];
        }
        return frame(2, payload);
    }

    /** A payload that starts with the date packed into two bytes, with `more` bytes after it. */
    private static int[] dated(String date, int more) {
        String[] ymd = date.split("-");
        int year = Integer.parseInt(ymd[0]) - 2000;
        int month = Integer.parseInt(ymd[1]);
        int[] payload = new int[2 + more];
        payload[0] = (year << 1) | (month >> 3);
        payload[1] = ((month & 0x07) << 5) | Integer.parseInt(ymd[2]);
        return payload;
    }

    /** A data frame (group 3) with its header and checksum. */
    private static byte[] frame(int key, int[] payload) {
        byte[] data = new byte[13 + payload.length];
        byte crc = 0;
        for (int i = 0; i < payload.length; i++) {
            data[13 + i] = (byte) payload[i];
            crc = crc8(data[13 + i], crc);
        }
        data[0] = (byte) 0xAB;
        data[3] = (byte) (5 + payload.length);
        data[4] = crc;
        data[8] = 3;
        data[10] = (byte) key;
        data[11] = (byte) (payload.length >> 8);
        data[12] = (byte) payload.length;
        return data;
    }

    /** The band's CRC-8 step: polynomial 0x97, most significant bit first. */
    private static byte crc8(byte data, byte crc) {
        crc ^= data;
        for (int i = 0; i < 8; i++) {
            crc = (crc & 0x80) != 0 ? (byte) ((crc << 1) ^ 0x97) : (byte) (crc << 1);
        }
        return crc;
    }

    /** Sends bytes as TX notifications of at most 20 bytes each, as the band's radio does. */
    public void send(byte[] bytes) {
        for (int i = 0; i < bytes.length; i += 20) {
            tx.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
            app.onCharacteristicChanged(gatt, tx);
        }
    }

    /** The band's camera key: asks the app to take a photo. */
    public void pressCameraKey() {
        send(frame(6, new int[0]));
    }

    /** The band's find-phone key: asks the phone to make itself known. */
    public void pressFindPhoneKey() {
        send(frame(7, new int[0]));
    }
}
