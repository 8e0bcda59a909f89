/*
 * Every test calls connect first, because the service must reach state 3 with notifications on
 * before anything is sent. Outgoing frames are read back from the list the fireplace records,
 * where byte 3 is the command. Replies are pushed straight into the service's GATT callback,
 * reached through its private mBluetoothGatt field. The effect of each reply is then read from the
 * app's broadcast intents.
 */
package com.alvetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static fireplace.Fireplace.frame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.alvetix.ble.BluetoothLeService;
import com.alvetix.utils.Constant;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import fireplace.Fireplace;

/** The service's frame rules, reply parsing and send queue, on a live link to the stand-in fireplace. */
public class BluetoothLeServiceTest extends AppHarness {

	private BluetoothLeService s;

	/**
	 * The field s is set only here, and every test calls this first.
	 */
	private void connect() {
		launch();
		s = BaseApplication.getBleService();
		s.connect(MAC);
		waitFor("BLE ready", () -> s.getCurrentConnState() == 3);
		idle(400); // notifications on: the queue may transfer
	}

	/** The next frame with this command, once the fireplace's answer to it is handled. */
	private byte[] await(int cmd) {
		// This blocks until the fireplace records a frame with this command, and a null result
		// fails at once. The two idle calls let the service handle the fireplace's answer before
		// the caller sends again. That matters because the queue holds the next frame until an
		// answer arrives.
		byte[] got = fireplace.awaitFrame(cmd);
		assertNotNull("no frame " + Integer.toHexString(cmd), got);
		idle(5);
		idle(50);
		return got;
	}

	/**
	 * The frame is compared as Arrays.toString text, so a failure prints both byte lists side by
	 * side.
	 */
	private void sent(Runnable send, int cmd, int... data) {
		send.run();
		byte[] got = await(cmd);
		assertEquals(Arrays.toString(frame(0xAA, cmd, data)), Arrays.toString(got));
	}

	private int count(int cmd) {
		// The fireplace adds to frames from its own thread, so the list is read under its lock.
		synchronized (fireplace.frames) {
			return (int) fireplace.frames.stream().filter(f -> (f[3] & 0xFF) == cmd).count();
		}
	}

	@Test
	public void framesFollowTheLayout() {
		connect();
		sent(() -> s.sendPowerOnCmd(false), 0xC4, 0xFF);
		// The 0x27 data byte puts the night light level in bits 4-6 with bit 0 set, so level 5
		// gives 5 << 4 | 1 = 0x51.
		sent(() -> s.sendNightLight((byte) 5, false), 0x27, 0, 0x51);
		// Pilot on adds 0x80 to the kept byte: 0x51 | 0x80 = 0xD1. Each setter changes only its
		// own bits.
		sent(() -> s.sendPilot(true, false), 0x27, 0, 0xD1);
		sent(() -> s.sendNightLight((byte) 0, false), 0x27, 0, 0x81);
		sent(() -> s.sendPilot(false, false), 0x27, 0, 0x01);
		// The 0x28 byte holds flame in bits 0-2, blower in bits 4-6, aux at 0x08 and split at
		// 0x80. Blower 4 over flame 3 gives 0x43, aux then makes 0x4B, and split makes 0xCB.
		sent(() -> s.controlFlameHeight((byte) 3, false), 0x28, 0, 0x03);
		sent(() -> s.controlBlowerSpeed((byte) 4, false), 0x28, 0, 0x43);
		sent(() -> s.sendAuxiliaryContact(true, false), 0x28, 0, 0x4B);
		sent(() -> s.sendSplitFlow(true, false), 0x28, 0, 0xCB);
		sent(() -> s.sendPowerOffCmd(false), 0xC4, 0x00);
		// The 0x08 is the aux bit left standing, with split now cleared.
		sent(() -> s.sendSplitFlow(false, false), 0x28, 0, 0x08); // power off zeroed flame and blower
		sent(() -> s.sendLightOnCmd(false), 0xB1, 0xFF, 0xFF, 0xFF);
		sent(() -> s.sendLightOffCmd(false), 0xB1, 0, 0, 0);
		sent(() -> s.sendColorCmd((byte) 0x12, (byte) 0x80, (byte) 0xFE, false), 0xC1, 0x12, 0x80, 0xFE);
		sent(() -> s.sendTimerCmd(2, 30, true, false), 0xC3, 2, 30, 1);
		sent(() -> s.sendTimerCmd(0, 0, false, false), 0xC3, 0, 0, 0);
		// In each 0xF1 pair the high nibble picks ember bed (1), cycle (2) or hold (3). The low
		// nibble is 0 for on and 5 for off.
		sent(() -> s.sendEmberBed(true, false), 0xF1, 0x10);
		sent(() -> s.sendEmberBed(false, false), 0xF1, 0x15);
		sent(() -> s.sendCycle(true, false), 0xF1, 0x20);
		sent(() -> s.sendCycle(false, false), 0xF1, 0x25);
		sent(() -> s.sendHoldMode(true, false), 0xF1, 0x30);
		sent(() -> s.sendHoldMode(false, false), 0xF1, 0x35);
		sent(() -> s.sendPasswordData("1234".toCharArray(), false), 0xC5, '1', '2', '3', '4');
		sent(() -> s.sendPasswordData("abcdefghij".toCharArray(), false), 0xC5, 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j');
		sent(() -> s.sendPasswordSet(false), 0xC6, 0xF5);
		sent(() -> s.sendPasswordReSet(false), 0xC6, 0x3F);
		sent(() -> s.sendSyncTime(13, 45, 59, false), 0xC7, 13, 45, 59);
		// Read commands carry no data bytes.
		sent(() -> s.read0xE0State(false), 0xE0);
		sent(() -> s.read0xE1Color(false), 0xE1);
		sent(() -> s.read0xE2Data(false), 0xE2);
		sent(() -> s.read0xE3Data(false), 0xE3);
		sent(() -> s.read0xE4Data(false), 0xE4);
		sent(() -> s.read0xE6Data(false), 0xE6);
		sent(() -> s.read0xE7Data(false), 0xE7);
		sent(() -> s.read0xE8Data(false), 0xE8);
		sent(() -> s.read0xE9Data(false), 0xE9);
		sent(() -> s.read0xEAData(false), 0xEA);
		sent(() -> s.readBleVer(false), 0xF2);
		sent(() -> s.readMcuFwVer(false), 0xF3);
	}

	/**
	 * This feeds a raw notification to the service without the fireplace and returns the
	 * broadcasts it caused. Broadcasts are cleared first, so only this reply's intents come back.
	 * The callback runs on the test thread, and idle(10) lets the work it posts finish.
	 */
	private List<Intent> reply(byte[] value) throws Exception {
		Field f = BluetoothLeService.class.getDeclaredField("mBluetoothGatt");
		f.setAccessible(true);
		BluetoothGatt gatt = (BluetoothGatt) f.get(s);
		BluetoothGattCharacteristic notify = gatt.getService(Fireplace.SERVICE).getCharacteristic(Fireplace.NOTIFY);
		shadowOf(app).clearBroadcastIntents();
		notify.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
		idle(10);
		return shadowOf(app).getBroadcastIntents();
	}

	/** The one broadcast a reply makes: its action and the extras (key, value; null: absent) the screens read. */
	private void parsed(int[] reply, String action, Object... extras) throws Exception {
		// reply[0] is the command and the rest is data, framed with 0xBB. Exactly one broadcast is
		// required.
		List<Intent> got = reply(frame(0xBB, reply[0], Arrays.copyOfRange(reply, 1, reply.length)));
		assertEquals(Arrays.toString(reply), 1, got.size());
		has(got.get(0), action, extras);
	}

	private static void has(Intent i, String action, Object... extras) {
		assertEquals(action, i.getAction());
		for (int k = 0; k < extras.length; k += 2) {
			// A missing bundle or key both read as null, so an expected null means the extra is
			// absent.
			Object v = i.getExtras() == null ? null : i.getExtras().get((String) extras[k]);
			if (v instanceof int[]) {
				assertArrayEquals((int[]) extras[k + 1], (int[]) v);
			} else {
				assertEquals(action + " " + extras[k], extras[k + 1], v);
			}
		}
	}

	private static int[] r(int... bytes) {
		return bytes;
	}

	@Test
	public void repliesBecomeBroadcasts() throws Exception {
		connect();
		String a = "action.efire.ble.";
		// EE is inverted: 0x00 means in use and 0xFF means not.
		parsed(r(0xEE, 0x00), "action.efire.usermode.change", "used", true);
		parsed(r(0xEE, 0xFF), "action.efire.usermode.change", "used", false);
		parsed(r(0xE7, 0xFF), a + "powerstate", "powerState", true);
		parsed(r(0xE7, 0x00), a + "powerstate", "powerState", false);
		parsed(r(0xE0, 0xFF, 0xFF, 0xFF), a + "lightstate", "lightState", true);
		parsed(r(0xE0, 0, 0, 0), a + "lightstate", "lightState", false);
		parsed(r(0xE1, 0x12, 0x80, 0xFE), a + "lightcolor", "color", new int[] { 0x12, 0x80, 0xFE });
		// With all three E2 bytes equal, 0xFF sets only emberBed, 1 only cycle and 2 only
		// holdMode. The other keys stay absent.
		parsed(r(0xE2, 0xFF, 0xFF, 0xFF), a + "data0xe2", "emberBed", true, "cycle", null, "holdMode", null);
		parsed(r(0xE2, 1, 1, 1), a + "data0xe2", "emberBed", null, "cycle", true, "holdMode", null);
		parsed(r(0xE2, 2, 2, 2), a + "data0xe2", "emberBed", null, "cycle", null, "holdMode", true);
		// Bit 7 of the second byte is the pilot and bits 4-6 are the level. So 0xD0 means pilot on
		// at level 5, and 0x30 means pilot off at level 3.
		parsed(r(0xE3, 0, 0xD0), a + "data0xe3", "pilotSwitch", true, "lampControl", (byte) 5);
		parsed(r(0xE3, 0, 0x30), a + "data0xe3", "pilotSwitch", false, "lampControl", (byte) 3);
		sent(() -> s.sendMainMode(false), 0x27, 0, 0x31); // E3 set the pilot and night light kept for 0x27
		// 0xAD = 1010 1101 gives split on (0x80), blower (0xAD >> 4) & 7 = 2, aux on (0x08) and
		// flame 0xAD & 7 = 5.
		parsed(r(0xE4, 0, 0xAD), a + "data0xe4", "splitFlow", true, "auxiliaryContact", true,
				"blowerSpeed", (byte) 2, "flameHeight", (byte) 5);
		parsed(r(0xEC, 0, 0x00), a + "data0xe4", "splitFlow", false, "auxiliaryContact", false,
				"blowerSpeed", (byte) 0, "flameHeight", (byte) 0);
		// 0x89 is split, aux and flame 1 with blower 0. EC zeroed the kept blower but left split
		// and aux alone.
		sent(() -> s.controlFlameHeight((byte) 1, false), 0x28, 0, 0x89); // split and aux from E4, blower from EC
		parsed(r(0xE6, 2, 30, 1, 59), a + "timer", "hour", (byte) 2, "minute", (byte) 30, "timerOn", true, "second", (byte) 59);
		// The fourth E6 byte reads as on for 1 and 3, and off for 2.
		parsed(r(0xE6, 0, 5, 3, 0), a + "timer", "timerOn", true);
		parsed(r(0xE6, 0, 5, 2, 0), a + "timer", "timerOn", false);
		parsed(r(0xE9, 0x53), a + "setpwdstate", "setPwdStateSuccess", true);
		parsed(r(0xE9, 0x25), a + "setpwdstate", "setPwdStateSuccess", false);
		parsed(r(0xEA, 13, 45, 59), a + "synctime", "syncHour", (byte) 13, "syncMinute", (byte) 45, "syncSecond", (byte) 59);
		parsed(r(0xC5, 0x35), a + "check_pwd_ok ", Constant.CHECK_PWD_RESULT(), (byte) 0x35);
		parsed(r(0xF2, 0, 7), a + "ble_ver", Constant.BLE_VER(), "7");
		// F3 bytes 1, 2, 3 become "1.23", while F2 bytes 0, 7 become "7".
		parsed(r(0xF3, 1, 2, 3), a + "mcu_fw_ver", Constant.MCU_FW_VER(), "1.23");
		parsed(r(0xE8, '1', '2', '3', '4'), a + "readpwd", "password", "1234");
		// One EB reply makes three broadcasts. Byte 1 is the light state, bytes 2-4 are the
		// colour, and byte 5 is read like an E2 mode byte, where 1 means cycle.
		List<Intent> eb = reply(frame(0xBB, 0xEB, 0xFF, 1, 2, 0xFE, 1));
		assertEquals(3, eb.size());
		has(eb.get(0), a + "lightstate", "lightState", true);
		has(eb.get(1), a + "lightcolor", "color", new int[] { 1, 2, 0xFE });
		has(eb.get(2), a + "data0xe2", "cycle", true, "emberBed", null);
		eb = reply(frame(0xBB, 0xEB, 0, 0, 0, 0, 0xFF));
		has(eb.get(0), a + "lightstate", "lightState", false);
		has(eb.get(2), a + "data0xe2", "emberBed", true, "holdMode", null);
		// too short for what the parser reads: ignored
		int[][] minLength = { { 5, 0xEE, 0xE9, 0xE7, 0xC5 }, { 6, 0xE8, 0xE3, 0xE4, 0xEC, 0xF2 },
				{ 7, 0xEA, 0xE1, 0xE0, 0xE2, 0xE6, 0xF3 }, { 9, 0xEB } };
		// Each row gives a minimum frame length, then the commands that need it. Each command is
		// sent one byte short and must cause no broadcast.
		for (int[] group : minLength) {
			for (int k = 1; k < group.length; k++) {
				byte[] cut = Arrays.copyOf(frame(0xBB, group[k], 0xFF, 1, 1, 1, 1), group[0] - 1);
				assertEquals(Arrays.toString(cut), 0, reply(cut).size());
			}
		}
	}

	@Test
	public void queueSendsOneFrameAtATime() throws Exception {
		connect();
		s.read0xE0State(false);
		s.read0xE1Color(false);
		// Sleeping instead of idling keeps the main looper stopped, so E0's answer stays
		// unhandled. After 5 s the loop gives up and the assertion below fails.
		for (long end = System.currentTimeMillis() + 5000; count(0xE0) == 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(5); // the main looper stays paused: no answer yet
		}
		Thread.sleep(50);
		assertEquals(1, count(0xE0));
		assertEquals("E1 waits for the E0 answer", 0, count(0xE1));
		await(0xE1);

		s.sendCheckRemoter(false); // unanswered: AUTO_END frees the queue after 500 ms
		s.read0xE2Data(false);
		assertEquals(Arrays.toString(frame(0xAA, 0xF4)), Arrays.toString(fireplace.awaitFrame(0xF4)));
		// 400 ms is under the 500 ms timeout, so E2 still waits.
		idle(400);
		assertEquals(0, count(0xE2));
		await(0xE2);

		s.read0xE0State(true); // cached; its E0 answer removes it: no resend
		await(0xE0);
		// Six seconds passes the 5 s resend period, yet no third E0 appears.
		idle(6000);
		assertEquals(2, count(0xE0));

		s.sendOtherCmd((byte) 0xE5, true); // unanswered: resent every 5 s, 5 times, then dropped
		waitFor("E5", () -> count(0xE5) == 1);
		idle(4900);
		assertEquals(1, count(0xE5));
		for (int n = 2; n <= 6; n++) {
			int want = n;
			// The first step tops 4900 up to 5000 ms, and each later one waits a full period for
			// one more E5.
			idle(n == 2 ? 100 : 5000);
			waitFor("E5 sent " + n + " times", () -> count(0xE5) == want);
		}
		idle(5000);
		s.read0xE1Color(false);
		assertNotNull("queue free after the retries", fireplace.awaitFrame(0xE1));
		// No seventh E5 follows.
		idle(6000);
		assertEquals(6, count(0xE5));
		s.sendOtherCmd((byte) 0xE5, true);
		s.onDestroy(); // as Android stops it, with the resend pending
		// This runs past the pending resend, so an exception from it after destroy would fail the
		// test.
		idle(6000);
	}
}
