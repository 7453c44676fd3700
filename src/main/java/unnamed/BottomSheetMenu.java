package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calleno.videoplayer.player.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * The options of one video: Lock, Properties, Rename and Share in a folder's list ("FROM"
 * "video_list"), Unlock and Delete in the private list ("FROM" "private").
 */
public class BottomSheetMenu extends BottomSheetDialogFragment implements View.OnClickListener {

    public interface VideoOptionsSheet {
        void onOptionSelected(String option, int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String[] options = "private".equals(requireArguments().getString("FROM"))
                ? new String[]{"Unlock", "unlock_private", "Delete", "delete_private"}
                : new String[]{"Lock", "hide", "Properties", "properties", "Rename", "rename_video_list", "Share", "share_video"};
        return optionsView(inflater, container, requireArguments().getString("name"), options, this);
    }

    @Override
    public void onClick(View option) {
        ((VideoOptionsSheet) requireActivity()).onOptionSelected((String) option.getTag(),
                requireArguments().getInt("click_position"));
        dismiss();
    }

    /**
     * The sheet's view: the title, then one row for each label and action pair of options; each row
     * carries its action as its tag.
     */
    static View optionsView(LayoutInflater inflater, ViewGroup container, String title, String[] options,
                            View.OnClickListener listener) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.hdmxplayersheet_options, container, false);
        ((TextView) layout.findViewById(R.id.tv_sheet_title)).setText(title);
        int padding = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        for (int i = 0; i < options.length; i += 2) {
            TextView option = new TextView(inflater.getContext());
            option.setText(options[i]);
            option.setTag(options[i + 1]);
            option.setPadding(0, padding, 0, padding);
            option.setOnClickListener(listener);
            layout.addView(option);
        }
        return layout;
    }
}
