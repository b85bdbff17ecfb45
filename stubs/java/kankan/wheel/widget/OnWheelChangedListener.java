/*
 * Stand-in for the android-wheel widget's OnWheelChangedListener (kankan.wheel.widget). Not the
 * real library; see WheelView. Told the old and new current item on each change.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
