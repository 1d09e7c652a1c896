// Stand-in for hellocharts (lecho.lib.hellocharts): the served jar needs support-v4 23 at run
// time, which no registry serves as a jar, so this is a small working replacement written from
// this app's calls.
package lecho.lib.hellocharts.model;

/** One labelled mark on an axis. */
public class AxisValue {

	private final float value;

	public AxisValue(float value) {
		this.value = value;
	}

	public float getValue() {
		return value;
	}
}
