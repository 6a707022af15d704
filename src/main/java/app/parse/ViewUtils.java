/*
 * Sets a TextView's text by id and swallows any failure, such as a missing view.
 */
package app.parse;

import android.view.View;
import android.widget.TextView;

public class ViewUtils {

	public static void setTextById(View v, int id, String str) {
		try {
			((TextView) v.findViewById(id)).setText(str);
		} catch (Throwable e) {
		}
	}

}
