/*
 * One statistic's on-screen text. The constructor appends a white TextView to the stats_group
 * layout. Updates are posted through a Handler created on the constructing thread, so the text
 * changes on that thread whatever thread calls update.
 */
package org.normelia.views.statistics;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.normelia.NormeLiaActivity;
import org.normelia.R;

public class StatItem {

    private TextView statUI;
    private LinearLayout statLay;
    /**
     * Bound to the looper of the thread that creates the item.
     */
    private Handler mHandler = new Handler();
    private NormeLiaActivity activity;
    private String name;

    public StatItem(NormeLiaActivity activity, String name) {
        this.activity = activity;
        this.name = name;
        statLay = (LinearLayout) activity.findViewById(R.id.stats_group);
        init();
    }

    private void init() {
        statUI = new TextView(activity);
        statUI.setTextColor(Color.WHITE);
        statUI.setVisibility(View.VISIBLE);
        statLay.addView(statUI);
    }

	public void update(final String statContent) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				statUI.setText(statContent);
			}
		});
	}
	
	public String getName() {
		return name;
	}

}
