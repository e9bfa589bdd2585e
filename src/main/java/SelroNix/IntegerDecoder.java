package SelroNix;

/**
 * Finds where an integer representation starts. The octet at pos is the first one of the
 * integer; its value is read by the owning decoder, which knows the prefix.
 */
class IntegerDecoder
{
	public int decode(byte[] buffer, int pos)
	{
		if (pos < 0 || pos >= buffer.length) throw new ArrayIndexOutOfBoundsException(pos);
		return pos;
	}
}
