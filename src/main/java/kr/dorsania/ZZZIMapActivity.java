package kr.dorsania;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import kr.dorsania.common.CommonToast;
import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.common.Util;
import kr.dorsania.common.ZZZILog;
import kr.dorsania.common.view.BaseActivity;

/**
 * 위치 설정: finds the place of the phone's last known location and, once confirmed, keeps it for
 * the weather: "location_lat_long" as "lat,lon" and "location_address" as "area,locality". The
 * caller gets RESULT_OK with the place in the extra "address".
 */
public class ZZZIMapActivity extends BaseActivity {
    private Location location = null;
    private String address = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zzzi_map);

        // May be null when the phone knows no location; the task then finds no place and the
        // screen closes.
        location = Util.getLastKnownLocation(this);
        new PlaceTask().execute();
    }

    /**
     * Asks the geocoder for the place of the location off the main thread, then shows it, or
     * closes the screen when there is none.
     */
    class PlaceTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // With no location there is nothing to look up, so the screen shows a toast and
            // closes.
            if (location == null) return null;
            try {
                // The geocoder can block on the network, hence the background thread; only the
                // first match is asked for.
                List<Address> places = new Geocoder(ZZZIMapActivity.this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (places != null && !places.isEmpty()) {
                    return toAddress(places.get(0));
                }
            } catch (IOException e) {
                // An unreachable geocoder service counts as no place found.
                ZZZILog.e("ZZZIMapActivity", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Kept in a field for the confirm button.
            address = result;
            if (Util.isNull(address)) {
                CommonToast.show(ZZZIMapActivity.this, R.string.location_not_found);
                // Closing without setResult hands the caller RESULT_CANCELED.
                finish();
                return;
            }

            ((TextView) findViewById(R.id.text_address)).setText(address.replace(",", " "));
            // The button gets its listener only once a place is found, so it does nothing before
            // that.
            findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same location the place was looked up from, as text like "37.5,127.0".
                    PreferenceUtil.getInstance().putString(ZZZIMapActivity.this, "location_lat_long",
                            location.getLatitude() + "," + location.getLongitude());
                    PreferenceUtil.getInstance().putString(ZZZIMapActivity.this, "location_address", address);
                    setResult(RESULT_OK, new Intent().putExtra("address", address));
                    finish();
                }
            });
        }
    }

    /**
     * "area,locality", leaving out the parts the geocoder does not know.
     */
    private static String toAddress(Address place) {
        StringBuilder sb = new StringBuilder();
        // Area first, then locality: "Gyeonggi-do" and "Suwon-si" give "Gyeonggi-do,Suwon-si",
        // shown as "Gyeonggi-do Suwon-si".
        for (String part : new String[]{place.getAdminArea(), place.getLocality()}) {
            if (Util.isNull(part)) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(part);
        }
        return sb.toString();
    }
}
