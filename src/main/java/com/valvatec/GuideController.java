/*
 * Drives the guide screen. It fills a fixed list of eight topics, each with a title, an asset
 * image path and step text, binds them to a GuideAdapter and answers row taps. A tap makes that
 * item the only selected one, fills the detail frame with its title, text and asset bitmap, and
 * slides the frame up; the dismiss button slides it back down and hides it. selectedItem and each
 * item's selected flag are the shared state the adapter reads to color rows.
 */
package com.valvatec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;

import stockchart.framework.R;

public class GuideController {
    /**
     * Order here is display order, and row taps index into this same list by position.
     */
    ArrayList<GuideItem> items = new ArrayList<>();
    GuideItem selectedItem;
    GuideAdapter adapter;
    FrameLayout container;
    ListView listView;
    /**
     * container must already hold btnDismiss, tvGuideTitle, tvGuideDesc and ivGuide, because each
     * is looked up inside it.
     */
    public GuideController(ListView lv, FrameLayout container)
    {
        this.listView = lv;
        this.container = container;
        items.add(new GuideItem("Add a symbol/group", "guide/guide_add_symbol.png"
        , "1. Select Portfolio tab\n2. Tap Menu button\n3. Choose button [+Symbol] or [+Group] button respectively"));

        items.add(new GuideItem("Open historical chart", "guide/guide_open_chart.png", "Tap on the right side of a symbol-row to open historical chart"));

        items.add(new GuideItem("Show Bollinger/MA...", "guide/guide_chart_actions.png", "1. Open historical chart of a symbol\n2. In historical chart screen, select an overlay at top"));

        items.add(new GuideItem("Add an indicator", "guide/guide_add-indicator.png", "1. Open historical chart of a symbol\n2. Tap on the numb-button at the left corner\n3. Select desired sub-indicator number"));

        items.add(new GuideItem("Change indicator type", "guide/guide_config_indicator.png", "1. Open historical chart of a symbol\n2. In indicator view, tap on menu button at left side\n3. Select desired indicator"));

        // This topic reuses the previous topic's image path; only the title and the text differ.
        items.add(new GuideItem("Change indicator's params", "guide/guide_config_indicator.png", "1. Open historical chart of a symbol\n2. In indicator view, tap on menu button at left side\n3. Tap [Setting] button of indicator at the right"));

        items.add(new GuideItem("Select an exchange for filtering", "guide/guide_select_market.png", "Before filter a symbol, an exchanged need to be selected first.\n1. Select [Filter] tab\n 2. Tap on left of the floating button to select an exchange"));

        items.add(new GuideItem("Create a technical filter", "guide/guide_create_filter.png", "1. Select [Filter] tab\n2. Tap on [Technical] button\n3. Tap on menu then choose [Create Filter]"));

        adapter = new GuideAdapter();
        adapter.setItems(items);

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GuideItem item = items.get(position);
                select(item);
            }
        });

        View btnDismiss = container.findViewById(R.id.btnDismiss);
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

    }

    /**
     * Slides the detail frame down and sets it GONE only when the animation ends, so the frame
     * stays visible until then.
     */
    public void hide(){
        final View view = container;
        if (view == null)
            return;
        Animation ani = AnimationUtils.loadAnimation(listView.getContext(), R.anim.anim_view_to_bottom);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(ani);

    }

    /**
     * Opens fileName from the app assets and decodes it. Returns null when opening fails or
     * decodeStream yields no bitmap. The finally block closes the stream on every path, including
     * the early return of a decoded bitmap, and ignores close errors.
     */
    public Bitmap loadAsset(Context context, String fileName)
    {
        InputStream inputStream=null;
        Bitmap bitmap = null;
        try
        {
            inputStream = context.getAssets().open(fileName);
            bitmap = BitmapFactory.decodeStream(inputStream);
            return bitmap;
        }
        catch(Exception ex) {
        }

        finally{
            if (inputStream!=null)
                try {
                    inputStream.close();
                }
                catch(Exception ex)
                {
                }
        }
        return null;
    }



    /**
     * Clears the previous selection before setting the new one, so at most one row is orange, then
     * redraws the list. The frame is made invisible before show() starts its animation, so it
     * reappears only when the slide-up begins. A missing image leaves the ImageView with a null
     * bitmap.
     */
    void select(GuideItem item){
        if (selectedItem !=null){
            selectedItem.selected = false;
        }
        item.selected = true;
        selectedItem = item;
        adapter.notifyDataSetChanged();

        String fileName = item.imagePath;
        Bitmap bmp = loadAsset(listView.getContext(), fileName);
        TextView tvTitle = (TextView)container.findViewById(R.id.tvGuideTitle);
        tvTitle.setText(item.title);
        TextView tvDesc = (TextView)container.findViewById(R.id.tvGuideDesc);
        tvDesc.setText(item.description);
        ImageView ivImage = (ImageView)container.findViewById(R.id.ivGuide);
        container.setVisibility(View.INVISIBLE);
        ivImage.setImageBitmap(bmp);

        show();

    }

    /**
     * Slides the detail frame up from the bottom and makes it visible when the animation starts;
     * calling it while the frame is shown replays the animation.
     */
    public void show(){
        final View view = container;
        Animation ani = AnimationUtils.loadAnimation(listView.getContext(), R.anim.anim_view_bottom_top);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(ani);
    }
}
