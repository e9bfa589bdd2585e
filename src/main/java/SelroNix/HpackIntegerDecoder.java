package SelroNix;

class HpackIntegerDecoder extends AbstractDecoder
{
	IntegerDecoder intDecoder = new IntegerDecoder();

	public HpackIntegerDecoder() {
        prefixBits = 4;
	}

	@Override
    protected int decodeInteger(byte[] x, int pos)
    {
		// The decoded value is passed through finishDecode before it is returned.
		return finishDecode(x, intDecoder.decode(x, pos));
	}
}
