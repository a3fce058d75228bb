/*
 * Presents a bounded window onto a byte array, described by a backing array, a start index into it
 * and a size, and reads and writes primitives, strings and byte ranges at offsets relative to that
 * start. Multi-byte values are stored big-endian, with the most significant byte at the lowest
 * address. Each public accessor passes through to a protected DR or DW variant that checks the
 * upper bound against mSize before indexing, except getInt and putInt, which repeat that logic
 * inline. A region can be reset in place with recycle, and newPtrToRegion hands out further
 * windows over the same array, so writes through one are seen by the others.
 */
package telegraph.memory.bytearray;

import telegraph.memory.MemRegionIF;
import telegraph.util.DependOnTest;
import telegraph.util.TestHarness;
import telegraph.util.TestIF;
import telegraph.util.exceptions.FatalTelegraphException;
import telegraph.util.exceptions.OutOfSpaceException;

public class MemRegion implements MemRegionIF {

/* Recycle */
	protected void recycle(int size) throws FatalTelegraphException, OutOfSpaceException {
		// A non-positive size leaves the region with no backing array and a size of zero; mOffset
		// keeps its previous value on this path.
		if (size <= 0) {
			mData = null;
			mSize = 0;
		}  else {
			try {
				mData = new byte[size];
				mSize = size;
				mOffset = 0;
			} catch (OutOfMemoryError e) {
				// Heap exhaustion is turned into the checked OutOfSpaceException after the stack
				// trace is printed, so callers can handle a failed allocation.
				e.printStackTrace();
				throw new OutOfSpaceException("Can't allocate byte array size: " + size);
			}
		}
	}	
	
	/**
	 * Adopts the caller's array by reference and leaves mOffset untouched, which is why the
	 * three-argument form sets it afterwards.
	 */
	protected void recycle(byte[] region, int size) throws FatalTelegraphException {
		mData = region;
		mSize = size;
	}

	protected void recycle(byte[] region, int size, int offset) throws FatalTelegraphException {
		recycle(region,size);
		setOffset(offset);
	}

	public void cast(byte[] region, int size, int offset) {
		recycle(region, size, offset);
	}
	
	public int getOffset() {
		return(mOffset);
	}
	
	protected void setOffset(int offset) {
		mOffset = offset;
	}
	

/* Accessors */
	public byte[] getRegion() {
		return(mData);
	}
	
	protected void setRegion(byte[] region) {
		mData = region;
	}
	
	public int getSize() {
		return(mSize);
	}
	
	protected void setSize(int size) {
		mSize = size;
	}
	
	/**
	 * Returns the region itself, so callers that synchronize on it lock this instance; views made
	 * by newPtrToRegion are separate instances with their own locks even though they share the
	 * array.
	 */
	public Object getLockObject() {
		return(this);
	}

/* Data access Methods Direct Return Version*/	    
	protected byte getByteDR (int from_offset) {
		byte new_byte = 0x0;
		// Only the upper end is checked against mSize, and the array index adds mOffset, so offset
		// 0 is the first byte of the window, not of the array.
		if (from_offset >= mSize) {
			throw new ArrayIndexOutOfBoundsException("From: " + from_offset + " -- Size: " + mSize);
		} else { 
			new_byte = mData[mOffset + from_offset];
		}
		return(new_byte);
	}

	public byte getByte(int from_offset) {
		return( getByteDR(from_offset) );
	}

	protected void putByteDW(byte b, int to_offset) {
		if (to_offset >= mSize) {
			throw new ArrayIndexOutOfBoundsException("To: " + to_offset + " -- Size: " + mSize);
		} else { 
			mData[mOffset+to_offset] = b;
		}
	}

	public void putByte(byte b, int to_offset) {
		putByteDW(b, to_offset);
	}

	protected short getShortDR (int from_offset) {
		short new_short = 0;
		// A two-byte read needs from_offset + 2 <= mSize, so with mSize 4 the last legal offset is
		// 2.
		if ((from_offset + 2) > mSize) {
			throw new ArrayIndexOutOfBoundsException("From: " + from_offset + " -- Size: " + mSize);
		} else {
			// Shifts in one byte per pass, masking each with 0xff so sign extension cannot spill
			// into higher bits; bytes 0xFF, 0x80 give 0xFF80, which as a short is -128.
			for (int i = 0; i < 2; i++) {
				new_short = (short) (new_short << 8);
				new_short |= mData[mOffset+from_offset+i] & 0xff;
			}
		}
		return(new_short);
	}
	
	public short getShort (int from_offset) {
		return( getShortDR(from_offset ) );
	}

	protected void putShortDW (short s, int to_offset) {
		if ((to_offset + 2) > mSize) {
			throw new ArrayIndexOutOfBoundsException("To: " + to_offset + " -- Size: " + mSize);
		} else {
			int tmp_short = s;
			for (int j = 0; j < 2; j++) {
				// Writes the low byte to the second position first, then shifts; for 0x1234 this
				// stores 0x34 at offset+1 and 0x12 at offset, matching the order getShortDR reads.
				mData[mOffset+to_offset+(1-j)] = (byte) (tmp_short & 0xff);
				tmp_short = tmp_short >> 8;
			}
		}
	}

	public void putShort (short s, int to_offset) {
		putShortDW(s, to_offset);
	}

	protected char getCharDR(int from_offset) {
		// Reuses the short read; the cast keeps all 16 bits, so 0xFF80 becomes char 0xFF80 (65408)
		// rather than a negative value.
		return( (char) getShortDR(from_offset) );
	}

	public char getChar(int from_offset) {
		return( getCharDR(from_offset) );
	}
	
	protected void putCharDW(char c, int to_offset) {
		putShortDW( (short) c, to_offset);
	}

	public void putChar(char c, int to_offset) {
		putCharDW(c, to_offset);
	}

	protected int getIntDR(int from_offset) {
		int new_int = 0;
		if ((from_offset + 4) > mSize) {
			throw new ArrayIndexOutOfBoundsException("From: " + from_offset + " -- Size: " + mSize);
		} else {
/* The byte mask lops off the top bytes from the signed values in b */
				new_int = new_int | (mData[mOffset + from_offset + 3] & 0xff);
				// Masks after shifting because a negative byte is sign-extended when promoted to
				// int; byte 0x80 shifted by 8 is 0xFFFF8000 and the mask keeps only 0x8000.
				new_int = new_int | ((mData[mOffset + from_offset + 2] << 8) & 0xff00);
				new_int = new_int | ((mData[mOffset + from_offset + 1] << 16) & 0xff0000);
				new_int = new_int | ((mData[mOffset + from_offset] << 24) & 0xff000000);
		}
		return(new_int);
	}
	
	/**
	 * Same bounds check and big-endian assembly as getIntDR, written inline instead of delegating,
	 * so a change to one must be mirrored in the other.
	 */
	public int getInt (int from_offset) {
		if ((from_offset + 4) > mSize) {
			throw new ArrayIndexOutOfBoundsException("From: " + from_offset + " -- Size: " + mSize);
		} else {
			int new_int = 0;
/* The byte mask lops off the top bytes from the signed values in b */
			new_int = new_int | (mData[mOffset + from_offset + 3] & 0xff);
			new_int = new_int | ((mData[mOffset + from_offset + 2] << 8) & 0xff00);
			new_int = new_int | ((mData[mOffset + from_offset + 1] << 16) & 0xff0000);
			new_int = new_int | ((mData[mOffset + from_offset] << 24) & 0xff000000);

			return(new_int);
		}
	}
	
	protected void putIntDW (int i, int to_offset) {
		if ((to_offset + 4) > mSize) {
			throw new ArrayIndexOutOfBoundsException("To: " + to_offset + " -- Size: " + mSize);
		} else {
			mData[mOffset+to_offset+3] = (byte) (i & 0xff);
			mData[mOffset+to_offset+2] = (byte) ((i >> 8) & 0xff);
			mData[mOffset+to_offset+1] = (byte) ((i >> 16) & 0xff);
			mData[mOffset+to_offset] = (byte) ((i >> 24) & 0xff);
		}
	}
		
	/**
	 * Duplicates putIntDW inline; both store the most significant byte at to_offset and the least
	 * at to_offset+3.
	 */
	public void putInt (int i, int to_offset) {
		if ((to_offset + 4) > mSize) {
			throw new ArrayIndexOutOfBoundsException("To: " + to_offset + " -- Size: " + mSize);
		} else {
			mData[mOffset+to_offset+3] = (byte) (i & 0xff);
			mData[mOffset+to_offset+2] = (byte) ((i >> 8) & 0xff);
			mData[mOffset+to_offset+1] = (byte) ((i >> 16) & 0xff);
			mData[mOffset+to_offset] = (byte) ((i >> 24) & 0xff);
		}
	}

	/* Data access Methods */
	protected float getFloatDR(int from_offset) {
		// Reinterprets the four big-endian bytes as float bits, so putFloat and getFloat share the
		// same int layout as putInt and getInt.
		return( Float.intBitsToFloat( getIntDR(from_offset) ) );
	}

	public float getFloat(int from_offset) {
		return( getFloatDR(from_offset) );
	}
	
	protected void putFloatDW(float value, int to_offset) {
		putIntDW(Float.floatToIntBits(value), to_offset);
	}

	public void putFloat(float value, int to_offset) {
		putFloatDW(value, to_offset);
	}
	
	protected long getLongDR (int from_offset) {
		long new_long = 0;
		if ((from_offset + 8) > mSize) {
			throw new ArrayIndexOutOfBoundsException("From: " + from_offset + " -- Size: " + mSize);
		} else {
			for (int i = 0; i < 8; i++) {
				new_long = new_long << 8;
				// Each byte is masked to 0..255 before being ORed into the low eight bits, so
				// after eight passes the first byte read is the most significant.
				new_long |= (mData[mOffset+from_offset+i] & 0xffL);
			}
		}
		return(new_long);
	}
	
	public long getLong (int from_offset) {
		return( getLongDR(from_offset) );
	}
	
	protected void putLongDW (long l, int to_offset) {
		if ((to_offset + 8) > mSize) {
			throw new ArrayIndexOutOfBoundsException("To: " + to_offset + " -- Size: " + mSize);
		} else {
			long tmp_long = l;
			for (int j = 0; j < 8; j++) {
				// Fills from index 7 down to 0, storing the low byte each pass; the
				// sign-preserving shift on negative values is harmless because only the masked low
				// byte is kept.
				mData[mOffset+to_offset+(7-j)] = (byte)(tmp_long & 0xffL);
				tmp_long = tmp_long >> 8;
			}
		}
	}
	
	public void putLong (long l, int to_offset) {
		putLongDW(l, to_offset);
	}

	protected double getDoubleDR(int from_offset) {
		return(Double.longBitsToDouble(getLongDR(from_offset)));
	}
	
	public double getDouble(int from_offset) {
		return( getDoubleDR(from_offset) );
	}

	protected void putDoubleDW(double value, int to_offset) {
		putLongDW( Double.doubleToLongBits(value), to_offset );
	}
		
	public void putDouble(double value, int to_offset) {
		putDoubleDW(value, to_offset);
	}
	
	protected void getStringDR(int from_offset, int len, StringBuffer result) {
		if ((from_offset + len) > mSize) {
			throw new ArrayIndexOutOfBoundsException("From: " + from_offset + " len: " + len + " -- mySize: " +mSize);
		} else {
			// Decodes with the platform default charset, so bytes above 0x7F may not come back as
			// the chars putString wrote; the text is appended to the caller's buffer rather than
			// replacing its contents.
			String resultStr = new String(mData, mOffset+from_offset, len);
			result.append(resultStr);
		}
	}
	
	public void getString(int from_offset, int len, StringBuffer result) {
		getStringDR( from_offset, len, result );
	}
	
	public String getStringObject(int from_offset, int len) {
		if ((from_offset + len) > mSize) {
			throw new ArrayIndexOutOfBoundsException("From: " + from_offset + " len: " + len + " -- Size: " + mSize);
		} else {
			return( new String( mData, mOffset+from_offset, len) );
		}
	}
	
	protected void putStringDW(String value, int to_offset) {
		// The bounds check counts one byte per char, matching the getBytes overload below, which
		// stores only the low eight bits of each char.
		int len = value.length();
		if ((to_offset + len) > mSize) {
			throw new ArrayIndexOutOfBoundsException("To: " + to_offset + " -- Size: " + mSize);
		} else {
			//Assume no MSB's
			value.getBytes(0, len, mData, mOffset+to_offset);
		}
	}
	
	public void putString(String value, int to_offset) {
		putStringDW(value, to_offset);
	}
		
	protected void  copyToRegionDRDW(MemRegion to_region, int from_offset, int to_offset, int length) {
		// Both the source and the destination windows are checked before copying, so nothing is
		// written when either range overflows.
		if ((from_offset + length) > mSize || (to_offset + length) > to_region.mSize) {
			throw(new ArrayIndexOutOfBoundsException("Len: " + length + " Src: " + from_offset + " -- Src Size: " + mSize +
								" Dest: " + to_offset + " --- Dest Size: " + to_region.mSize));
		} else {
			// System.arraycopy behaves as if copying through a temporary buffer, so overlapping
			// ranges in a shared array, as with views from newPtrToRegion, copy correctly.
			System.arraycopy(mData, mOffset+from_offset, to_region.mData, to_region.mOffset+to_offset, length);
		}
	}
	
	public void copyToRegion(MemRegionIF to_region, int from_offset, int to_offset, int length) {
		// Passing a MemRegionIF that is not a MemRegion raises ClassCastException here, since the
		// copy reads the other region's fields directly.
		copyToRegionDRDW((MemRegion)to_region, from_offset, to_offset, length);
	}


	public MemRegion newPtrToRegion(int from_offset, int length){
		if ((from_offset + length) > mSize) {
			throw new ArrayIndexOutOfBoundsException("From: " + from_offset + " -- Size: " + mSize);
		} else {
			// The new view shares mData and starts at absolute index mOffset + from_offset; from a
			// region at offset 10, newPtrToRegion(4, 8) covers array indices 14 to 21.
			MemRegion result = new MemRegion(mData, length, mOffset+from_offset);
			return(result);
		}
	}


	public static void
	registerTests(TestHarness.MutableInt myIndex) {

		// Appends a ConstructorTest and then a DependOnTest built from myIndex.i and 0, both under
		// the same test index.
		TestIF test = new ConstructorTest();

		TestHarness.appendTest(myIndex.i, test);
		TestIF constructorDep = new DependOnTest(myIndex.i, 0);
		TestHarness.appendTest(myIndex.i, constructorDep);

	}


	/**
	 * Leaves the fields at their Java defaults, a null array with zero offset and size, until
	 * recycle or a subclass fills them in.
	 */
	protected MemRegion() {
	}

	/**
	 * Same allocation rules as recycle(int): a non-positive size yields an empty region, and heap
	 * exhaustion surfaces as OutOfSpaceException.
	 */
	public MemRegion(int size) throws FatalTelegraphException, OutOfSpaceException {
		if (size <= 0) {
			mData = null;
			mSize = 0;
		}  else {
			try {
				mData = new byte[size];
				mSize = size;
				mOffset = 0;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				throw new OutOfSpaceException("Can't allocate byte array size: " + size);
			}
		}
	}	
	
	
	protected MemRegion(byte[] region, int size) throws FatalTelegraphException{
		mData = region;
		mSize = size;
	}

	
	public MemRegion(byte[] region, int size, int offset) throws FatalTelegraphException {
		this(region,size);
		setOffset(offset);
	}


	/**
	 * Backing array, possibly shared with views made by newPtrToRegion or with arrays passed in by
	 * callers.
	 */
	protected byte[] mData;
	/**
	 * Absolute array index of this region's byte 0; every accessor adds it to the caller's offset.
	 */
	protected int mOffset;
	/**
	 * Number of bytes the region may touch from mOffset; all bounds checks compare against it, not
	 * against mData.length.
	 */
	protected int mSize;
		
}
