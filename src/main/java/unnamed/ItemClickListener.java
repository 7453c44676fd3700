package unnamed;

import android.view.View;

/** Taps on the rows of the app's lists, called by the adapters. */
public interface ItemClickListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
