package db;

/** Writes big-endian values at count into a buffer: one handed in is written in place, one made here grows. */
class idbDataOutputStream {
	byte[] buffer;
	int count;
	boolean fixed;
	// Table sets these two; nothing reads them
	int columnIndex;
	byte[] snapshot;

	idbDataOutputStream(byte[] buf, int n) {
		buffer = buf;
		fixed = true;
	}

	idbDataOutputStream(int size, int n) {
		buffer = new byte[size];
	}

	void reset() {
		count = 0;
	}

	void ensure(int n) {
		if (!fixed && count + n > buffer.length) {
			byte[] b = new byte[Math.max(buffer.length * 2, count + n)];
			System.arraycopy(buffer, 0, b, 0, count);
			buffer = b;
		}
	}

	void writeByte(int v) {
		ensure(1);
		buffer[count++] = (byte) v;
	}

	void writeShort(int v) {
		writeByte(v >> 8);
		writeByte(v);
	}

	void writeInt(int v) {
		writeShort(v >> 16);
		writeShort(v);
	}

	/** Four bytes, so readers take it back with readInt. */
	void writeVarInt(int v) {
		writeInt(v);
	}

	void writeLong(long v) {
		writeInt((int) (v >> 32));
		writeInt((int) v);
	}

	void writeFloat(float v) {
		writeInt(Float.floatToIntBits(v));
	}

	void writeDouble(double v) {
		writeLong(Double.doubleToLongBits(v));
	}

	void writeBytes(byte[] b) {
		ensure(b.length);
		System.arraycopy(b, 0, buffer, count, b.length);
		count += b.length;
	}
}
