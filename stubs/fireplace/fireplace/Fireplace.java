/*
 * Stand-in for the fireplace's Bluetooth LE controller, which these machines don't have: one
 * fireplace under Robolectric that advertises, accepts the app's GATT connection and answers the
 * frames BluetoothLeService writes (AB AA len cmd data.. xor 55) with frames built from its own
 * state (AB BB len cmd data.. xor 55), notified on 0000ff02 a moment later on the main looper.
 * The state fields are public so that tests can set and read them.
 */
package fireplace;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Fireplace {

	public static final UUID SERVICE = uuid("ff00"), WRITE = uuid("ff01"), NOTIFY = uuid("ff02"),
			CONFIG = uuid("2902"), INFO_SERVICE = uuid("180a"), SOFTWARE_REVISION = uuid("2a28");
	private static final long ANSWER_DELAY_MS = 20;

	public final String mac;
	public final BluetoothDevice device;
	public String password;
	public int rssi = -60;
	/** When set, connections fail (status 133, disconnected). */
	public boolean refuse;

	public boolean power, splitFlow, aux, pilot, lights, timerOn;
	/** 0-7 each, as in the 0x28 / 0x27 frames. */
	public int flame, blower, nightLight;
	public int red, green, blue;
	/** E2 mode byte: 0 none, 0xFF ember bed, 1 cycle, 2 hold mode. */
	public int mode;
	public int timerHour, timerMinute, timerSecond, clockHour, clockMinute, clockSecond;
	public String softwareRevision = "V1.0.3";
	public int bleVersion = 7;
	/** Shown by the app as vA.BC. */
	public int[] mcuVersion = { 1, 2, 3 };

	/** Every frame the app wrote to 0000ff01, in order. */
	public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());

	private boolean passwordChange;
	private int seen;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic notify;
	private final Handler main = new Handler(Looper.getMainLooper());

	/** A fireplace in range with this MAC (upper-case hex) and password. */
	public Fireplace(String mac, String password) {
		this.mac = mac;
		this.password = password;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(device).setGattConnectionInterceptor(this::connect);
	}

	/** The name the device itself reports; null leaves the app to read the advert's local name. */
	public void setName(String name) {
		shadowOf(device).setName(name);
	}

	/** One advert to every LE scan callback the app has registered. */
	public void advertise() {
		byte[] name = ("NAP_FPC_" + mac.replace(":", "").substring(8)).getBytes(StandardCharsets.UTF_8);
		byte[] record = new byte[31];
		record[0] = 2;
		record[1] = 0x01; // flags
		record[2] = 0x06;
		record[3] = (byte) (name.length + 1);
		record[4] = 0x09; // complete local name
		System.arraycopy(name, 0, record, 5, name.length);
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			callback.onLeScan(device, rssi, record);
		}
	}

	/** Drops the link, as when the fireplace goes out of range. */
	public void drop() {
		if (gatt != null) {
			shadowOf(gatt).notifyDisconnection(mac);
		}
	}

	/** The EE frame: the fireplace's own remote is in use (00) or free (FF). */
	public void sendRemote(boolean inUse) {
		main.postDelayed(() -> answer(0xEE, inUse ? 0x00 : 0xFF), ANSWER_DELAY_MS);
	}

	/**
	 * Waits up to 5 s, idling the main looper meanwhile, for the next frame with this command byte
	 * written after the frame the last call returned; null if none comes.
	 */
	public byte[] awaitFrame(int cmd) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			synchronized (frames) {
				for (int i = seen; i < frames.size(); i++) {
					if ((frames.get(i)[3] & 0xFF) == cmd) {
						seen = i + 1;
						return frames.get(i);
					}
				}
			}
			if (System.currentTimeMillis() > end) {
				return null;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return null;
			}
		}
	}

	private void connect(BluetoothGatt newGatt) {
		if (refuse) {
			main.post(() -> shadowOf(newGatt).getGattCallback().onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED));
			return;
		}
		gatt = newGatt;
		FireplaceGattShadow shadow = Shadow.extract(newGatt);
		shadow.fireplace = this;
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		notify.addDescriptor(new BluetoothGattDescriptor(CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		BluetoothGattService info = new BluetoothGattService(INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(SOFTWARE_REVISION,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		revision.setValue(softwareRevision);
		info.addCharacteristic(revision);
		shadow.addDiscoverableService(service);
		shadow.addDiscoverableService(info);
		shadow.allowCharacteristicNotification(notify);
		main.post(() -> shadow.notifyConnection(mac));
	}

	/** Called by FireplaceGattShadow, on the app's sending thread, for each write. */
	void receive(BluetoothGattCharacteristic characteristic, byte[] value) {
		if (!WRITE.equals(characteristic.getUuid()) || value == null || value.length < 4) {
			return;
		}
		byte[] frame = value.clone();
		frames.add(frame);
		main.postDelayed(() -> handle(frame), ANSWER_DELAY_MS);
	}

	private void handle(byte[] f) {
		int n = f.length;
		if (n < 6 || f[0] != (byte) 0xAB || f[1] != (byte) 0xAA || (f[2] & 0xFF) != n - 3 || f[n - 1] != 0x55) {
			return;
		}
		byte xor = 0;
		for (int i = 2; i < n - 2; i++) {
			xor ^= f[i];
		}
		if (xor != f[n - 2]) {
			return;
		}
		int cmd = f[3] & 0xFF;
		int[] d = new int[n - 6];
		for (int i = 0; i < d.length; i++) {
			d[i] = f[4 + i] & 0xFF;
		}
		switch (cmd) {
		case 0xC4:
			power = d[0] != 0;
			status(0xE7);
			break;
		case 0x27:
			pilot = (d[1] & 0x80) != 0;
			nightLight = d[1] >> 4 & 0x07;
			// Echoed, not E3: the app answers each E3 with a 0x27, so an E3 here would never end.
			answer(cmd, d[0], d[1]);
			break;
		case 0x28:
			flame = d[1] & 0x07;
			aux = (d[1] & 0x08) != 0;
			blower = d[1] >> 4 & 0x07;
			splitFlow = (d[1] & 0x80) != 0;
			answer(cmd, d[0], d[1]); // echoed too: the app may answer an E4 with a 0x28
			break;
		case 0xB1:
			lights = d[0] != 0;
			status(0xE0);
			break;
		case 0xC1:
			red = d[0];
			green = d[1];
			blue = d[2];
			status(0xE1);
			break;
		case 0xC3:
			timerHour = d[0];
			timerMinute = d[1];
			timerOn = d[2] == 1;
			timerSecond = 0;
			status(0xE6);
			break;
		case 0xC7:
			clockHour = d[0];
			clockMinute = d[1];
			clockSecond = d[2];
			status(0xEA);
			break;
		case 0xF1: // 1x ember bed, 2x cycle, 3x hold mode; x0 on, x5 off
			int m = new int[] { 0, 0xFF, 1, 2 }[d[0] >> 4 & 0x03];
			if ((d[0] & 0x0F) == 0) {
				mode = m;
			} else if (mode == m) {
				mode = 0;
			}
			status(0xE2);
			break;
		case 0xC5:
			String typed = new String(f, 4, d.length, StandardCharsets.ISO_8859_1);
			if (passwordChange) {
				passwordChange = false;
				password = typed;
				answer(0xC5, 0x00);
			} else {
				answer(0xC5, typed.equals(password) ? 0x35 : 0x19);
			}
			break;
		case 0xC6:
			passwordChange = d[0] == 0xF5;
			status(0xE9);
			break;
		default:
			status(cmd);
		}
	}

	/** The status or read frame for this command, from the state; unknown commands get none. */
	private void status(int cmd) {
		switch (cmd) {
		case 0xE0:
			int on = lights ? 0xFF : 0;
			answer(cmd, on, on, on);
			break;
		case 0xE1:
			answer(cmd, red, green, blue);
			break;
		case 0xE2:
			answer(cmd, mode, mode, mode);
			break;
		case 0xE3:
			answer(cmd, 0, (pilot ? 0x80 : 0) | nightLight << 4);
			break;
		case 0xE4:
			answer(cmd, 0, flame | (aux ? 0x08 : 0) | blower << 4 | (splitFlow ? 0x80 : 0));
			break;
		case 0xE6:
			answer(cmd, timerHour, timerMinute, timerOn ? 1 : 0, timerSecond); // parseData reads value[7] as seconds
			break;
		case 0xE7:
			answer(cmd, power ? 0xFF : 0);
			break;
		case 0xE8:
			byte[] p = password.getBytes(StandardCharsets.ISO_8859_1);
			int[] chars = new int[p.length];
			for (int i = 0; i < p.length; i++) {
				chars[i] = p[i];
			}
			answer(cmd, chars);
			break;
		case 0xE9:
			answer(cmd, passwordChange ? 0x53 : 0x25);
			break;
		case 0xEA:
			answer(cmd, clockHour, clockMinute, clockSecond);
			break;
		case 0xF2:
			answer(cmd, 0, bleVersion);
			break;
		case 0xF3:
			answer(cmd, mcuVersion[0], mcuVersion[1], mcuVersion[2]);
			break;
		default:
		}
	}

	/** Notifies AB BB len cmd data.. xor 55 on 0000ff02 as Android does on sdk 33+. */
	private void answer(int cmd, int... data) {
		if (gatt == null || !shadowOf(gatt).isConnected()) {
			return;
		}
		byte[] f = frame(0xBB, cmd, data);
		notify.setValue(f);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, f);
	}

	/** AB header2 len cmd data.. xor 55, len counting from itself to the checksum, xor from len to the data. */
	public static byte[] frame(int header2, int cmd, int... data) {
		byte[] f = new byte[data.length + 6];
		f[0] = (byte) 0xAB;
		f[1] = (byte) header2;
		f[2] = (byte) (data.length + 3);
		f[3] = (byte) cmd;
		for (int i = 0; i < data.length; i++) {
			f[4 + i] = (byte) data[i];
		}
		for (int i = 2; i < f.length - 2; i++) {
			f[f.length - 2] ^= f[i];
		}
		f[f.length - 1] = 0x55;
		return f;
	}

	private static UUID uuid(String short16) {
		return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
	}
}
