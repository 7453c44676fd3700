/*
 * Binds VideoItem rows for a folder's screen or the locked screen, taking each row's layout from
 * the item's own view type. For video rows it shows the file name, size and watched percent, and
 * reads the selection state from whichever of the two screens hosts it. Row taps go to an
 * ItemClickListener and checkbox taps go back to that screen. Items are matched by identity, since
 * VideoItem defines no equals.
 */
package unnamed;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calleno.videoplayer.player.R;
import com.calleno.videoplayer.player.activity.HDMXPlayerPrivateList;
import com.calleno.videoplayer.player.activity.HDMXPlayerVideoList;

import java.io.File;
import java.util.ArrayList;

/**
 * The rows of a folder's videos (HDMXPlayerVideoList) and of the locked videos
 * (HDMXPlayerPrivateList). Row types: 1 a list row, 4 a grid cell, 2 and 3 the full-width banner
 * rows the screens insert.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoHolder> {
    private final ArrayList<VideoItem> videos;
    private final Context context;
    /**
     * toggleLayout flips this flag; each row's layout is still chosen by its item's view type.
     */
    private boolean list;
    private ItemClickListener itemClickListener;

    public VideoListAdapter(ArrayList<VideoItem> videos, Context context, boolean list) {
        this.videos = videos;
        this.context = context;
        this.list = list;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /** Flips between the list and the grid; true when it is now the list. */
    public boolean toggleLayout() {
        list = !list;
        return list;
    }

    public void removeItems(ArrayList<VideoItem> items) {
        // removeAll matches by identity, so items must be the very objects the list holds, such as
        // the screen's selected items.
        videos.removeAll(items);
        // The whole list rebinds because the removed rows may lie anywhere in it.
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Hands the item's own type, 1 to 4, on to onCreateViewHolder.
        return videos.get(position).getViewType();
    }

    @NonNull
    @Override
    public VideoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types 2 and 3 get the banner layout, 4 the grid cell, and any other value the list row.
        int layout = viewType == 2 || viewType == 3 ? R.layout.hdmxplayerrow_banner
                : viewType == 4 ? R.layout.hdmxplayerrow_video_grid : R.layout.hdmxplayerrow_video_list;
        return new VideoHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final VideoHolder holder, int position) {
        // A row whose layout has no name view is left as inflated, with no taps wired.
        if (holder.name == null) {
            return;
        }
        VideoItem video = videos.get(position);
        // Only the last path segment is shown: "Movies/clip.mp4" shows as "clip.mp4".
        holder.name.setText(new File(video.getName()).getName());
        holder.size.setText(Formatter.formatFileSize(context, video.getSize()));
        // duration holds the watched percent that the player saves, for example 45 for a video
        // left 45% of the way in.
        holder.progress.setProgress(video.getDuration());
        boolean selecting;
        // Any host that is not the folder screen is cast to the locked screen, so only those two
        // screens may use this adapter.
        if (context instanceof HDMXPlayerVideoList) {
            selecting = ((HDMXPlayerVideoList) context).selectionMode;
            holder.checkBox.setChecked(((HDMXPlayerVideoList) context).selectedItems.contains(video));
        } else {
            selecting = ((HDMXPlayerPrivateList) context).actionModeActive;
            holder.checkBox.setChecked(((HDMXPlayerPrivateList) context).selectedList.contains(video));
        }
        holder.checkBox.setVisibility(selecting ? View.VISIBLE : View.GONE);
        // Uses the same tap wiring as the home screen's rows.
        MainAdapter.listen(holder, holder.more, itemClickListener);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it follows rows that moved after binding.
                if (context instanceof HDMXPlayerVideoList) {
                    ((HDMXPlayerVideoList) context).onItemCheckChanged(v, holder.getAdapterPosition());
                } else {
                    ((HDMXPlayerPrivateList) context).onItemCheckChanged(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class VideoHolder extends RecyclerView.ViewHolder {
        final TextView name, size;
        final ProgressBar progress;
        final ImageView more;
        final CheckBox checkBox;

        VideoHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_row_video_name);
            size = view.findViewById(R.id.tv_row_video_size);
            progress = view.findViewById(R.id.pb_row_video);
            more = view.findViewById(R.id.img_row_more_videoList);
            checkBox = view.findViewById(R.id.cb_row_video);
        }
    }
}
