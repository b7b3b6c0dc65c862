package android.epiano.com.commutil;

import java.util.UUID;

/**
 * A transaction that is sent to a peer and resent until acknowledged. Each one has a 36-character
 * unique id, which leads every packet it appends.
 */
public abstract class CTr {
	enum TR_TYPE {
		TR_TYPE_NULL,
		TR_TYPE_HANDWRITE_SYNC
	}

	/**
	 * The canonical UUID string with hyphens is always 36 characters.
	 */
	public String uniqueId = UUID.randomUUID().toString();
	TR_TYPE type = TR_TYPE.TR_TYPE_NULL;
	long T0 = System.currentTimeMillis();
	long LastT = T0;
	int timeout = 0;
	int resendInterval = 0;
	int retrytimes = 0;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setResendInterval(int resendInterval) {
		this.resendInterval = resendInterval;
	}

	public void setT0(long t0) {
		T0 = t0;
		LastT = t0;
	}

	/**
	 * True once the timeout has passed since T0.
	 */
	public boolean killed() {
		// With the default timeout of 0, a transaction counts as killed from the start.
		return System.currentTimeMillis() - T0 >= timeout;
	}

	/**
	 * Restarts the timing from now, setting both T0 and LastT.
	 */
	public int Go() {
		setT0(System.currentTimeMillis());
		return 1;
	}

	public abstract int rcv(String ssrc, int size, int rate, byte[] data, int offset, int size2);

	public abstract int TimeOutNotify();

	public abstract int PeriodicalTask(long now);

	public abstract int AppendData(byte[] output, int offset);

	int getushort(byte[] b, int i) {
		// Little-endian. The masks stop sign extension, so bytes 0xFF then 0x01 read as 511.
		return (b[i] & 0xFF) | ((b[i + 1] << 8) & 0xFF00);
	}

	int getint(byte[] b, int i) {
		// The result is negative when the fourth byte has its high bit set.
		return (b[i] & 0xFF) | ((b[i + 1] << 8) & 0xFF00) | ((b[i + 2] << 16) & 0xFF0000) | ((b[i + 3] << 24) & 0xFF000000);
	}

	void setushort(byte[] b, int i, int v) {
		b[i] = (byte) (v & 0xFF);
		// Only the low 16 bits of v are written.
		b[i + 1] = (byte) ((v >> 8) & 0xFF);
	}

	void setint(byte[] b, int i, int v) {
		b[i] = (byte) (v & 0xFF);
		b[i + 1] = (byte) ((v >> 8) & 0xFF);
		b[i + 2] = (byte) ((v >> 16) & 0xFF);
		b[i + 3] = (byte) ((v >> 24) & 0xFF);
	}

	/**
	 * Copies at most BufLen bytes of pInBuffer to pOut at iPackageDestLen and zero-fills the rest
	 * of the BufLen-byte field.
	 */
	void AddItem(byte[] pOut, byte[] pInBuffer, int BufLen, int iPackageDestLen) {
		// A longer input is cut at BufLen. The field always takes exactly BufLen bytes, so the
		// items after it keep their offsets.
		int n = Math.min(pInBuffer.length, BufLen);
		System.arraycopy(pInBuffer, 0, pOut, iPackageDestLen, n);
		for (int i = n; i < BufLen; i++) {
			pOut[iPackageDestLen + i] = 0;
		}
	}
}
