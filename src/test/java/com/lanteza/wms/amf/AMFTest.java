/*
 * Checks AMF encoding and parsing. Java values converted by AMFUtils.convertParams survive
 * serializing and parsing, and AMF0 values serialize to the expected marker and length bytes. Long
 * strings and byte arrays keep their length, nested containers parse back, and a cut or unknown
 * value stops the parse. roundTrip, bytes and b are the helpers the tests build input and expected
 * bytes with.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.util.AMFUtils;

import org.junit.Test;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AMFTest
{
	/**
	 * Serializes with context 3 behind a one-byte prefix and checks that the prefix stays at byte
	 * 0. It then parses from offset 1, so the parser also has to honor a nonzero offset.
	 */
	private static AMFDataList roundTrip(AMFData... items)
	{
		AMFDataList list = new AMFDataList();
		for (AMFData item : items)
			list.add(item);
		byte[] bytes = list.serialize(AMFData.createContextSerialize(3), new byte[] {0});
		assertEquals(0, bytes[0]);
		return new AMFDataList(bytes, 1, bytes.length - 1);
	}

	private static byte[] bytes(AMFData item)
	{
		AMFDataList list = new AMFDataList();
		list.add(item);
		// Context 0 and no prefix, so the output starts with the value's own marker.
		return list.serialize(AMFData.createContextSerialize(0), null);
	}

	private static byte[] b(int... values)
	{
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			out[i] = (byte)values[i];
		return out;
	}

	@Test
	public void convertedParamsParseBackToTheSameValues()
	{
		Date date = new Date(1500000000123L);
		byte[] raw = {1, 2, 3};
		AMFData[] params = AMFUtils.convertParams(new Object[] {1.5, 2.5f, 3L, 4, (short)5, (byte)6, new BigDecimal("7.25"),
				date, true, "h\u00e9llo", new StringBuffer("sb"), raw, ByteBuffer.wrap(raw), null, new AMFDataItem("kept"), 'c'});
		AMFDataList parsed = roundTrip(params);
		// Numbers of every width come back as Double, and the StringBuffer and the char come back
		// as String. Both byte[] and ByteBuffer come back as byte arrays, and an AMFDataItem
		// passes through unchanged.
		Object[] expected = {1.5, 2.5, 3.0, 4.0, 5.0, 6.0, 7.25, date, true, "h\u00e9llo", "sb", raw, raw, null, "kept", "c"};
		assertEquals(expected.length, parsed.size());
		for (int i = 0; i < expected.length; i++)
		{
			Object value = parsed.get(i).getValue();
			if (value instanceof byte[])
				assertArrayEquals((byte[])expected[i], (byte[])value);
			else
				assertEquals(expected[i], value);
		}
		// An empty argument array converts to null, not to an empty array.
		assertNull(AMFUtils.convertParams(new Object[0]));
	}

	@Test
	public void amf0MarkersAndLengths()
	{
		// The number 1 is marker 0 followed by the 8-byte double 0x3FF0000000000000.
		assertArrayEquals(b(0, 0x3F, 0xF0, 0, 0, 0, 0, 0, 0), bytes(new AMFDataItem(1)));
		assertArrayEquals(b(1, 1), bytes(new AMFDataItem(true)));
		assertArrayEquals(b(2, 0, 2, 'a', 'b'), bytes(new AMFDataItem("ab")));
		assertArrayEquals(b(5), bytes(new AMFDataItem()));
		// A date is marker 11, then 1000.0 as a double, then two zero bytes.
		assertArrayEquals(b(11, 0x40, 0x8F, 0x40, 0, 0, 0, 0, 0, 0, 0), bytes(new AMFDataItem(new Date(1000))));
		// A byte array is written as 0x11, then AMF3 marker 0x0C, then the length. For one byte
		// the length is 1 shifted left once with the low flag bit set, which is 3.
		assertArrayEquals(b(0x11, 0x0C, 3, 7), bytes(new AMFDataItem(new byte[] {7})));
		AMFDataObj obj = new AMFDataObj();
		obj.put("a", new AMFDataItem());
		// An object ends with the empty name 0, 0 and end marker 9.
		assertArrayEquals(b(3, 0, 1, 'a', 5, 0, 0, 9), bytes(obj));
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("a", new AMFDataItem());
		// A mixed array has the same layout as an object, with a 4-byte count after the marker.
		assertArrayEquals(b(8, 0, 0, 0, 1, 0, 1, 'a', 5, 0, 0, 9), bytes(mixed));
		AMFDataArray array = new AMFDataArray();
		array.add(new AMFDataItem());
		assertArrayEquals(b(10, 0, 0, 0, 1, 5), bytes(array));
	}

	@Test
	public void longStringsAndByteArraysKeepTheirLength()
	{
		char[] text = new char[70000];
		Arrays.fill(text, 'x');
		byte[] s = bytes(new AMFDataItem(new String(text)));
		// Past 65535 characters a string switches to long-string marker 12 with a 4-byte length:
		// 70000 is 0x00011170.
		assertArrayEquals(b(12, 0, 1, 0x11, 0x70), Arrays.copyOf(s, 5));
		assertEquals(70000, ((String)new AMFDataList(s, 0, s.length).get(0).getValue()).length());
		// the AMF3 length takes 1, 2, 3 or 4 bytes
		int[][] sizes = {{63, 1}, {64, 2}, {8191, 2}, {8192, 3}, {1048575, 3}, {1048876, 4}};
		for (int[] size : sizes)
		{
			byte[] data = new byte[size[0]];
			// A nonzero last byte makes a truncated parse show in the comparison.
			data[size[0] - 1] = 9;
			byte[] out = bytes(new AMFDataItem(data));
			assertEquals(2 + size[1] + size[0], out.length);
			assertArrayEquals(data, (byte[])new AMFDataList(out, 0, out.length).get(0).getValue());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void nestedValuesParse()
	{
		AMFDataObj inner = new AMFDataObj();
		inner.put("n", new AMFDataItem(2));
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("o", inner);
		// An empty key is kept as a normal entry, even though an empty name also ends an object.
		mixed.put("", new AMFDataItem("empty name"));
		AMFDataArray array = new AMFDataArray();
		array.add(mixed);
		array.add(new AMFDataItem(false));
		AMFDataList parsed = roundTrip(array);
		List<AMFData> items = (List<AMFData>)parsed.get(0).getValue();
		// 10 is the strict-array type and 8 the mixed-array type, matching their serialized
		// markers.
		assertEquals(10, parsed.get(0).getType());
		AMFDataMixedArray m = (AMFDataMixedArray)items.get(0);
		assertEquals(8, m.getType());
		Map<String, AMFData> entries = (Map<String, AMFData>)m.getValue();
		// Numbers parse back as Double, so the nested 2 reads as 2.0.
		assertEquals(2.0, ((Map<String, AMFData>)entries.get("o").getValue()).get("n").getValue());
		assertEquals("empty name", entries.get("").getValue());
		assertEquals(false, items.get(1).getValue());
		// undefined reads as null
		assertNull(new AMFDataList(b(6), 0, 1).get(0).getValue());
	}

	@Test
	public void cutOrUnknownValuesEndTheList()
	{
		// The string parses, but the number after it has only two of its eight bytes, so parsing
		// stops with one value.
		AMFDataList list = new AMFDataList(b(2, 0, 2, 'a', 'b', 0, 0x3F, 0xF0), 0, 8);
		assertEquals(1, list.size());
		assertEquals("ab", list.getString(0));
		// Marker 0x0D ends the list, keeping only the null before it.
		assertEquals(1, new AMFDataList(b(5, 0x0D, 5), 0, 3).size());
		// An object cut before its end marker is dropped whole, leaving no values.
		assertEquals(0, new AMFDataList(b(3, 0, 1, 'a', 5), 0, 5).size());
		// the window given is all that is read
		assertEquals(2, new AMFDataList(b(9, 5, 5, 2), 1, 2).size());
	}
}
