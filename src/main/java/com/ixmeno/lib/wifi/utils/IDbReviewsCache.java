/*
 * Contract for a review cache: open and close, an online check, a size, lookups of the newest or
 * all reviews for a network id, insertion, and clearing of old or all data.
 */
package com.ixmeno.lib.wifi.utils;

import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.wifi.items.Review;

/**
 * Кэш отзывов о точках
 */
public interface IDbReviewsCache
{
	IDbReviewsCache open() throws SQLiteException;

	void close();

	boolean isOnline();

	int getSize();

	Review getReadItem(String sNetId);

	Review[] getReadItems(String sNetId);

	void insertReview(Review oRev);

	void clearOldData();

	void clearData();
}
