/*
 * Acts as a resizable chart layout that reacts to numeric tickets from the matcher callback, dims
 * itself with a shade under an overlaid panel, shows one OK message dialog at a time and builds
 * scrolling check-row lists. Tickets enter through match, which forwards to handleEvent. Loading
 * changes go to setLoading, which is empty here. The shade and current panel are removed together
 * by clearPanel, which runs again each time onLayoutReady fires.
 */
package app.indicator.config;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import app.graphics.ChartOptions;
import app.settings.ChartSettings;
import app.util.DataUtil;
import app.util.DisplayUtil;
import app.view.ResizableLayout;
import app.view.ValueMatcher;

import com.views.CheckRow;

import xframe.ui.ColorBox;
import xframe.ui.DialogWrapper;
import xframe.ui.RelativeContainer;
import xframe.ui.ScrollWidget;
import xframe.ui.TextWidget;
import xframe.ui.WidgetItem;

public class PopupDialog extends ResizableLayout implements ValueMatcher, DialogInterface.OnClickListener {
	protected ChartSettings settings;

	protected int selection = -1;
	protected int backScreen = -1;
	protected WidgetItem shade;
	protected WidgetItem currentPanel;
	int flag = 0;
	public String message;

	DialogWrapper dialog;

	public PopupDialog(Context context, int parent, ChartSettings theme) {
		super(context, parent);
		this.settings = theme;
	}

	@Override
	public int match(Object requestType, int ticket, int p3, Object obj) {
		return handleEvent(requestType, ticket, p3, obj);
	}

	/**
	 * Acts only on ticket codes and always returns 0: 505 and 502 turn loading on, 506 turns it
	 * off, and 501 reports p3 bytes in kilobytes; other codes do nothing.
	 */
	public int handleEvent(Object requestType, int ticket, int p3, Object obj) {
		if (ticket == 505) setLoading(true, null);
		if (ticket == 506) setLoading(false, null);
		
		if (ticket == 502) {
			// With an Activity context, ticket 502 posts the loading change to the UI thread and
			// drops any failure; otherwise it runs on the caller's thread.
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							setLoading(true, null);
						} catch (Throwable e) {
						}
					}
				});
			} else {
				setLoading(true, null);
			}
		} else if (ticket == 501) {
			// Example: p3 = 2048 gives 2.0, shown as Received: 2.00KB.
			float val = p3 / 1024.0f;
			setMessage(DataUtil.getSharedBuffer().append(String.format("Received: %.2fKB", val )).toString());
		}
		return 0;
	}
	
	protected void clearPanel() {
		// The shade goes first, then only the panel stored in currentPanel.
		clearShade();
		if (currentPanel != null) {
			removeChild(currentPanel);
			currentPanel = null;
		}
	}

	/**
	 * Dims the layout and shows the panel over it.
	 */
	protected void showPanel(WidgetItem panel) {
		showShade();
		addChild(panel);
		panel.applyLayout();
	}
	
	@Override
	public void onLayoutReady() {
		clearPanel();
	}
	
	public void setMessage(String message) {
		this.message = message;
	}

	public void setLoading(boolean loading, Object obj) {
	}

	public void showShade() {
		if (shade == null) {
			// Created lazily as a semi-transparent black box; its 10x10 size is replaced on each
			// call by the full layout size.
			shade = ColorBox.createColorBox(context, 10, 10, 0xA0000000);
		}
		shade.setSize(getW(), getH());
		shade.setOffset(0, 0);
		addChild(shade);
	}

	public void clearShade() {
		if (shade != null) removeChild(shade);
		shade = null;
	}
	
	final public int getBackScreen() {
		return backScreen;
	}

	final public void setBackScreen(int screen) {
		this.backScreen = screen;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	} 
	//dialog
	public void showMessage(String title, String text) {
		dismissDialog();
		dialog = new DialogWrapper(context, this,
				title, text,		"OK");
		dialog.show();
	}
	
	public void dismissDialog() {
		
		// Dismissal runs on the UI thread when the context is an Activity, on the dialog shown at
		// the call. The reference is cleared only if dismiss returns without throwing and no
		// newer dialog has replaced it.
		if (context instanceof Activity) {
			final DialogWrapper shown = dialog;
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (shown != null) shown.dismiss();
						if (dialog == shown) dialog = null;
					} catch (Throwable e) {
					}
				}
			});
		} else {
			// Without an Activity, dismissal runs on the caller's thread, and if dismiss throws
			// the reference is kept.
			try {
				if (dialog != null) dialog.dismiss();
				dialog = null;
			} catch (Throwable e) {
			}
		}	
	}
	
	/**
	 * Puts an optional centered title and one CheckRow per id in a content container, wraps it in
	 * a ScrollWidget no taller than height, and returns a gray outer container sized to that
	 * viewport. caps and selections need at least ids.length entries.
	 */
	public RelativeContainer buildList( ValueMatcher matcher,  String title,  int[] ids,  String[] caps,  boolean[] selections,  int width,  int height) {
		RelativeContainer rs;
		rs = new RelativeContainer(context, this);
		rs.setBackgroundColor(0xFFFF00FF);
		ChartOptions font = ChartSettings.peekInstance().getFontBase();
		int space1 = DisplayUtil.dpToPx(30), space2 = DisplayUtil.dpToPx(50);
		int paddings = space1 + space2;
		// A width of -1 fits the widest caption plus 30dp and 50dp of padding, so at density 1 a
		// caption measuring 100 px gives 180; caps must be non-null here.
		if (width == -1) {
			width = 0;//fit the widest caption
			for (String cap : caps) {
				int txtW = font.measure(cap) + paddings;
				if (txtW > width) width = txtW;
			}
		}
		int y = 3;
		if (title != null) {
			ChartOptions fnt = settings.getFontHuge();
			TextWidget tv = TextWidget.createTextWidget(context, title, fnt);
			tv.setBorderColor(0xFF00FF00);
			tv.setOffset((width - tv.getWidth()) / 2, y);
			rs.addChild(tv);
			y += tv.getHeight() + 2;
		}
		if (ids != null)
		for (int i = 0; i < ids.length; i++) {
			WidgetItem cb = CheckRow.createCheckRow(context, ids[i], caps[i], selections[i], matcher, width - 6);
			cb.setOffset(3, y);
			rs.addChild(cb);
			y += cb.getHeight() + 1;
		}
		rs.setSize(width, y + 3);//resize panel
		int scroll_h = rs.getHeight();
		// Example: content 400 px tall with height 300 gives a 300 px viewport that scrolls, while
		// 200 px content keeps 200.
		if (scroll_h > height) scroll_h = height;
		ScrollWidget scroll = ScrollWidget.createScrollWidget(rs, width, scroll_h);
		RelativeContainer rt = new RelativeContainer(context, null);
		rt.setBackgroundColor(0xFFA0A0A0);
		rt.setSize(width, scroll_h);//resize panel
		rt.addChild(scroll);
		rs = rt;
		return rs;
	}
	
}
