package cbsw.lhcb;

import java.util.Arrays;
import java.util.prefs.Preferences;

/**
Registers of the 2 MAROC3 chips of one DB: a 104-byte image (829 bits) per chip, with DAC0 (10 bits)
in bytes 0-1 and DAC1 in bytes 2-3, little-endian, and all else 0.
 */
public class JniMAROC3 {
	static final int nChips = 2;
	static final int registerSize = 104;
	byte[][] reg = new byte[nChips][registerSize];

	public void set_dac(int dac, int value, int chip) {
		value &= 0x3ff;
		reg[chip][2 * dac] = (byte)value;
		reg[chip][2 * dac + 1] = (byte)(value >> 8);
	}

	/**
	loads the DACs of one DB of an EC; chip c reads maroc3.(2*side+c).dac.n
	@param fe the EC's front-end preference set, shared by both DBs
	@param side 0 for db0, 1 for db1
	 */
	public void setStateFromPreferences(Preferences fe, int side) {
		for (int c = 0; c < nChips; ++c) {
			Arrays.fill(reg[c], (byte)0);
			for (int n = 0; n < 2; ++n) set_dac(n, fe.getInt("maroc3." + (nChips * side + c) + ".dac." + n, 0), c);
		}
	}

	/** copies the first len bytes of the chip's image into buf at off */
	public void getRegisterArray(int chip, byte[] buf, int len, int off) {
		System.arraycopy(reg[chip], 0, buf, off, len);
	}
}
