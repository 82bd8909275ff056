package com.ixmeno.lib.files;

/**
 * Картинка (хранится в кэше картинок под полным ключом)
 */
public class Image extends FileBase
{
	public Image(String sKey)
	{
		super(sKey);
	}

	@Override
	public String getStringType()
	{
		return "image";
	}

	/**
	 * For example, key "abc" gives "image_abc".
	 */
	public String getFullKey()
	{
		return getStringType() + "_" + sKey;
	}
}
