/*
 * Draws a volume-by-price profile. The range from the share's current low to its high is split
 * into twelve equal price buckets. Each visible bar's volume is added to the bucket that holds its
 * close, as up or down volume. Buckets are rebuilt in loadBuckets only when updateDataIfChanged
 * reports new input. drawContent scales the largest bucket total to half the view width and draws
 * green up and red down segments side by side. getTitle shows the selected bar's volume.
 */
package com.brivelio;

import android.content.Context;
import app.graphics.ChartOptions;
import app.util.DataUtil;
import app.view.CanvasPainter;
import app.view.ObjectList;
import app.settings.ShareData;

public class VolumeProfileIndicator extends StockChartView {
    public VolumeProfileIndicator(Context context, ChartOptions options) {
        super(context, options);
        this.setChartType(23);
    }

    void loadBuckets() {
        ShareData share = this.getShare();
        // With fewer than 5 candles the buckets are left untouched, so the previous profile, or
        // none, is drawn.
        if (share.getCandleCount() < 5) {
            return;
        }
        float currentHigh = share.getCurrentHigh();
        float currentLow = share.getCurrentLow();
        // Example: high 130 and low 100 give a gap of 2.5, so bucket 0 is 100..102.5 and bucket 1
        // is 102.5..105.
        float gap = (currentHigh - currentLow) / 12;

        // an object list of bucket objects
        this.buckets.clear();
        for(int i=0; i<12; i++) {
            Bucket bucket = new Bucket();
            // Neighboring buckets share an edge, and findBucket checks them in order, so a close
            // exactly on a boundary goes to the lower bucket. Using the example above, 102.5 lands
            // in bucket 0.
            bucket.lowPrice = currentLow + i*gap;
            bucket.highPrice = currentLow + (i + 1)*gap;
            bucket.midPrice = bucket.lowPrice + gap/2;
            this.buckets.add(bucket);
        }

        Bucket bucket;
        int bullish;
        for(int i=share.viewStart; i<=share.viewEnd; i++) {
            // A close outside the low..high range matches no bucket and is skipped.
            bucket = findBucket(share.closeAt(i));
            if (bucket == null) {
                continue;
            }
            // the last bar counts as up
            bullish = (i < share.viewEnd && !(share.closeAt(i) < share.closeAt(i + 1)) ? -1 : 1);
            if (bullish > 0) {
                bucket.upVolume += (double) share.volumeAt(i);
            } else {
                bucket.downVolume += (double) share.volumeAt(i);
            }
        }
    }

    Bucket findBucket(float price) {
        Bucket bucket;
        for(int i=0; i<this.buckets.size(); i++) {
            bucket = (Bucket) this.buckets.get(i);
            if (bucket.lowPrice <= price && price <= bucket.highPrice) {
                return bucket;
            }
        }
        return null;
    }

    @Override
    public void drawContent(CanvasPainter canvas) {
        ShareData dataSet = this.getDataSet(3);
        if (dataSet == null) {
            return;
        }

        this.getShare();
        if (this.updateDataIfChanged()) {
            loadBuckets();
        }

        // find the largest total volume of a bucket
        Bucket bucket;
        double maxVolume = 0;
        for(int i=0; i<this.buckets.size(); i++) {
            bucket = (Bucket) this.buckets.get(i);
            if (bucket.upVolume + bucket.downVolume > maxVolume) {
                maxVolume = bucket.upVolume + bucket.downVolume;
            }
        }

        // When every bucket is empty there is nothing to scale; returning here also avoids
        // dividing by zero.
        if (maxVolume == 0) {
            return;
        }
        // Pixels per volume unit, so the largest bucket spans half the width. A width of 400 and a
        // max of 8000 give 0.025.
        float piece = (float) (this.getW() / 2 / maxVolume);

        // draw the buckets
        for(int i=0; i<this.buckets.size(); i++) {
            bucket = (Bucket) this.buckets.get(i);
            int y1 = this.priceToY(bucket.lowPrice);
            int y2 = this.priceToY(bucket.highPrice);

            // draw the rect
            canvas.setColor(0x6000FF00);
            // The rect starts one pixel past y2 and is two pixels shorter than y1 - y2, which
            // leaves a gap between neighboring buckets.
            canvas.fillRect(0, y2 + 1, (int)(piece * bucket.upVolume), y1 - y2 - 2);
            canvas.setColor(0xA000FF00);

            canvas.setColor(0x60FF0000);
            // The down segment starts where the up segment ends, so the two lie end to end in one
            // row.
            canvas.fillRect((int)(piece * bucket.upVolume), y2 + 1,
                    (int)(piece * bucket.downVolume), y1 - y2 - 2);
            canvas.setColor(0xA0FF0000);
        }
    }

    @Override
    public String getTitle() {
        ShareData dataSet = this.getDataSet(3);
        if (dataSet != null) {
            double v = dataSet.volumeAt(dataSet.getSelectedIndex());
            String volume = DataUtil.formatGrouped(v);
            DataUtil.sharedBuffer.setLength(0);
            DataUtil.sharedBuffer.append(String.format("Vol: %s", volume));
            return DataUtil.sharedBuffer.toString();
        }
        // Without a data set the title is the literal "0".
        return "0";
    }


    /**
     * New Bucket objects are created on each loadBuckets pass, so the volume totals start at 0
     * every time.
     */
    class Bucket {
        public float midPrice;
        public float highPrice;
        public float lowPrice;
        public double downVolume;
        public double upVolume;
    }

    /**
     * Twelve buckets, ordered from the lowest price range to the highest.
     */
    ObjectList buckets = new ObjectList(12);
}
