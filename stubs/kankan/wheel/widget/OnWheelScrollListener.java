package kankan.wheel.widget;

/**
 * Stand-in for the android-wheel widget, which no registry serves: told when a drag of a
 * WheelView starts and when it ends.
 */
public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
