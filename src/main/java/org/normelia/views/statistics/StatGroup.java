/*
 * Shows the configured statistics as a column of text views in the stats_group layout and keeps
 * them current. It observes the StatisticsContext singleton, and each notification carrying a
 * StatContent is routed by its key to the matching StatItem. The constructor sets the layout's
 * translucent black background, applies the initial config and only then subscribes.
 */
package org.normelia.views.statistics;

import android.graphics.Color;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.normelia.NormeLiaActivity;
import org.normelia.R;

public class StatGroup implements Observer {

    /**
     * These keys tie each StatContent produced by the factory to its display item.
     */
    public static final String STAT_GEN = "stat_gen";
    public static final String STAT_ALT = "stat_alt";
    public static final String STAT_LENGTH = "stat_length";
    public static final String STAT_AS = "stat_as";
    public static final String STAT_CS = "stat_cs";
    public static final String STAT_ALTG = "stat_altg";
    public static final String STAT_LEVEL = "stat_level";
    public static final String STAT_COORD1 = "stat_coord1";
    public static final String STAT_COORD2 = "stat_coord2";
    public static final String STAT_PRESSURE = "stat_pressure";
    /**
     * This map is only added to: each name maps to its latest StatItem, and entries from earlier
     * configs are never removed.
     */
    private Map<String, StatItem> statItems = new HashMap<>();
	private LinearLayout statLay;
	private NormeLiaActivity activity;

    public StatGroup(NormeLiaActivity activity, String[] confName) {
        this.activity = activity;
        statLay = (LinearLayout) activity.findViewById(R.id.stats_group);
        statLay.setBackgroundColor(Color.BLACK);
        statLay.getBackground().setAlpha(150);
        setConfig(confName);
        StatisticsContext.getInstance().addObserver(this);
    }

    public void setConfig(String[] confName) {
		// Old views leave the layout, and each new StatItem appends its own view in array order.
		statLay.removeAllViews();
		for (String name : confName) {
			StatItem statItem = new StatItem(activity, name);
			statItems.put(name, statItem);
		}
		// Republishes the stored values so the newly created views show text at once.
		StatisticsContext.getInstance().reset();
	}

	@Override
	public void update(Observable observable, Object data) {
		// Other payloads, such as the raw Location from setLocation, and keys with no item are
		// ignored.
		if (data instanceof StatContent) {
            StatContent stat = (StatContent) data;
            StatItem statItem = statItems.get(stat.getStatName());
            if (statItem != null) {
                statItem.update(stat.getStatText());
            }
		}
	}

}
