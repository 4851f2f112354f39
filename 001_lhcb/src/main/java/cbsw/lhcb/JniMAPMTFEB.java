package cbsw.lhcb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.prefs.Preferences;

/**
Register image of the digital board (DB), 72 bytes, multi-byte fields little-endian:
0-5 DB MAC, 6-9 DB IP, 10-15 PC MAC, 16-19 PC IP, 20 control bits, 21 strobe length, 22-23 latency,
24-25 trigger delay, 26-29 pulse count, 30-31 pulse delay, 32-33 DAC value, 34-35 tag,
36-37 MEP event count, 38-41 event limit (-1: none), 42-71 zero.
 */
public class JniMAPMTFEB {
	static final int registerSize = 72;
	ByteBuffer reg = ByteBuffer.allocate(registerSize).order(ByteOrder.LITTLE_ENDIAN);

	/**
	loads the addresses and run settings; all other fields are reset to 0
	@param db the DB's node, RICH/DB/dna
	@param pc the DAQ PC's node, RICH/PC
	@param run the run control node, read under the runtime. keys
	 */
	public void setStateFromPreferences(Preferences db, Preferences pc, Preferences run) {
		Arrays.fill(reg.array(), (byte)0);
		putAddress(db, 0);
		putAddress(pc, 10);
		reg.put(21, (byte)run.getInt("runtime.strobeLength", 7));
		reg.putShort(22, (short)run.getInt("runtime.latency", 16));
		reg.putShort(24, (short)run.getInt("runtime.triggerDelay", 16));
		reg.putInt(26, run.getInt("runtime.pulseCount", 100));
		reg.putShort(30, (short)run.getInt("runtime.pulseDelay", 100));
	}

	// MAC from net.mac.5 (hex) at off, then IP from net.ip.3 (decimal) at off+6
	void putAddress(Preferences p, int off) {
		for (int i = 5; i >= 0; --i) reg.put(off + 5 - i, (byte)Integer.parseInt(p.get("net.mac." + i, "00"), 16));
		for (int i = 3; i >= 0; --i) reg.put(off + 9 - i, (byte)Integer.parseInt(p.get("net.ip." + i, "0")));
	}

	void setControlBit(int bit, boolean on) {
		int bits = reg.get(20);
		reg.put(20, (byte)(on ? bits | (1 << bit) : bits & ~(1 << bit)));
	}

	public void setDaqReset(boolean on) {
		setControlBit(0, on);
	}

	public void setDummyIngressReset(boolean on) {
		setControlBit(1, on);
	}

	public void setGate(boolean on) {
		setControlBit(2, on);
	}

	public void setMepTfcControl(boolean on) {
		setControlBit(3, on);
	}

	public void setMepFixedDestination(boolean on) {
		setControlBit(4, on);
	}

	public void setTfcDecoderEnable(boolean on) {
		setControlBit(5, on);
	}

	public void setGbePollEnable(boolean on) {
		setControlBit(6, on);
	}

	public void setDACval(int value) {
		reg.putShort(32, (short)value);
	}

	public void setTag(int tag) {
		reg.putShort(34, (short)tag);
	}

	public void setMepEventCount(int count) {
		reg.putShort(36, (short)count);
	}

	public void setEventLimit(int limit) {
		reg.putInt(38, limit);
	}

	/** copies the first len bytes of the image into buf at off */
	public void getRegisterArray(byte[] buf, int len, int off) {
		System.arraycopy(reg.array(), 0, buf, off, len);
	}
}
