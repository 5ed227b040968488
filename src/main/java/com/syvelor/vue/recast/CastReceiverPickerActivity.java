/*
 * Lists cast receiver application IDs read from resources and lets the user pick one, storing the
 * choice through ApplicationID and then ending the process so the new ID takes effect on restart.
 * onCreate builds defaultCastIDs from nested string arrays and hands that same list to
 * CustomAdapter for display. The click listener indexes into the list by row position, so display
 * order and lookup order are one and the same. The text field shows the stored ID for the
 * environment named in the intent, and it supplies the value when the row titled Custom is chosen.
 */
package com.syvelor.vue.recast;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvelor.vue.resources.AppResources;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.recast.util.ApplicationID;

import java.util.ArrayList;

public class CastReceiverPickerActivity extends Activity {
    private static final String TAG = "VuePrime_" + CastReceiverPickerActivity.class.getSimpleName();

    private EditText appIDTextEdit;
    /**
     * Filled once in onCreate and shared by reference with the adapter; row positions index into
     * it directly.
     */
    private ArrayList<ApplicationIDModel> defaultCastIDs = new ArrayList<ApplicationIDModel>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.layout.app_id_list);

        Bundle extras = getIntent().getExtras();
        // Falls back to "release" both when the intent has no extras and when the environment key
        // is missing.
        String environment = "release";
        if (extras != null) {
            environment = extras.getString("environment", "release");
        }

        // Each element of this array is itself a string array resource, with the title at index 0
        // and the app ID at index 1; an entry without both elements throws when read below.
        TypedArray titles = getResources().obtainTypedArray(AppResources.array.cast_app_ids);
        Resources resources = getResources();
        for (int i = 0, length = titles.length(); i < length; i++) {
            int resId = titles.getResourceId(i, 0);
            String[] mapping = resources.getStringArray(resId);

            String title = mapping[0];
            String appID = mapping[1];
            ApplicationIDModel appIDModel = new ApplicationIDModel(title, appID);
            defaultCastIDs.add(appIDModel);
        }
        // The TypedArray is recycled once every nested resource ID has been read.
        titles.recycle();

        ListView listView = (ListView)findViewById(AppResources.id.app_id_list);
        listView.setAdapter(new CustomAdapter(this, defaultCastIDs, resources));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                ApplicationIDModel applicationIDModel = defaultCastIDs.get(position);
                String title = applicationIDModel.getTitle();
                String appID = applicationIDModel.getAppID();

                // appIDTextEdit is assigned further down in onCreate, but clicks only arrive after
                // onCreate returns, so the field is set by then.
                Editable edittext = appIDTextEdit.getEditableText();
                String ourAppID = edittext.toString();

                // The title match ignores case, so a row titled "custom" also takes its ID from
                // the text field, even when that field is empty.
                if (title.equalsIgnoreCase("Custom")) // make sure "Custom" is named like this in resources array of app id titles
                    appID = ourAppID;

                // A failure to store is only logged; the toast and the delayed process kill still
                // run.
                try {
                    ApplicationID.set(CastReceiverPickerActivity.this, appID);
                } catch (Exception ex) {
                    Logger2.error(TAG, "setOnItemClickListener exception " + ex.getMessage());
                }
                Logger2.info(TAG, "New cast app ID is " + appID);

                CharSequence text = "Re-start to complete switch to cast app ID " + appID;
                Toast.makeText(getBaseContext(), text, Toast.LENGTH_LONG).show();

                // The 3000 ms delay leaves the toast on screen briefly before the process is
                // killed, which is how the restart is forced.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, 3000);
            }
        });

        appIDTextEdit = (EditText)findViewById(AppResources.id.app_id);
        appIDTextEdit.setText(ApplicationID.get(CastReceiverPickerActivity.this, environment));

        try {
            String appID = ApplicationID.get(CastReceiverPickerActivity.this, environment);
            appIDTextEdit.setText(appID);
        } catch (Exception ex) {
            Logger2.error(TAG, "setText exception " + ex.getMessage());
        }
    }

    /**
     * Inner (non-static) holder for one row: the display title and the receiver app ID.
     */
    public class ApplicationIDModel {
        private String title;
        private String appID;

        ApplicationIDModel(String title, String appID) {
            this.title = title;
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

    /**
     * Renders each ApplicationIDModel as a single text row; it keeps the list it was given rather
     * than a copy, so rows follow changes to defaultCastIDs.
     */
    public static class CustomAdapter extends BaseAdapter implements DialogInterface.OnClickListener {
        ApplicationIDModel rowModel = null;

        /***********  CustomAdapter declarations *********/
        private ArrayList<ApplicationIDModel> data;
        /**
         * Per adapter instance, tied to the activity that created the adapter.
         */
        private LayoutInflater inflater = null;
        public Resources resLocal;

        public CustomAdapter(Activity activitySpecified, ArrayList<ApplicationIDModel> dataSpecified, Resources resourcesSpecified) {
            /********** Take passed values **********/
            data = dataSpecified;
            resLocal = resourcesSpecified;

            /***********  Layout inflater used to inflate the row layout **********************/
            inflater = (LayoutInflater) activitySpecified.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /********* Number of rows, at least one ************/
        public int getCount() {
            if (data.size() <= 0)
                return 1;
            return data.size();
        }

        /**
         * Returns the position itself, not the model; callers look the model up in their own list,
         * as the click listener in onCreate does.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /********* Create a holder Class to contain inflated xml file elements *********/
        static class ViewHolder {
            public TextView text;
        }

        /******* Create each ListView row *****/
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;

            // A new row is inflated only when no recycled view is offered; the ViewHolder stored
            // as its tag spares a findViewById on reuse.
            if (convertView == null) {
                vi = inflater.inflate(AppResources.layout.cast_app_id_item, null);
                holder = new ViewHolder();
                holder.text = (TextView)vi.findViewById(android.R.id.text1);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            rowModel = null;
            rowModel = data.get(position);

            String appID = rowModel.getAppID();
            StringBuilder sb = new StringBuilder().append(rowModel.getTitle());
            // An empty app ID shows the title alone; title T with ID X shows "T (X)".
            if (appID.length() > 0)
                sb.append(" (" + appID + ")");
            holder.text.setText(sb.toString());
            return vi;
        }

        /**
         * Empty body; row clicks are handled by the item listener set in onCreate.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }
}
