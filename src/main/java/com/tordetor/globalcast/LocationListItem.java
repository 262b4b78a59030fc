/*
 * Looks up the town, subtext, location image and state image widgets of one location row view
 * once, keeping them as final fields.
 */
package com.tordetor.globalcast;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class LocationListItem
{
    public final TextView town;
    public final TextView subText;
    public final ImageView locationImage;
    public final ImageView stateImage;

    /**
     * Any field is null if the view has no child with that id.
     */
    public LocationListItem(View view)
    {
        town = view.findViewById(R.id.town);
        subText = view.findViewById(R.id.subtext);
        locationImage = view.findViewById(R.id.location_image);
        stateImage = view.findViewById(R.id.state_image);
    }
}
