/*
 * Shows the guide screen: a list of help topics beside a detail frame, wired to a GuideController
 * that reveals the frame when a topic is picked. The detail frame starts invisible, and both the
 * back image and the right-hand text button finish the activity.
 */
package com.valvatec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import stockchart.framework.R;

public class ActivityGuide extends Activity {
    GuideController controller;
    public static void start(Activity context){
        Intent intent = new Intent(context, ActivityGuide.class);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        final ListView listView = (ListView)findViewById(R.id.lvGuideList);
        FrameLayout container = (FrameLayout)findViewById(R.id.frameGuideContent);
        container.setVisibility(View.INVISIBLE);

        controller = new GuideController(listView, container);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tvRightButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Writes the title into the layout's tvTitle view instead of the default title handling, so
     * setTitle works only while that view is in the current layout.
     */
    @Override
    public void setTitle(CharSequence title) {
        TextView textView = (TextView)findViewById(R.id.tvTitle);
        textView.setText(title);
    }


}
