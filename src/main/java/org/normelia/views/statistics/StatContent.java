/*
 * An immutable pair of a stat key, matching a StatGroup name constant, and the text displayed for
 * it.
 */
package org.normelia.views.statistics;

public class StatContent {
	
	private String statName;
	private String statText;
	
	public StatContent(String statName, String statText) {
		this.statName = statName;
		this.statText = statText;
	}
	
	public String getStatName() {
		return statName;
	}
	
	public String getStatText() {
		return statText;
	}

}
