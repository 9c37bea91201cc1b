package tm.kono.assistant;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tm.kono.assistant.model.entry.PlaceEntry;

/**
 * Searches places by name with the platform Geocoder. Picking a result returns RESULT_OK with a
 * filled "PlaceEntry" and the caller's "index" (-1 when none was given). EventEditActivity and
 * CreateCustomEventActivity start it with the current "PlaceEntry"; RecommendSuggest2ListActivity
 * starts the dialog-styled PlaceSearchDialogActivity with "index".
 */
public class PlaceSearchActivity extends BaseActivity {

    private static final String TAG = PlaceSearchActivity.class.getName();

    private Context mContext;
    private Geocoder mGeocoder;
    private EditText mSearchText;
    private ArrayAdapter<String> mListAdapter;
    /**
     * Same order as the rows of mListAdapter.
     */
    private ArrayList<Address> addressList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_place_search);
        mGeocoder = new Geocoder(mContext);

        mSearchText = (EditText) findViewById(R.id.place_search_text);
        // The current place, if the caller sent one, is the starting query.
        PlaceEntry placeEntry = (PlaceEntry) getIntent().getSerializableExtra("PlaceEntry");
        if (placeEntry != null) {
            mSearchText.setText(placeEntry.getName());
        }

        findViewById(R.id.place_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPlace(mSearchText.getText().toString());
            }
        });

        mListAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) findViewById(R.id.place_search_listview);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                returnPlace(addressList.get(position));
            }
        });
    }

    private void searchPlace(String query) {
        if (Build.VERSION.SDK_INT >= 33) {
            // The listener may answer on another thread.
            mGeocoder.getFromLocationName(query, 10, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(final List<Address> addresses) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResult(addresses);
                        }
                    });
                }

                @Override
                public void onError(String errorMessage) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResult(new ArrayList<Address>());
                        }
                    });
                }
            });
        } else {
            // Older platforms have only the blocking call; it runs here on the UI thread.
            try {
                showResult(mGeocoder.getFromLocationName(query, 10));
            } catch (IOException e) {
                e.printStackTrace();
                showResult(new ArrayList<Address>());
            }
        }
    }

    private void showResult(List<Address> addresses) {
        addressList.clear();
        addressList.addAll(addresses);
        mListAdapter.clear();
        for (Address address : addressList) {
            mListAdapter.add(getPlaceName(address) + "\n" + getAddressText(address));
        }
        if (addressList.isEmpty()) {
            showToast(getResources().getString(R.string.place_search_no_result));
        }
    }

    private String getPlaceName(Address address) {
        return address.getFeatureName() != null ? address.getFeatureName() : getAddressText(address);
    }

    /**
     * The address lines joined with ", ", or "" when there are none.
     */
    private String getAddressText(Address address) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(address.getAddressLine(i));
        }
        return sb.toString();
    }

    private void returnPlace(Address address) {
        PlaceEntry placeEntry = new PlaceEntry();
        placeEntry.setName(getPlaceName(address));
        placeEntry.setAddress(getAddressText(address));
        placeEntry.setLocLat(String.valueOf(address.getLatitude()));
        placeEntry.setLocLng(String.valueOf(address.getLongitude()));
        // Geocoder results carry no place id, so the coordinates stand in. A non-empty id is what
        // tells EventEditActivity that a new place was picked.
        placeEntry.setPlaceId(address.getLatitude() + "," + address.getLongitude());
        placeEntry.setPhoneNumber(address.getPhone());
        placeEntry.setDescription(getPlaceName(address) + ", " + getAddressText(address));

        Intent intent = new Intent();
        intent.putExtra("PlaceEntry", placeEntry);
        intent.putExtra("index", getIntent().getIntExtra("index", -1));
        setResult(RESULT_OK, intent);
        finish();
    }
}
