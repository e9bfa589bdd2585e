package SelroNix;

/**
 * Base of the integer decoders of RFC 7541 section 5.1: the integer starts in the low
 * prefixBits bits of its first octet; bits above the prefix are flags of the field, not part of
 * the value. A prefix of all ones is followed by octets carrying 7 bits each, least significant
 * group first, while their top bit is set.
 */
abstract class AbstractDecoder
{
	protected int prefixBits = 8;

	protected abstract int decodeInteger(byte[] buffer, int pos);

	/**
	 * Decodes the integer whose first octet is at pos, with this decoder's prefix.
	 */
	protected int finishDecode(byte[] buffer, int pos)
	{
		int max = (1 << prefixBits) - 1;
		int value = buffer[pos] & max;
		if (value < max) return value;
		int shift = 0;
		int b;
		do {
			b = buffer[++pos] & 0xFF;
			value += (b & 0x7F) << shift;
			shift += 7;
		} while ((b & 0x80) != 0);
		return value;
	}
}
