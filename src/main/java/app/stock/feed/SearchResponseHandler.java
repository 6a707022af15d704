package app.stock.feed;

import android.app.Activity;

import c.a.g.p;

/**
 * Posts search parsing and cb to the activity's UI thread; failures report null items directly.
 */
class SearchResponseHandler implements p {
	final StockApiImpl outer;
	final ListCallback cb;
	SearchResponseHandler(StockApiImpl outer, final ListCallback cb) {
		this.outer = outer;
		this.cb = cb;
	}
	@Override
	public void a(final c.a.e.a_2 response) {
		cb.onListResult(false, null);
	}

	@Override
	public void b(final String data) {
		if (outer.activity instanceof Activity) {
			outer.activity.runOnUiThread(new SearchResultTask(this, data));
		} else {
			outer.processSearchData(data, cb);
		}
	}
}
