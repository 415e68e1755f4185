/*
 * Stand-in for the Android wheel widget library (kankan.wheel.widget.OnWheelChangedListener).
 * It holds only the member this app calls.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {

	/**
	 * Called when the current item of the wheel changes, with its old and new index.
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
