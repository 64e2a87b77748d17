/*
 * Binds a list of Video items to rows that show title and duration, and sends a row tap to
 * whichever of three activities the adapter's context is. The click listener is set once per
 * holder in onCreateViewHolder and reads the holder's position at tap time, so rows shifted by
 * removeItem report their new index. The list is held by reference, not copied, so removeItem also
 * changes the caller's list.
 */
package az.mvsofts.besttube.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import az.alisofts.videodownloader.R;
import az.mvsofts.besttube.DownloadedFilesActivity;
import az.mvsofts.besttube.MainActivity;
import az.mvsofts.besttube.PlayerActivity;
import az.mvsofts.besttube.models.Video;

import java.util.List;

/**
 * Rows of videos with title and duration; a tap is handed to the owning activity with the row's
 * position in the list.
 */
public class YoutubeSearchResultsAdapter extends RecyclerView.Adapter<YoutubeSearchResultsAdapter.ViewHolder> {
    private Context context;
    private List<Video> videos;

    public YoutubeSearchResultsAdapter(Context context, List<Video> videos) {
        this.context = context;
        this.videos = videos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_youtube_search_result, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the holder is created,
                // because RecyclerView reuses holders for other positions.
                onItemClick(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Video video = videos.get(position);
        holder.textViewTitle.setText(video.getTitle());
        // Duration stays null until setDuration is called, and a TextView shows null text as
        // empty.
        holder.textViewDuration.setText(video.getDuration());
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    /**
     * Removes the item from the shared list and notifies only that position, so the rows below
     * animate up without a full rebind. The position must be between 0 and size-1, or List.remove
     * throws.
     */
    public void removeItem(int position) {
        videos.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Dispatches on the concrete activity type of the context. With any other context a tap does
     * nothing.
     */
    private void onItemClick(int position) {
        if (context instanceof MainActivity) {
            ((MainActivity) context).onYoutubeSearchResultsItemClick(position);
        } else if (context instanceof PlayerActivity) {
            ((PlayerActivity) context).onYoutubeSuggestedResultsItemClick(position);
        } else if (context instanceof DownloadedFilesActivity) {
            ((DownloadedFilesActivity) context).onDownloadedFilesResultsItemClick(position);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewTitle;
        TextView textViewDuration;

        ViewHolder(View itemView) {
            super(itemView);
            textViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
            textViewDuration = (TextView) itemView.findViewById(R.id.textViewDuration);
        }
    }
}
