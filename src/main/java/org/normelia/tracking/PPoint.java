package org.normelia.tracking;

import org.normelia.objects.GPoint;

/**
 * Pairs a geographic point with an integer position, with no behavior.
 */
class PPoint {
	GPoint gPoint;
	int pos;
}
