package com.ixmeno.lib.files;

/**
 * Файл, передаваемый на сервер: тип и ключ
 */
public abstract class FileBase
{
	/**
	 * The key as given by the creator. Image builds its cache name from it.
	 */
	protected String sKey;

	public FileBase(String sKey)
	{
		this.sKey = sKey;
	}

	public abstract String getStringType();

	public String getKey()
	{
		return sKey;
	}
}
