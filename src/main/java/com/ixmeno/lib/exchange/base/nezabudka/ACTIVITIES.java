package com.ixmeno.lib.exchange.base.nezabudka;

/**
 * Экраны, открытие которых регистрируется
 */
public enum ACTIVITIES
{
	/**
	 * The constant's name is what appears in the "activity open" log line.
	 */
	ACT_PORTAL
}
