/*
 * Binds the home screen's folder names and counts, by index, into cards or rows. Taps go to an
 * ItemClickListener, and checkbox taps go to the hosting HDMXPlayerMainActivity. Selection state
 * lives in that activity: its selectionMode decides whether checkboxes show, and a row is checked
 * when the activity's folder path at the same index is in the selected list.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calleno.videoplayer.player.R;
import com.calleno.videoplayer.player.activity.HDMXPlayerMainActivity;

import java.util.ArrayList;

/**
 * The home screen's folders with their video counts. Mode 0 and 1 give the cards of the two
 * horizontal lists, mode 2 the rows of the vertical list of all folders.
 */
public class MainAdapter extends RecyclerView.Adapter<MainAdapter.FolderHolder> {
    private final ArrayList<String> names;
    private final ArrayList<String> counts;
    private final HDMXPlayerMainActivity activity;
    private final int mode;
    private ItemClickListener itemClickListener;
    /**
     * Starts as the activity's own selected list; setSelectedPaths swaps in another.
     */
    private ArrayList<String> selectedPaths;

    public MainAdapter(ArrayList<String> names, ArrayList<String> counts, Context context, int mode) {
        this.names = names;
        this.counts = counts;
        // The context must be the home screen; any other activity fails this cast.
        this.activity = (HDMXPlayerMainActivity) context;
        this.mode = mode;
        this.selectedPaths = activity.selectedPaths;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setSelectedPaths(ArrayList<String> selectedPaths) {
        this.selectedPaths = selectedPaths;
    }

    @NonNull
    @Override
    public FolderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Modes 0 and 1 share the card layout.
        int layout = mode == 2 ? R.layout.hdmxplayerrow_folder : R.layout.hdmxplayerrow_main_folder;
        return new FolderHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final FolderHolder holder, int position) {
        holder.name.setText(names.get(position));
        // A count of "12" shows as "12 videos".
        holder.count.setText(counts.get(position) + " videos");
        holder.checkBox.setVisibility(activity.selectionMode ? View.VISIBLE : View.GONE);
        // names, counts and the activity's folderPaths must line up index by index, or the wrong
        // folder shows as checked.
        holder.checkBox.setChecked(selectedPaths.contains(activity.folderPaths.get(position)));
        // The listener is read at bind time, so setItemClickListener must come before the rows
        // bind.
        listen(holder, holder.more, itemClickListener);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it follows rows that moved after binding.
                activity.toggleSelection(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    /** Hands a row's taps to the listener: a tap on the row or its more button, a long press on the row. */
    static void listen(final RecyclerView.ViewHolder holder, View more, final ItemClickListener listener) {
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row and its more button share one handler; the listener tells them apart by
                // the view it receives.
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        };
        holder.itemView.setOnClickListener(click);
        more.setOnClickListener(click);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(v, holder.getAdapterPosition());
                // Returning true consumes the long press, so no tap follows it.
                return true;
            }
        });
    }

    static class FolderHolder extends RecyclerView.ViewHolder {
        final TextView name, count;
        final ImageView more;
        final CheckBox checkBox;

        FolderHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_row_folder_name);
            count = view.findViewById(R.id.tv_row_folder_count);
            more = view.findViewById(R.id.img_row_more);
            checkBox = view.findViewById(R.id.cb_row_main);
        }
    }
}
