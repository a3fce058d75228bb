/*
 * Exercises MemRegion directly through JUnit, and also through TestHarness, once in a child JVM
 * via main and once in this JVM's own harness lists.
 */
package telegraph.memory.bytearray;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import telegraph.util.DependOnTest;
import telegraph.util.ProgramRun;
import telegraph.util.TestHarness;
import telegraph.util.exceptions.OutOfSpaceException;

public class MemRegionTest {

	@Test
	public void allocates() throws Exception {
		assertEquals(8, new MemRegion(8).getRegion().length);
		// A negative size is treated like zero: the region gets no array at all.
		MemRegion empty = new MemRegion(-3);
		assertEquals(0, empty.getSize());
		assertNull(empty.getRegion());
		try {
			// Too large an allocation shows as OutOfSpaceException, not as an Error.
			new MemRegion(Integer.MAX_VALUE);
			fail("allocated Integer.MAX_VALUE bytes");
		} catch (OutOfSpaceException expected) {
		}
	}

	@Test
	public void putsAndGetsEachTypeBigEndian() throws Exception {
		MemRegion r = new MemRegion(8);
		r.putInt(0x01020304, 0);
		// Big-endian: the most significant byte comes first, at offset 0.
		assertArrayEquals(new byte[] {1, 2, 3, 4}, java.util.Arrays.copyOf(r.getRegion(), 4));
		assertEquals(0x01020304, r.getInt(0));
		r.putShort((short) 0x1234, 4);
		assertEquals(0x12, r.getByte(4));
		assertEquals((short) 0x1234, r.getShort(4));
		r.putChar('\uffff', 6);
		assertEquals('\uffff', r.getChar(6));
		r.putByte((byte) -2, 7);
		assertEquals(-2, r.getByte(7));
		r.putFloat(-1.5f, 0);
		assertEquals(-1.5f, r.getFloat(0), 0);
		r.putLong(0x0102030405060708L, 0);
		// The long's last byte, 8, lands at offset 7, the region's final byte.
		assertEquals(8, r.getByte(7));
		assertEquals(0x0102030405060708L, r.getLong(0));
		r.putDouble(Math.PI, 0);
		assertEquals(Math.PI, r.getDouble(0), 0);
		try {
			// An int at offset 5 needs bytes 5 to 8, one past the 8-byte size.
			r.getInt(5);
			fail("read past the size");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		try {
			r.putByte((byte) 0, 8);
			fail("wrote past the size");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void putsAndGetsStrings() throws Exception {
		MemRegion r = new MemRegion(10);
		r.putString("hello", 2);
		StringBuffer result = new StringBuffer(">");
		// getString appends after the > already in result instead of replacing it; starting at 3
		// skips the h, since each char took one byte.
		r.getString(3, 4, result);
		assertEquals(">ello", result.toString());
		assertEquals("hel", r.getStringObject(2, 3));
	}

	@Test
	public void copiesBetweenRegionsAndWithinOneArray() throws Exception {
		MemRegion from = new MemRegion(4);
		from.putInt(0x01020304, 0);
		MemRegion to = new MemRegion(6);
		// Copies from's bytes 1 to 3, the values 2, 3 and 4, into to's bytes 2 to 4.
		from.copyToRegion(to, 1, 2, 3);
		assertArrayEquals(new byte[] {0, 0, 2, 3, 4, 0}, to.getRegion());
		// An overlapping copy from 2 to 3 within one array still moves the original 2, 3, 4, as if
		// through a temporary copy.
		to.copyToRegion(to, 2, 3, 3);
		assertArrayEquals(new byte[] {0, 0, 2, 2, 3, 4}, to.getRegion());
	}

	@Test
	public void viewsShareTheArray() throws Exception {
		MemRegion r = new MemRegion(new byte[32], 20, 10);
		MemRegion view = r.newPtrToRegion(4, 8);
		assertEquals(14, view.getOffset());
		assertEquals(8, view.getSize());
		view.putInt(7, 0);
		assertEquals(7, r.getInt(4));
		byte[] other = new byte[4];
		// After cast, the view covers other's bytes 1 and 2, so the short lands there.
		view.cast(other, 2, 1);
		view.putShort((short) 0x0102, 0);
		assertArrayEquals(new byte[] {0, 1, 2, 0}, other);
	}

	@Test
	public void harnessProgramRunsMemRegionsTests() throws Exception {
		// The child JVM keeps its static harness lists apart from this one's. The expected lines
		// show MemRegion registering ConstructorTest and a DependOnTest under index 0.
		ProgramRun run = new ProgramRun(TestHarness.class, MemRegion.class.getName());
		assertTrue(run.output, run.output.contains("0.0 " + ConstructorTest.class.getName() + ": passed"));
		assertTrue(run.output, run.output.contains("0.1 " + DependOnTest.class.getName() + ": passed"));
		assertTrue(run.output, run.output.endsWith("2 passed, 0 failed\n"));
		assertEquals(0, run.status);
	}

	@Test
	public void dependentTestFailsWithTheTestItDependsOn() {
		// DependOnTest(0, 0) points at the failing lambda only while these are the first tests
		// appended to index 0 in this JVM.
		TestHarness.appendTest(0, () -> false);
		TestHarness.appendTest(0, new DependOnTest(0, 0));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			assertEquals(2, TestHarness.runTests());
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("0.1 " + DependOnTest.class.getName() + ": failed"));
		assertTrue(printed.toString(), printed.toString().endsWith("0 passed, 2 failed\n"));
	}
}
