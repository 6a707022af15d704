/*
 * Draws a single price box for one PriceRecord at the centre of the view. A vertical line runs
 * from getPrice to getCurrentPrice, and a filled box spans low to high. The vertical scale covers
 * about 5% either side of the midpoint of the two prices, widened when needed so both prices stay
 * inside.
 */
package com.brivelio;

import android.content.Context;

import app.util.DataUtil;
import app.view.CanvasPainter;

import app.draravik.PriceRecord;

import xframe.ui.xDrawView;

public class DraravikView extends xDrawView {
	PriceRecord draravikItem;

	public DraravikView(Context context) {
		super(context);
	}

	@Override
	public void drawContent(CanvasPainter g) {
		// setDraravikItem must have been called first, since draravikItem is read here without a
		// null check.
		float hi = draravikItem.getHighPrice();
		float lo = draravikItem.getLowPrice();
		final float vh = draravikItem.getPrice() - draravikItem.getCurrentPrice();
		final float mid = (draravikItem.getPrice() + draravikItem.getCurrentPrice()) / 2;
		// Example: price 110 and current 90 give mid 100 and step 1. The band 95..105 is widened
		// to 89..111, so range is 22.
		float step = mid / 100;
		float loB = mid - 5 * step;
		float hiB = mid + 5 * step;
		if (loB >= draravikItem.getCurrentPrice() && draravikItem.getCurrentPrice() > 0) {
			loB = draravikItem.getCurrentPrice() - 1 * step;
		}
		if (hiB <= draravikItem.getPrice()) {
			hiB = draravikItem.getPrice() + 1 * step;
		}
		if (hiB <= draravikItem.getCurrentPrice()) {
			hiB = draravikItem.getCurrentPrice() + 1 * step;
		}
		float range = hiB - loB;
		if (range < vh)
			range = vh;

		if (range == 0)
			return;

		float pxPerPrice = getH() / range;

		int rangePx = (int) (range * pxPerPrice);
		final int w = getW();
		int boxWidth = w / 2;
		int hiY, loY;

		if (hi == 0)
			return;

		// Red when high is below low, green otherwise, and white when the two are equal.
		int hiclr = hi < lo ? 0xffff0000 : 0xff00ff00;

		if (hi == lo) {
			hiclr = 0xffffffff;
		}
		// price board
		g.setColor(0xffffffff);
		int splitPosition = getW() / 2;

		if (draravikItem.getCurrentPrice() > 0 && draravikItem.getPrice() > 0) {
			int currentY = (int) (rangePx - (draravikItem.getCurrentPrice() - loB) * pxPerPrice);
			hiY = (int) (rangePx - (draravikItem.getPrice() - loB) * pxPerPrice);
			g.drawLine(splitPosition, hiY, splitPosition, currentY);
		}

		int halfBoxWidth = boxWidth / 2;

		loY = (int) (rangePx - (lo - loB) * pxPerPrice);
		hiY = (int) (rangePx - (hi - loB) * pxPerPrice);
		int yy = loY < hiY ? loY : hiY;
		int hy = DataUtil.absInt(hiY - loY);
		// The box is at least 2 px tall, so a flat box stays visible.
		if (hy < 2)
			hy = 2;
		g.setColor(hiclr);
		g.fillRect(splitPosition - halfBoxWidth, yy, boxWidth, hy);

	}

	public void setDraravikItem(PriceRecord item) {
		this.draravikItem = item;
		invalidate();
	}

}
