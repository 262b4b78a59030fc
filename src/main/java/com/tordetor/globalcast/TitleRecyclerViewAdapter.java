package com.tordetor.globalcast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * This class places the title screen entries, an icon and a title each, in the RecyclerView
 */

public class TitleRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(View view, int position);
    }

    // parallel arrays of string and drawable resource ids, one pair per row
    private final int[] mTitles;
    private final int[] mImages;
    private final Context mCtx;
    private ItemClickListener mClickListener;

    TitleRecyclerViewAdapter(Context ctx, int[] titles, int[] images)
    {
        mCtx = ctx;
        mTitles = titles;
        mImages = images;
    }

    // allows clicks to events in the RecyclerView
    void setClickListener(ItemClickListener itemClickListener)
    {
        mClickListener = itemClickListener;
    }

    // Inflates the cell layout from Xml
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(mCtx).inflate(R.layout.title_list_item, parent, false);
        return new RowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position)
    {
        final RowViewHolder rowViewHolder = (RowViewHolder) holder;
        rowViewHolder.icon.setImageResource(mImages[position]);
        rowViewHolder.title.setText(mTitles[position]);

        // if the list item is clicked, tell the click listener
        rowViewHolder.mView.setOnClickListener(view ->
        {
            if(mClickListener != null)
            {
                mClickListener.onItemClick(rowViewHolder.mView, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mTitles.length;
    }

    private static class RowViewHolder extends RecyclerView.ViewHolder
    {
        public final View mView;
        ImageView icon;
        TextView title;

        RowViewHolder(View thisView)
        {
            super(thisView);
            mView = thisView;

            icon = thisView.findViewById(R.id.icon);
            title = thisView.findViewById(R.id.title);
        }
    }
}
