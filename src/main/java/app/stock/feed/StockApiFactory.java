package app.stock.feed;

import android.app.Activity;
import android.content.Context;

/**
 * StockApiFactory class.
 * Creates StockApi instances; every call currently returns a StockApiImpl.
 */
public class StockApiFactory {
	/**
	 * Get a StockApi instance by exchange Id
	 * 
	 * @param exchangeId the exchange Id
	 * @param context the android context
	 * 
	 * @return the StockApi implementation
	 */
	public static StockApi createApi(int exchangeId, Context context) {
		// exchangeId is ignored, and context must be an Activity or the cast throws
		// ClassCastException.
		return new StockApiImpl((Activity)context);
	}
	/**
	 * Get a StockApi instance by exchange name
	 * 
	 * @param exchangeName the exchange name
	 * 
	 * @return the StockApi implementation
	 */
	public static StockApi createApiByName(String exchangeName, Context context) {
		// exchangeName is ignored too; the same Activity requirement applies.
		return new StockApiImpl((Activity)context);
	}
}
