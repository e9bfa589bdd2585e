/*
 * Pins the schema catalog's lookup rules, the header table's indexes and case rules, and
 * prefix-integer decoding. The catalog is matched by file name ignoring case and lists its names
 * with upper-case extensions; an unknown provider yields an empty catalog rather than an error.
 */
package SelroNix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CatalogHeaderDecoderTest {

	@Test
	void catalogFindsScriptsByFileNameIgnoringCase() throws Exception {
		SchemaCatalog catalog = SchemaCatalog.forPaylocity();
		assertTrue(catalog.hasSchema("employees.rsd"));
		assertTrue(catalog.getSchema("Sys_Tables.rsd").contains("sys_tables"));
		assertFalse(catalog.hasSchema("Employees"));
		assertFalse(catalog.hasSchema(""));
		String[] names = catalog.getTableNames();
		assertEquals(30, names.length);
		// The 22 .RSD and 8 .RSB names make up all 30, so every listed name carries one of the two
		// extensions.
		assertEquals(22, Arrays.stream(names).filter(n -> n.endsWith(".RSD")).count());
		assertEquals(8, Arrays.stream(names).filter(n -> n.endsWith(".RSB")).count());
		assertTrue(SchemaCatalog.hasProvider("payLocity"));
	}

	@Test
	void unknownProviderGivesAnEmptyCatalog() throws Exception {
		assertFalse(SchemaCatalog.hasProvider("Other"));
		assertEquals(0, SchemaCatalog.forProvider("Other").getTableNames().length);
	}

	@Test
	void headerTableWithStaticEntries() {
		HeaderTable table = new HeaderTable(true);
		assertEquals(15, table.indexOfName(":method"));
		assertEquals(17, table.indexOfPair(":METHOD", "GET"));
		// Names match ignoring case but values must match exactly, so GET is found and get is not.
		assertEquals(-1, table.indexOfPair(":method", "get"));
		assertTrue(table.hasEntry("Content-Type", "application/json"));
		assertFalse(table.hasEntry("content-type", "application/xml"));
		// The entry's size of 42 is 6 for "accept" plus 4 for "gzip" plus 32.
		assertEquals(99, table.addEntry("accept", "gzip"));
		assertEquals(42, table.byteSize);
		assertEquals(1, table.getEntryCount());
		assertEquals(29, table.indexOfName("ACCEPT"));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> table.getEntry(-1));
	}

	@Test
	void headerNamesFoldOnlyAsciiLetters() {
		HeaderTable table = new HeaderTable(false);
		assertEquals(0, table.addEntry("x-\u00e4", "1"));
		assertEquals(0, table.indexOfName("X-\u00e4"));
		assertEquals(-1, table.indexOfName("X-\u00c4"));
		assertEquals(-1, table.indexOfName(":method"));
	}

	@Test
	void decodesIntegersWithAFourBitPrefix() {
		HpackIntegerDecoder decoder = new HpackIntegerDecoder();
		assertEquals(10, decoder.decodeInteger(new byte[] { 0x0A }, 0));
		assertEquals(3, decoder.decodeInteger(new byte[] { (byte) 0xF3 }, 0));
		// Worked: 0x0F fills the four-bit prefix, giving 15; 0xAA adds its low seven bits, 42, and
		// its top bit says more follows; 0x0A adds 10 × 128 = 1280; 15 + 42 + 1280 = 1337.
		assertEquals(1337, decoder.decodeInteger(new byte[] { 0x0F, (byte) 0xAA, 0x0A }, 0));
		// Read from offset 1, 0x1F keeps only its low four bits, 15, which fills the prefix, so
		// the next byte 0x00 is read and adds nothing.
		assertEquals(15, decoder.decodeInteger(new byte[] { 0x00, 0x1F, 0x00 }, 1));
	}
}
