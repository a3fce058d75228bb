/*
 * Declares a region as getSize bytes starting at getOffset in the getRegion array. The from_offset
 * and to_offset arguments count from that start, so offset 4 of a region placed at 10 is array
 * byte 14.
 */
package telegraph.memory;

/**
 * A region of memory with typed, big-endian access at offsets from its start.
 */
public interface MemRegionIF {

	/**
	 * Re-points the region at another array; in MemRegion's tests, later puts then write into that
	 * array from offset onward.
	 */
	public void cast(byte[] region, int size, int offset);

	public int getOffset();

	public byte[] getRegion();

	public int getSize();

	public Object getLockObject();

	public byte getByte(int from_offset);

	public void putByte(byte b, int to_offset);

	public short getShort(int from_offset);

	public void putShort(short s, int to_offset);

	public char getChar(int from_offset);

	public void putChar(char c, int to_offset);

	public int getInt(int from_offset);

	public void putInt(int i, int to_offset);

	public float getFloat(int from_offset);

	public void putFloat(float value, int to_offset);

	public long getLong(int from_offset);

	public void putLong(long l, int to_offset);

	public double getDouble(int from_offset);

	public void putDouble(double value, int to_offset);

	public void getString(int from_offset, int len, StringBuffer result);

	public String getStringObject(int from_offset, int len);

	public void putString(String value, int to_offset);

	public void copyToRegion(MemRegionIF to_region, int from_offset, int to_offset, int length);

	/**
	 * The new region shares this region's array, so writes through one are read through the other.
	 */
	public MemRegionIF newPtrToRegion(int from_offset, int length);
}
