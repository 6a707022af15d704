package app.stock.feed;

import app.util.DataUtil;

/**
 * Stores before calling cb, so cb sees the updated DraraVik.
 */
class QuoteResultTask implements Runnable {
	final QuoteResponseHandler parent;
	final String data;
	QuoteResultTask(QuoteResponseHandler parent, String data) {
		this.parent = parent; 
		this.data = data;
	}
	@Override
	public void run() {
		parent.outer.storePriceboards(parent.exchange, data);
		DataUtil.logTrace("----priceboards done");
		parent.cb.onResult(true, null);
	}
}
