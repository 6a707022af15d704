package app.stock.feed;

import app.settings.ShareData;

/**
 * StockApi interface
 * It is useful in providing an abstract and pluggable implementation for data source. Anyone can 
 * write a data source implementation class with this interface as superclass, and it could be
 * produced by the factory.
 *
 */
public interface StockApi {
	/**
	 * Search stocks by company name keywords.
	 * 
	 * @param keywords the keywords
	 */
	public void searchStocks(String keywords, ListCallback cb);
	/**
	 * Load 30 minute chart.
	 * 
	 * @param stockCode the stock code
	 */
	public void loadChart30Min(String stockCode, StatusCallback cb);

	/**
	 * Load Minute 1 chart.
	 * 
	 * @param stockCode the stock code
	 */
	public void loadChart1Min(String stockCode, StatusCallback cb);

	/**
	 * Load daily prices.
	 * 
	 * @param stockCode
	 * @param targetDate
	 * @param chartData
	 */
	public void loadDailyPrices(String stockCode, int targetDate, ShareData chartData, StatusCallback cb);
	/*
	 * Load quotes
	 */
	public void loadQuote(String stockCode, StatusCallback cb);
}
