package unnamed;

import android.app.Activity;

/** Holds the activity and the value it was made with. */
public class ActivityHelper {
    private final Activity activity;
    private final int value;

    public ActivityHelper(Activity activity, int value) {
        this.activity = activity;
        this.value = value;
    }
}
