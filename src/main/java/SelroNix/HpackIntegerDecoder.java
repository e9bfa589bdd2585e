/*
 * Decodes an integer with IntegerDecoder, then hands the result to the inherited finishDecode.
 */
package SelroNix;

class HpackIntegerDecoder extends AbstractDecoder
{
	IntegerDecoder intDecoder = new IntegerDecoder();

	public HpackIntegerDecoder() {
        prefixBits = 4;
	}

	@Override
    protected int decodeInteger(byte[] buffer, int pos)
    {
		return finishDecode(buffer, intDecoder.decode(buffer, pos));
	}
}
