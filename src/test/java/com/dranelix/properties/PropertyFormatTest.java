/*
 * Checks PropertyFormat's store and load on a PropertyMap. A stored map must load back with
 * strings, empty values and arrays whose elements are empty or hold an equals sign. Load must also
 * handle a last line without a line feed and repeated keys, and refuse malformed lines with
 * PropertyFormatException.
 */
package com.dranelix.properties;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class PropertyFormatTest {
	private static PropertyMap load(String text) throws Exception {
		return PropertyFormat.load(new ByteArrayInputStream(text.getBytes()));
	}

	@Test
	public void storeThenLoadGivesBackStringsArraysAndEmptyValues() throws Exception {
		PropertyMap map = new PropertyMap();
		map.setString("gpsgate.connection.url", "localhost:30175");
		map.setString("empty", "");
		map.setArray("list", new String[] {"a", "", "b=c"});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PropertyFormat.store(map, out);
		PropertyMap loaded = load(out.toString());
		assertEquals("localhost:30175", loaded.getString("gpsgate.connection.url", null));
		assertEquals("", loaded.getString("empty", null));
		assertArrayEquals(new String[] {"a", "", "b=c"}, loaded.getArray("list"));
	}

	@Test
	public void loadReadsTheLastLineWithoutLineFeedAndKeepsTheLastOfARepeatedKey() throws Exception {
		// Only the first = splits a line, so b keeps x=y, and the later a=2 replaces a=1.
		PropertyMap loaded = load("a=1\nb=x=y\na=2");
		assertEquals(2, loaded.getInt("a", 0));
		assertEquals("x=y", loaded.getString("b", null));
	}

	@Test
	public void loadRefusesMalformedLines() throws Exception {
		// A line with no equals sign, an unclosed array, text after the closing bracket and an
		// empty line are each refused.
		String[] bad = {"key without value\n", "list=[a,b", "list=[a]b\n", "\na=1\n"};
		for(int i = 0; i < bad.length; i++) {
			try {
				load(bad[i]);
				fail(bad[i]);
			} catch(PropertyFormatException expected) {
			}
		}
	}
}
