/*
 * Shows the list-or-grid choice as a radio group checked from AppPrefs. It saves the choice back
 * as soon as it changes, as view mode 1 for the grid and 0 for the list.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.calleno.videoplayer.player.R;

/**
 * The app's setting: whether the video lists open as a list or as a grid.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hdmxplayerfragment_settings, container, false);
        final AppPrefs appPrefs = new AppPrefs(requireContext());
        RadioGroup layoutGroup = view.findViewById(R.id.rg_settings_layout);
        // The button is checked before the listener is set, so opening the screen writes nothing.
        layoutGroup.check(appPrefs.getViewMode() == 1 ? R.id.rb_settings_grid : R.id.rb_settings_list);
        layoutGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any button other than the grid saves 0.
                appPrefs.setViewMode(checkedId == R.id.rb_settings_grid ? 1 : 0);
            }
        });
        return view;
    }
}
