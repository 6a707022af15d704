/*
 * Relays a search response to StockApiImpl.processSearchData, posting a SearchResultTask to the UI
 * thread when an activity exists and running it inline otherwise. A network error reports failure
 * with a null list.
 */
package app.stock.feed;

import android.app.Activity;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

class SearchResponseHandler implements StringRequestListener {
	final StockApiImpl outer;
	final ListCallback cb;
	SearchResponseHandler(StockApiImpl outer, final ListCallback cb) {
		this.outer = outer;
		this.cb = cb;
	}
	@Override
	public void onError(final ANError error) {
		cb.onListResult(false, null);
	}

	@Override
	public void onResponse(final String data) {
		if (outer.activity instanceof Activity) {
			outer.activity.runOnUiThread(new SearchResultTask(this, data));
		} else {
			outer.processSearchData(data, cb);
		}
	}
}
