/*
 * Sets this BER-TLV handler's tag in the shared handler table, found by its handler index.
 */
package com.garbebex.care;

import uicc.toolkit.BERTLVEditHandler;

public class BERTLVEditHandlerData extends BERTLVViewHandlerData
    implements BERTLVEditHandler
{
	public void setTag(byte bBERTag)
	{
		Handler.setHandlerTag(this.theHandler.handlerIndex, bBERTag);
	}

}
