// Stand-in for hellocharts (lecho.lib.hellocharts): the served jar needs support-v4 23 at run
// time, which no registry serves as a jar, so this is a small working replacement written from
// this app's calls.
package lecho.lib.hellocharts.model;

import java.util.List;

/** An axis with its labelled marks. */
public class Axis {

	private final List<AxisValue> values;

	public Axis(List<AxisValue> values) {
		this.values = values;
	}

	public List<AxisValue> getValues() {
		return values;
	}
}
