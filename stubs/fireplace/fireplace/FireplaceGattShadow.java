/*
 * Part of the stand-in for the fireplace's Bluetooth LE controller, which these machines don't
 * have: a BluetoothGatt shadow that hands every frame the app writes to the stand-in fireplace
 * bound to that connection. Registered in src/test/resources/robolectric.properties.
 */
package fireplace;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class FireplaceGattShadow extends ShadowBluetoothGatt {

	/** Set by Fireplace when the app connects to it. */
	Fireplace fireplace;

	@Implementation
	@Override
	protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		boolean ok = super.writeCharacteristic(characteristic);
		if (ok && fireplace != null) {
			fireplace.receive(characteristic, characteristic.getValue());
		}
		return ok;
	}

	@Implementation(minSdk = 33)
	@Override
	protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
		int result = super.writeCharacteristic(characteristic, value, writeType);
		if (result == BluetoothStatusCodes.SUCCESS && fireplace != null) {
			fireplace.receive(characteristic, value);
		}
		return result;
	}
}
