/*
 * Shows receiver application IDs read from resources plus an editable custom ID, opened from
 * CastModule's debug notification. Tapping a row saves that row's ID, or the typed ID for the
 * "Custom" row, to cast preferences, and after a toast kills the process, since as the toast says
 * the switch completes on restart. CustomAdapter renders each ApplicationIDModel as "title (id)",
 * and list positions map straight to indexes in defaultCastIDs.
 */
package com.syvelor.vue.recast;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvelor.vue.res.AppResources;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.recast.util.SharedPreferences;

import java.util.ArrayList;

public class CastReceiverListActivity extends Activity {

    private static final String TAG = "VuePrime_" + CastReceiverListActivity.class.getSimpleName();

    /**
     * Filled in onCreate in resource order, so a list position is also an index into this list.
     */
    private ArrayList<ApplicationIDModel> defaultCastIDs = new ArrayList();
    /**
     * From the "environment" extra, falling back to "release" when the extra or all extras are
     * missing.
     */
    private String appEnvironment;

    private EditText appIDTextEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.layout.app_id_list);

        // Get the param
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appEnvironment = extras.getString("environment", "release");
        } else {
            appEnvironment = "release";
        }

        // Get the collection of cast IDs listed in the resources
        TypedArray castIDs = getResources().obtainTypedArray(AppResources.array.cast_app_ids);
        Resources res = getResources();

        // Iterate through the collection, parse the title and id and add it to the model
        for (int i = 0, length = castIDs.length(); i < length; i++) {
            // Each entry of cast_app_ids points to a string array holding the title at index 0 and
            // the ID at index 1.
            String[] nextIDEntry = res.getStringArray(castIDs.getResourceId(i, 0));
            String title = nextIDEntry[0];
            String appID = nextIDEntry[1];
            CastReceiverListActivity.ApplicationIDModel appModel = new CastReceiverListActivity.ApplicationIDModel(title, appID);
            defaultCastIDs.add(appModel);
        }
        // TypedArray must be recycled once read.
        castIDs.recycle();

        // Setup UI
        ListView appIDsList = findViewById(AppResources.id.app_id_list);
        final ListAdapter adapter = new CustomAdapter(this, defaultCastIDs, res);
        appIDsList.setAdapter(adapter);
        appIDsList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                ApplicationIDModel selected = defaultCastIDs.get(position);

                String title = selected.getTitle();
                String appID = selected.getAppID();
                // The text field is read on every click, but only a row titled "Custom" in any
                // letter case uses it.
                String customAppID = appIDTextEdit.getEditableText().toString();

                if (title.equalsIgnoreCase("Custom")) {
                    appID = customAppID;
                }

                // A failed save is only logged; the toast and process restart still go ahead.
                try {
                    SharedPreferences.setCastApplicationID(CastReceiverListActivity.this, appID);
                } catch (Exception e) {
                    Logger2.e(TAG, "setOnItemClickListener exception " + e.getMessage());
                }

                Logger2.i(TAG, "New cast app ID is " + appID);

                Toast.makeText(getBaseContext(), "Re-start to complete switch to cast app ID " + appID, Toast.LENGTH_LONG).show();
                // The 3000 ms delay lets the toast appear before the process is killed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Process.killProcess(Process.myPid());
                    }
                }, 3000);
            }
        });

        // Assigned after the click listener is set but before any click can arrive, since onCreate
        // runs first.
        appIDTextEdit = findViewById(AppResources.id.app_id);

        // First set it to the default app ID so if they want to go back they can
        String defaultCastApplicationID = com.syvelor.vue.recast.util.SharedPreferences.getEnvironmentDefaultCastApplicationID(this, appEnvironment);
        appIDTextEdit.setText(defaultCastApplicationID);

        // Now if they've changed it to a different one, let's use it
        try {
            String appID = com.syvelor.vue.recast.util.SharedPreferences.getCastApplicationID(this, appEnvironment);
            appIDTextEdit.setText(appID);
        } catch (Exception e) {
            Logger2.e(TAG, "setText exception " + e.getMessage());
        }
    }

    /**
     * Pairs a display title with a receiver app ID; only the title is settable after construction.
     */
    public class ApplicationIDModel {
        private String title;
        private String appID;

        ApplicationIDModel(String name, String appID) {
            this.title = name;
            this.appID = appID;
        }
        public String getTitle() {
            return title;
        }
        public void setTitle(String title) {
            this.title = title;
        }
        public String getAppID() {
            return appID;
        }
    }

    /*************  CustomAdapter  *************/
    public static class CustomAdapter extends BaseAdapter implements DialogInterface.OnClickListener {

        /***********  Declare Used Variables *********/
        private ArrayList<ApplicationIDModel> data;

        /**
         * Resources passed in by the activity.
         */
        public Resources resLocal;
        /**
         * Each adapter holds its own inflater, obtained from the activity it was created with.
         */
        private LayoutInflater inflater = null;

        /**
         * Holds the last row bound in getView.
         */
        ApplicationIDModel rowModel = null;

        /*************  CustomAdapter Constructor *****************/
        public CustomAdapter(Activity a, ArrayList<ApplicationIDModel> d, Resources resLocal) {

            data = d;
            this.resLocal = resLocal;
            /***********  Layout inflator to call external xml layout () ***********/
            inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        /******** What is the size of Passed Arraylist Size ************/
        public int getCount() {
            // When there is at least one entry, the count equals the number of entries.
            if (data.size() <= 0) {
                return 1;
            }
            return data.size();
        }

        public Object getItem(int position) {
            // Returns the position itself, not the model at it.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /********* Create a holder Class to contain inflated xml file elements *********/
        public static class ViewHolder {
            public TextView text;
        }

        /****** Depends upon data size called for each row , Create each ListView row *****/
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;
            // A recycled row reuses the TextView cached in its tag instead of searching the view
            // tree again.
            if (convertView == null) {
                vi = inflater.inflate(AppResources.layout.cast_app_id_item, null);
                holder = new ViewHolder();
                holder.text = (TextView) vi.findViewById(android.R.id.text1);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            rowModel = null;
            rowModel = data.get(position);
            String appID = rowModel.getAppID();
            // An entry with an empty ID shows only its title, for example "Custom"; otherwise
            // "Title (ID)".
            holder.text.setText(rowModel.getTitle() + (appID.length() > 0 ? " (" + appID + ")" : ""));
            return vi;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }
}
