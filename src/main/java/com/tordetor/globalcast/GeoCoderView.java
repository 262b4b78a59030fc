/*
 * Lets the user type a place name, looks it up on a background AsyncTask and returns the first
 * match to the calling activity as result extras. A click on OK starts GeocodeTask, which resolves
 * the name in doInBackground. In onPostExecute it fills an Intent with LATITUDE, LONGITUDE, TOWN,
 * an optional STATE and COUNTRY, or with an ERROR flag, and then finishes the activity. The
 * running task sits in a static field that onPostExecute clears and onDestroy cancels.
 */
package com.tordetor.globalcast;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.List;

public class GeoCoderView extends Activity implements View.OnClickListener
{
	/**
	 * Static so the nested static task can clear it; non-null only while a lookup is pending.
	 */
	private static GeocodeTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.geocoder_dialog);
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (mTask != null)
			mTask.cancel(true);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.ok)
		{
			// Get any text entered by the user
			EditText location = findViewById(R.id.location);
			// The query is read before the field is overwritten with the searching text, so the
			// user's input is what gets sent.
			String value = location.getText().toString().trim();
			location.setText(R.string.searching);
			// Disabling OK keeps a second tap from starting another lookup over the pending one.
			v.setEnabled(false);

			// Launch the geocoding task off on its own thread
			mTask = new GeocodeTask(this);
			mTask.execute(value);
		}
		else
		{
			// Cancel gives RESULT_CANCELED with no Intent, so unlike a failed lookup there is no
			// ERROR extra.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private static class GeocodeTask extends AsyncTask<String,Void,List<Address>>
	{
		private final WeakReference<GeoCoderView> activityReference;

		// only retain a weak reference to the activity
		public GeocodeTask(GeoCoderView context)
		{
			activityReference = new WeakReference<>(context);
		}

		@Override
		protected List<Address> doInBackground(String... search)
		{
			List<Address> results = null;
			try
			{
				GeoCoderView activity = activityReference.get();
				if (null != activity)
				{
					// Grab results from the geocoder service
					Geocoder geocoder = new Geocoder(activity);
					// At most one match is requested, so onPostExecute only reads index 0.
					results = geocoder.getFromLocationName(search[0], 1);
				}
			}
			catch (Exception e)
			{
			}
			// Stays null when the activity is gone or the lookup throws; onPostExecute treats that
			// as an error.
			return results;
		}

		@Override
		protected void onPostExecute(List<Address> results)
		{
			// Cleared first, so onDestroy does not cancel a task that has already finished.
			mTask = null;

			// Get a strong reference to the activity
			GeoCoderView activity = activityReference.get();

			if (null != activity)
			{
				// Check for any problems
				Intent i = new Intent();
				// A null result (failure) and an empty one (no match) both give RESULT_CANCELED
				// with ERROR set to true.
				if (null == results || results.size() <= 0)
				{
					i.putExtra("ERROR", true);
					activity.setResult(RESULT_CANCELED, i);
				}
				else
				{
					// Get the results and format them out
					Address address = results.get(0);

					if (address != null)
					{
						i.putExtra("LATITUDE", (float) address.getLatitude());
						i.putExtra("LONGITUDE", (float) address.getLongitude());

						String name = address.getAddressLine(0);

						if (name != null)
						{
							String state;
							String town;
							String country;

							town = (address.getLocality() != null) ? address.getLocality() : name;

							// This is a substring test on the whole first address line, and the
							// first match in this order wins. For example, "Seattle, WA 98101,
							// USA" fails HI and AK and yields "WA".
							if (name.contains("HI"))
								state = "HI";
							else if (name.contains("AK"))
								state = "AK";
							else if (name.contains("WA"))
								state = "WA";
							else if (name.contains("CA"))
								state = "CA";
							else if (name.contains("OR"))
								state = "OR";
							else if (name.contains("NV"))
								state = "NV";
							else if (name.contains("ID"))
								state = "ID";
							else
								state = null;

							// STATE is omitted when nothing matched, while TOWN and COUNTRY are
							// always put, and COUNTRY may be null.
							if (state != null)
								i.putExtra("STATE", state);
							i.putExtra("TOWN", town);

							country = address.getCountryCode();
							i.putExtra("COUNTRY", country);

							activity.setResult(RESULT_OK, i);
						}
						else
						{
							i.putExtra("ERROR", true);
							activity.setResult(RESULT_CANCELED, i);
						}
					}
					else
					{
						i.putExtra("ERROR", true);
						activity.setResult(RESULT_CANCELED, i);
					}
				}

				activity.finish();
			}
		}
	}
}
