package cbsw.lhcb;

import java.util.Arrays;
import java.util.prefs.Preferences;

/**
Registers of the 16 CLARO chips of one DB, 8 channels each: a 16-byte image per chip, with
channel k's threshold in the low 6 bits of byte 2k and all else 0.
 */
public class JniCLARO {
	static final int nChips = 16;
	static final int registerSize = 16;
	byte[][] reg = new byte[nChips][registerSize];

	public int getNregisters() {
		return nChips;
	}

	public void set_threshold(int ch, int value, int chip) {
		reg[chip][2 * ch] = (byte)(value & 0x3f);
	}

	/**
	loads the thresholds of one DB of an EC; chip c reads claro.(16*side+c).threshold.k
	@param fe the EC's front-end preference set, shared by both DBs
	@param side 0 for db0, 1 for db1
	 */
	public void setStateFromPreferences(Preferences fe, int side) {
		for (int c = 0; c < nChips; ++c) {
			Arrays.fill(reg[c], (byte)0);
			for (int k = 0; k < 8; ++k) set_threshold(k, fe.getInt("claro." + (nChips * side + c) + ".threshold." + k, 0), c);
		}
	}

	/** copies the first len bytes of the chip's image into buf at off */
	public void getRegisterArray(int chip, byte[] buf, int len, int off) {
		System.arraycopy(reg[chip], 0, buf, off, len);
	}
}
