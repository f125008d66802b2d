/*
 * XORs a byte array with a 16-entry keystream taken from one of two per-device key tables. The
 * constructor picks the table once; each decrypt call first rebuilds the keystream and cursor from
 * seed, offset and the initialization vector, then runs every byte through decryptByte, which
 * advances that shared cursor. Because keystream and keyIndex are instance fields, decrypt calls
 * on one instance must not overlap.
 */
package geo;

import android.util.Log;

public class DeviceKeyDecryptor {

	private static final String LOG_TAG = DeviceKeyDecryptor.class.getSimpleName();

	private static final char[] touchKey = {
	};
	private static final char[] mobileKey = {
	};

	private final int offset;
	private final int seed;
	private final char[] keySource;
	private final int[] keystream = new int[16];
	private int keyIndex;

	public DeviceKeyDecryptor(String deviceType, int seed, int offset) {
		this.offset = offset;
		this.seed = seed;
		this.keySource = selectKey(deviceType);
	}

	private byte decryptByte(byte b) {
		if (keyIndex == -1) {
			return b;
		}
		byte result = (byte) (b ^ keystream[keyIndex]);
		// Masking with 0xF wraps the cursor, so entry 15 is followed by entry 0.
		keyIndex = (keyIndex + 1) & 0xF;
		return result;
	}

	private static char[] selectKey(String deviceType) {
		if ("mobile".equalsIgnoreCase(deviceType)) {
			return mobileKey;
		} else if ("touch".equalsIgnoreCase(deviceType) || "".equalsIgnoreCase(deviceType)) {
			return touchKey;
		} else {
			Log.w(LOG_TAG, "Unknown device type '" + deviceType + "'. Touch key will be used for decrypting data.");
			return mobileKey;
		}
	}

	private void resetKeystream(long initVector) {
		int i = 16;
		// Seed 0 turns decryption off: keyIndex -1 makes decryptByte return each byte unchanged.
		if (seed == 0) {
			i = -1;
		} else {
			// Entries are read every 17 chars from 16 + ((seed + offset) & 0xF), e.g. seed 3 and
			// offset 2 read 21, 38, 55 and so on.
			i += (seed + offset) & 0xF;
			int j;
			for (j = 0; j < 16; j++) {
				keystream[j] = (byte) keySource[i];
				i += 17;
			}
			// The starting keystream entry is the low four bits of initVector, e.g. 0x23 starts at
			// entry 3.
			i = ((int) initVector) & 0xF;
		}
		keyIndex = i;
	}

	public byte[] decrypt(byte[] source, int totalSize, long initVector) {
		resetKeystream(initVector);

		byte[] buffer = new byte[totalSize];
		// Only the first totalSize bytes of source are read, so source must be at least that long.
		for (int i = 0; i < totalSize; i++) {
			buffer[i] = decryptByte(source[i]);
		}

		return buffer;
	}
}
