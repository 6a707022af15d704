/*
 * Receives the price-board response that loadPriceboards requests for one exchange, passes it to
 * StockApiImpl.storePriceboards and then reports success through the StatusCallback. When an
 * activity exists, both steps go into a QuoteResultTask posted to the UI thread; otherwise they
 * run on the response thread. A network error reports failure with a fixed message.
 */
package app.stock.feed;

import android.app.Activity;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import app.util.DataUtil;

/**
 * Stores an exchange's quote list into its DraraVik, then reports success; storing and cb run
 * together on the UI thread.
 */
class QuoteResponseHandler implements StringRequestListener {
	final StockApiImpl outer;
	final String exchange;
	final StatusCallback cb;
	QuoteResponseHandler(StockApiImpl outer, String exchange, StatusCallback cb) {
		this.outer = outer;
		this.exchange = exchange;
		this.cb = cb;
	}
	@Override
	public void onError(final ANError error) {
		cb.onResult(false, "Network error, please check your network and retry later!");
	}

	@Override
	public void onResponse(final String data) {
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
