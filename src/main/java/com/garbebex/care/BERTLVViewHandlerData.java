/*
 * Gives a BER-TLV handler's tag and the full encoded size of its TLV.
 */
package com.garbebex.care;

import uicc.toolkit.BERTLVViewHandler;

public class BERTLVViewHandlerData extends EditHandlerData
	implements BERTLVViewHandler
{
	public byte getTag()
	{
		return this.theHandler.getTag();
	}
	
	public short getSize()
	{
		short len = getLength();
		// The size adds one tag byte and one, two or three length bytes, following BER length
		// forms: a length of 100 gives 102, 200 gives 203, 300 gives 304.
		if (len < 128)
		{
			return (short)(len + 2);
		}
		else if (len < 256)
		{
			return (short)(len + 3);
		}
		else
		{
			return (short)(len + 4);
		}
	}
}
