// Stand-in for hellocharts (lecho.lib.hellocharts): the served jar needs support-v4 23 at run
// time, which no registry serves as a jar, so this is a small working replacement written from
// this app's calls.
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

/** The lines of a chart with its bottom and left axes (either may be null). */
public class LineChartData {

	private List<Line> lines = new ArrayList<Line>();
	private Axis axisXBottom;
	private Axis axisYLeft;

	public List<Line> getLines() {
		return lines;
	}

	public void setLines(List<Line> lines) {
		this.lines = lines;
	}

	public Axis getAxisXBottom() {
		return axisXBottom;
	}

	public void setAxisXBottom(Axis axis) {
		this.axisXBottom = axis;
	}

	public Axis getAxisYLeft() {
		return axisYLeft;
	}

	public void setAxisYLeft(Axis axis) {
		this.axisYLeft = axis;
	}
}
