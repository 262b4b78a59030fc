package com.tordetor.globalcast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * This class handles the list of location items to be placed in the RecyclerView
 */

public class ListRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    // variable used to track different states of items in the list
    private static final int CLEAR = 0;
    private static final int CHECKED = 1;
    private static final int DELETE = 2;
    private static final int EDIT = 3;

    public interface ItemClickListener
    {
        void onItemClick(View view, int position);
    }

    // place the location items within the adapter
    private final List<LocationObject> mList;
    private final Context mCtx;
    private ItemClickListener mClickListener;

    /**
     * The list is held by reference, not copied, so after changing it the caller must notify the
     * adapter before rows reflect the change.
     */
    ListRecyclerViewAdapter(Context ctx, List<LocationObject> locList)
    {
        mList = locList;
        mCtx = ctx;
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
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        // Passing parent with false applies the parent's layout params without attaching the view,
        // since RecyclerView attaches rows itself.
        View view = inflater.inflate(R.layout.location_list_item, parent, false);
        return new RowViewHolder(view);
    }

    // populate the widgets with the required LocationObject data
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position)
    {
        LocationObject thisLoc = mList.get(position);

        // The cast always holds because onCreateViewHolder only creates RowViewHolder instances.
        final RowViewHolder rowViewHolder = (RowViewHolder) holder;

        if(thisLoc != null)
        {
            rowViewHolder.townText.setText(thisLoc.town);
            rowViewHolder.countryText.setText(thisLoc.country);
            rowViewHolder.locationImage.setImageBitmap(thisLoc.locationBitmap);

            // change the icon image to display action taking place to the location
            switch(thisLoc.objectState)
            {
                case CLEAR:
                    // INVISIBLE rather than GONE keeps the icon's space, so text does not shift
                    // between states.
                    rowViewHolder.stateImage.setVisibility(View.INVISIBLE);
                    break;

                case CHECKED:
                    rowViewHolder.stateImage.setVisibility(View.VISIBLE);
                    rowViewHolder.stateImage.setImageResource(R.drawable.checked);
                    break;

                // objectState must be one of the four constants; any other value leaves stateImage
                // as it was last bound.
                case DELETE:
                    rowViewHolder.stateImage.setVisibility(View.VISIBLE);
                    rowViewHolder.stateImage.setImageResource(R.drawable.delete);
                    break;

                case EDIT:
                    rowViewHolder.stateImage.setVisibility(View.VISIBLE);
                    rowViewHolder.stateImage.setImageResource(R.drawable.edit);
                    break;
            }
        }

        // if the list item is clicked, tell the click listener
        rowViewHolder.mView.setOnClickListener(view ->
        {
            // Checked at click time, so setClickListener may be called after rows are bound.
            if(mClickListener != null)
            {
                // The position is the one captured at bind time and stays correct only until the
                // list changes and rows are rebound.
                mClickListener.onItemClick(rowViewHolder.mView, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    // returns the LocationObject for the item within the list
    LocationObject getItem(int id) {
        // id is a list index; out of range it throws IndexOutOfBoundsException.
        return mList.get(id);
    }

    // handles the arrangement and population of all widgets within the cell
    private static class RowViewHolder extends RecyclerView.ViewHolder
    {
        public final View mView;
        TextView townText;
        TextView countryText;
        ImageView locationImage;
        ImageView stateImage;

        RowViewHolder(View thisView)
        {
            super(thisView);
            mView = thisView;

            townText = thisView.findViewById(R.id.town);
            countryText = thisView.findViewById(R.id.subtext);
            locationImage = thisView.findViewById(R.id.location_image);
            stateImage = thisView.findViewById(R.id.state_image);
        }

        @Override
        public String toString()
        {
            return super.toString() + " '" + townText.getText() + ", " + countryText.getText() + "'";
        }
    }
}
