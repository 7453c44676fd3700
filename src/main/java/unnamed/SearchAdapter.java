/*
 * Shows each found video's title and folder name in a row. A tap on a row goes to the
 * ItemClickListener with the row's position in the same list the adapter was given.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calleno.videoplayer.player.R;

import java.util.ArrayList;

/**
 * The videos a search found: each title with its folder.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchHolder> {
    private final ArrayList<VideoFile> videos;
    private ItemClickListener itemClickListener;

    public SearchAdapter(ArrayList<VideoFile> videos, Context context) {
        // The caller's list is held as is, so the caller's later changes show after a notify call.
        this.videos = videos;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public SearchHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SearchHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.hdmxplayerrow_search, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final SearchHolder holder, int position) {
        holder.title.setText(videos.get(position).getTitle());
        holder.folder.setText(videos.get(position).getFolder());
        // The listener is read when a row is tapped, so it must be set before any row is tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it follows rows that moved since binding.
                itemClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class SearchHolder extends RecyclerView.ViewHolder {
        final TextView title, folder;

        SearchHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_row_search_title);
            folder = view.findViewById(R.id.tv_row_search_folder);
        }
    }
}
