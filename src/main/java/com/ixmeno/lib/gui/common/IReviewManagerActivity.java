package com.ixmeno.lib.gui.common;

/**
 * Activity, показывающая отзывы и маршруты к текущей точке
 */
public interface IReviewManagerActivity
{
	void openReviews();

	void openRoutes();
}
