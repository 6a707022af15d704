package app.stock.feed;

import android.app.Activity;

import c.a.g.p;
import app.util.DataUtil;

/**
 * Stores an exchange's quote list into its DraraVik, then reports success; storing and cb run
 * together on the UI thread.
 */
class QuoteResponseHandler implements p {
	final StockApiImpl outer;
	final String exchange;
	final StatusCallback cb;
	QuoteResponseHandler(StockApiImpl outer, String exchange, StatusCallback cb) {
		this.outer = outer;
		this.exchange = exchange;
		this.cb = cb;
	}
	@Override
	public void a(final c.a.e.a_2 response) {
		cb.onResult(false, "Network error, please check your network and retry later!");
	}

	@Override
	public void b(final String data) {
		DataUtil.logTrace("----processing priceboards of "+exchange);
		if (outer.activity instanceof Activity) {
			outer.activity.runOnUiThread(new QuoteResultTask(this, data));
		} else {
			outer.storePriceboards(exchange, data);
			DataUtil.logTrace("----priceboards done");
			cb.onResult(true, null);
		}
	}
}
