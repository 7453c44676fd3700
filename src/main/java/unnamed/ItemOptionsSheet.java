/*
 * Builds a folder's four options as a bottom sheet with BottomSheetMenu.optionsView. On a tap it
 * hands the chosen action and the folder's position to the hosting activity, then closes.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * The options of one folder on the home screen: Lock, Properties, Rename and Delete.
 */
public class ItemOptionsSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    public interface Listener {
        /**
         * action is the tapped row's tag, for example "rename_main".
         */
        void onSheetAction(String action, int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Label and action come in pairs, which optionsView reads two at a time.
        String[] options = {"Lock", "for_hide", "Properties", "properties_main", "Rename", "rename_main", "Delete", "delete_main"};
        return BottomSheetMenu.optionsView(inflater, container, requireArguments().getString("name_file"), options, this);
    }

    @Override
    public void onClick(View option) {
        ((Listener) requireActivity()).onSheetAction((String) option.getTag(), requireArguments().getInt("pos"));
        dismiss();
    }
}
