/*
 * Stand-in for the android-wheel widget's OnWheelScrollListener (kankan.wheel.widget). Not the
 * real library; see WheelView.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
