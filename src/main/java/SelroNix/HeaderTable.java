/*
 * Keeps an ordered list of header name/value pairs, optionally preloaded with a fixed set at
 * construction, and finds entries by linear search. Lookups compare names with
 * AsciiUtil.equalsIgnoreCase and values with equals, and return the lowest matching index, which
 * callers then pass to getEntry. addEntry appends to the same list and raises byteSize and
 * entryCount, while preloaded entries touch neither counter. Indexes are plain list positions, so
 * preloaded entries always hold the lowest ones and added entries follow them.
 */
package SelroNix;

import java.util.Vector;

class HeaderTable {
	/**
	 * Holds HeaderField objects in insertion order; an entry's index is its position here, so the
	 * lookups, getEntry and addEntry's return value all share one numbering.
	 */
	private Vector entries = new Vector();
	private boolean useStaticTable;
	public long tableSize = 0;
	/**
	 * Raised only by addEntry, so it stays 0 after the static set is loaded and then differs from
	 * entries.size().
	 */
	private long entryCount = 0;
	private long capacity = 0;
	/**
	 * Running total raised by addEntry by name length plus value length plus 32 (String lengths in
	 * chars); e.g. adding ("age", "10") adds 3 + 2 + 32 = 37. Preloaded entries add nothing.
	 */
	public long byteSize = 0;
	public long adjustedSize = 0;
	
	// the static entries are preloaded only when the flag is true; addEntry appends further ones
	public HeaderTable(boolean useStaticTable) {
		this.useStaticTable = useStaticTable;
		if (this.useStaticTable) loadStaticTable();
	}
	public long getCapacity() { return capacity; }
	public void setCapacity(long value) { capacity = value; }
	public long getEntryCount() {
		return entryCount;
	}

	// returns a negative result if pair is not in the table
	public int indexOfPair(String name, String value) {
		// Scans from index 0 and stops at the first hit, so with duplicate pairs the lowest index
		// wins; cost grows linearly with the table.
		for (int i = 0; i < entries.size(); i++)
		{
			HeaderField field = (HeaderField)entries.get(i);
			if (AsciiUtil.equalsIgnoreCase(field.getName(), name))
			{
				// Names go through AsciiUtil.equalsIgnoreCase, but the value must match exactly
				// under equals.
				if (field.getValue().equals(value)) return i;
			}
		}
		return -1;
	}	
	
	// returns a negative result if name is not in the table
	public int indexOfName(String name)
	{
		for (int i = 0; i < entries.size(); i++)
		{
			HeaderField field = (HeaderField)entries.get(i);
			// Value is ignored here; when several entries share a name, as the preloaded ":method"
			// ones do, the lowest of their indexes is returned.
			if (AsciiUtil.equalsIgnoreCase(field.getName(), name)) return i;
		}
		return -1;
	}
	
	/**
	 * Index must lie in 0..size-1; Vector.get throws ArrayIndexOutOfBoundsException otherwise,
	 * including for the -1 the lookups return on a miss.
	 */
	public HeaderField getEntry(int index) { return (HeaderField)entries.get(index); }

	// reports whether the pair is in the table
	public boolean hasEntry(String name, String value) { return indexOfPair(name, value) >= 0; }

	/**
	 * Appends without a duplicate check, so re-adding an existing pair leaves the older copy as
	 * the one the lookups find; returns the new entry's index, which comes after every preloaded
	 * entry.
	 */
	public int addEntry(String name, String value) {
		entries.add(new HeaderField(name, value));
		byteSize += name.length() + value.length() + 32;
		entryCount++;
		return entries.size() - 1;
	}
	
	private void loadStaticTable() {
		// Only the constructor calls this private method, so replacing the list discards nothing.
		entries = new Vector();

		// static table data
		entries.add(new HeaderField(":authority", ""));
		// Insertion order fixes each entry's index; adding, removing or moving a line shifts every
		// later index the lookups return.
		entries.add(new HeaderField(":path", "/"));
		entries.add(new HeaderField("age", "0"));
		entries.add(new HeaderField("content-disposition", ""));
		entries.add(new HeaderField("content-length", "0"));
		entries.add(new HeaderField("cookie", ""));
		entries.add(new HeaderField("date", ""));
		entries.add(new HeaderField("etag", ""));
		entries.add(new HeaderField("if-modified-since", ""));
		entries.add(new HeaderField("if-none-match", ""));
		entries.add(new HeaderField("last-modified", ""));
		entries.add(new HeaderField("link", ""));
		entries.add(new HeaderField("location", ""));
		entries.add(new HeaderField("referer", ""));
		entries.add(new HeaderField("set-cookie", ""));
		entries.add(new HeaderField(":method", "CONNECT"));
		entries.add(new HeaderField(":method", "DELETE"));
		entries.add(new HeaderField(":method", "GET"));
		entries.add(new HeaderField(":method", "HEAD"));
		entries.add(new HeaderField(":method", "OPTIONS"));
		entries.add(new HeaderField(":method", "POST"));
		entries.add(new HeaderField(":method", "PUT"));
		entries.add(new HeaderField(":scheme", "http"));
		entries.add(new HeaderField(":scheme", "https"));
		entries.add(new HeaderField(":status", "103"));
		entries.add(new HeaderField(":status", "200"));
		entries.add(new HeaderField(":status", "304"));
		entries.add(new HeaderField(":status", "404"));
		entries.add(new HeaderField(":status", "503"));
		entries.add(new HeaderField("accept", "*/*"));
		entries.add(new HeaderField("accept", "application/dns-message"));
		entries.add(new HeaderField("accept-encoding", "gzip, deflate, br"));
		entries.add(new HeaderField("accept-ranges", "bytes"));
		entries.add(new HeaderField("accept-control-allow-headers", "cache-control"));
		entries.add(new HeaderField("accept-control-allow-headers", "content-type"));
		entries.add(new HeaderField("accept-control-allow-origin", "*"));
		entries.add(new HeaderField("cache-control", "max-age=0"));
		entries.add(new HeaderField("cache-control", "max-age=2592000"));
		entries.add(new HeaderField("cache-control", "max-age=604800"));
		entries.add(new HeaderField("cache-control", "no-cache"));
		entries.add(new HeaderField("cache-control", "no-store"));
		entries.add(new HeaderField("cache-control", "public, max-age=31536000"));
		entries.add(new HeaderField("content-encoding", "br"));
		entries.add(new HeaderField("content-encoding", "gzip"));
		entries.add(new HeaderField("content-type", "application/dns-message"));
		entries.add(new HeaderField("content-type", "application/javascript"));
		entries.add(new HeaderField("content-type", "application/json"));
		entries.add(new HeaderField("content-type", "application/x-www-form-urlencoded"));
		entries.add(new HeaderField("content-type", "image/gif"));
		entries.add(new HeaderField("content-type", "image/jpeg"));
		entries.add(new HeaderField("content-type", "image/png"));
		entries.add(new HeaderField("content-type", "text/css"));
		entries.add(new HeaderField("content-type", "text/html;charset=utf-8"));
		entries.add(new HeaderField("content-type", "text/plain"));
		entries.add(new HeaderField("content-type", "text/plain;charset=utf-8"));
		entries.add(new HeaderField("range", "bytes=0-"));
		entries.add(new HeaderField("strict-transport-security", "max-age=31536000"));
		entries.add(new HeaderField("strict-transport-security", "max-age=31536000;includesubdomains"));
		entries.add(new HeaderField("strict-transport-security", "max-age=31536000;includesubdomains;preload"));
		entries.add(new HeaderField("vary", "accept-encoding"));
		entries.add(new HeaderField("vary", "origin"));
		entries.add(new HeaderField("x-content-type-options", "nosniff"));
		entries.add(new HeaderField("x-xss-protection", "1; mode-block"));
		entries.add(new HeaderField(":status", "100"));
		entries.add(new HeaderField(":status", "204"));
		entries.add(new HeaderField(":status", "206"));
		entries.add(new HeaderField(":status", "302"));
		entries.add(new HeaderField(":status", "400"));
		entries.add(new HeaderField(":status", "403"));
		entries.add(new HeaderField(":status", "421"));
		entries.add(new HeaderField(":status", "425"));
		entries.add(new HeaderField(":status", "500"));
		entries.add(new HeaderField("accept-language", ""));
		entries.add(new HeaderField("access-control-allow-credentials", "FALSE"));
		entries.add(new HeaderField("access-control-allow-credentials", "TRUE"));
		entries.add(new HeaderField("accept-control-allow-headers", "*"));
		entries.add(new HeaderField("accept-control-allow-methods", "get"));
		entries.add(new HeaderField("accept-control-allow-methods", "get, post, options"));
		entries.add(new HeaderField("accept-control-allow-methods", "options"));
		entries.add(new HeaderField("accept-control-expose-headers", "content-length"));
		entries.add(new HeaderField("accept-control-request-headers", "content-type"));
		entries.add(new HeaderField("access-control-request-method", "get"));
		entries.add(new HeaderField("access-control-request-method", "post"));
		entries.add(new HeaderField("alt-svc", "clear"));
		entries.add(new HeaderField("authorization", ""));
		entries.add(new HeaderField("content-security-policy", "script-src 'none';object-src 'none';base-uri 'none'"));
		entries.add(new HeaderField("early-data", "1"));
		entries.add(new HeaderField("expect-ct", ""));
		entries.add(new HeaderField("forwarded", ""));
		entries.add(new HeaderField("if-range", ""));
		entries.add(new HeaderField("origin", ""));
		entries.add(new HeaderField("purpose", "prefetch"));
		entries.add(new HeaderField("server", ""));
		entries.add(new HeaderField("timing-allow-origin", "*"));
		entries.add(new HeaderField("upgrade-insecure-requests", "1"));
		entries.add(new HeaderField("user-agent", ""));
		entries.add(new HeaderField("x-forwarded-for", ""));
		entries.add(new HeaderField("x-frame-options", "deny"));
		entries.add(new HeaderField("x-frame-options", "sameorigin"));
	}	
}
