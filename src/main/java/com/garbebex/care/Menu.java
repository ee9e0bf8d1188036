/*
 * Keeps the menu order table of 2-byte entries (appId, menu number), filled with 0xFF until used,
 * and maps an entry to its 1-based position.
 */
package com.garbebex.care;

import javacard.framework.Util;

public final class Menu
{
	public static final short MENU_ORDER_BUF_LENGTH = 5 * 20;		// 每条菜单2个字节(appId, 菜单序号)
	public static final short OFFSET_APPID = 0x00;
	public static final short OFFSET_MENU_ORDER = 0x01;
	public static final short OFFSET_MENU_ENTRY_LENGTH = 0x02;	
    public static byte[] MenuOrderBuf = null;
	
	private Menu() {
		// nothing
	}
	
	static void initMenu()
	{
		// Allocates only once, so repeated calls keep the existing order.
		if(MenuOrderBuf == null)
        {
            MenuOrderBuf = new byte [MENU_ORDER_BUF_LENGTH];
            Util.arrayFillNonAtomic(MenuOrderBuf, (short)0, MENU_ORDER_BUF_LENGTH, (byte)0xFF);
        }
	}

	/**
	 * 根据应用的appId 和 菜单序号 判断menu的位置
	 * 
	 * @param appId
	 * @param menuNum
	 * @return the MenuOrder position, starting at 1
	 */
	public static byte getPosition(byte appId, byte menuNum)
	{
		short pos = 0;
		while(MenuOrderBuf[(short) (pos + OFFSET_APPID)] != appId
			|| MenuOrderBuf[(short) (pos + OFFSET_MENU_ORDER)] != menuNum)
		{
			pos += 2;
		}
		// Entries are 2 bytes apart, so a match at byte 4 gives 4/2+1 = 3.
		pos = (short)(pos / 2 + 1);
		return (byte) pos;
	}
}
