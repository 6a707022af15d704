/*
 * Runnable posted to the UI thread that runs processSearchData with the handler's response and
 * callback.
 */
package app.stock.feed;

class SearchResultTask implements Runnable {
	final SearchResponseHandler parent;
	final String data;
	SearchResultTask(SearchResponseHandler parent, String data) {
		this.parent = parent;
		this.data = data;
	}
	@Override
	public void run() {
		parent.outer.processSearchData(data, parent.cb);
	}
}
