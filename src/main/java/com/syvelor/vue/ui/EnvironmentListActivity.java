/*
 * Shows a list of server environments read from resources. When one is picked, it saves that
 * environment's server name, URL, auth and ember settings, then closes or restarts the app so they
 * take effect. onCreate fills serverListViewValuesArr through setListData, binds that list to the
 * ListView through EnvironmentAdapter, and fills the URL field from the stored encrypted URL. The
 * click handler builds the target URL from the chosen entry and the two text fields. It compares
 * that URL with the stored one through serverDidChange before overwriting it, and only then writes
 * the new settings.
 */
package com.syvelor.vue.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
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

import com.syvelor.vue.VueApp;
import com.syvelor.vue.atv.R;
import com.syvelor.vue.auth.AuthManager;
import com.syvelor.vue.config.SettingsManager;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.crypto.AesDecryptor;
import com.syvelor.vue.crypto.KeyStoreCipher;

import java.util.ArrayList;

public class EnvironmentListActivity extends Activity {
    private static final String TAG = "VuePrime_" + EnvironmentListActivity.class.getSimpleName();
    EnvironmentAdapter adapter;
    ListView list;
    /**
     * These fields are read by the click handler but assigned later in onCreate than the listener
     * is set; this works because item clicks only arrive after onCreate returns.
     */
    EditText appUrlInput, prInput;
    public EnvironmentListActivity customListView = null;
    /**
     * Filled once by setListData; the adapter and the click handler share this same list, so a row
     * position maps straight to an entry.
     */
    public ArrayList<ServerEntry> serverListViewValuesArr = new ArrayList<>();
    /**
     * Taken from the static application context and cast to VueApp; it supplies the default URL
     * and analytics reporting.
     */
    VueApp mApplication = (VueApp) VueApp.getContext();
    /****** Called when Activity object is created ****/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE );
        setContentView(R.layout.list);
        // Reads the stored URL before anything is saved; it is still encrypted here and is
        // decrypted into the URL field at the end of onCreate.
        String cUrl = SettingsManager.getWebAppUrl();
        customListView = this;
        // Fills the list before the adapter is created and bound, so the rows exist on first
        // layout without any change notification.
        setListData();
        Resources res = getResources();
        list=( ListView )findViewById( R.id.list );
        // Create custom adapter object ( see below EnvironmentAdapter )
        adapter = new EnvironmentAdapter( this, serverListViewValuesArr, res );
        // Set adapter to ListView
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                ServerEntry selectedEntry = serverListViewValuesArr.get(position);
                String selection = selectedEntry.getServerName(); 
                String url = appUrlInput.getEditableText().toString();
                String pr = prInput.getEditableText().toString();
                String nAppUrl = selectedEntry.getUrl();
                Logger2.info(TAG, "New app link is " + url);

                // Pull Request appends the typed number and a trailing slash to the entry's URL,
                // e.g. base U and number 42 give U42/. Local keeps the URL field exactly as typed.
                // Any other entry uses its own URL.
                if (selection.equalsIgnoreCase("Pull Request")) {
                    url = nAppUrl + pr + "/";
                } else if (selection.equalsIgnoreCase("Local")){
                    // Keep the URL typed by the user.
                } else {
                    url = nAppUrl;
                }
                // The check reads the still-stored old URL, so it must run before setWebAppUrl
                // below overwrites it; a change lets AuthManager react to the new server.
                if (serverDidChange(url)) {
                    AuthManager.onServerDidChange(getApplicationContext());
                }
                try {
                    SettingsManager.setWebAppServer(selectedEntry.getServerName());
                    // The URL is stored encrypted with KeyStoreCipher and is read back through
                    // AesDecryptor in onCreate and serverDidChange.
                    SettingsManager.setWebAppUrl(KeyStoreCipher.encrypt(url));
                    SettingsManager.setAuthEnv(selectedEntry.getAuthEnv());
                    SettingsManager.setEmberEnv(selectedEntry.getEmberEnv());
                } catch (Exception e) {
                    // A failure while saving is reported to analytics with a tag built from the
                    // class name and stack-trace entries, then logged; the close or restart below
                    // still runs.
                    mApplication.getGA().reportExpectionToAnalytic(TAG+ "::"+Thread.currentThread().getStackTrace()[2].getMethodName()+ "::"+Thread.currentThread().getStackTrace()[1].getLineNumber(), false);
                    Logger2.info(TAG, "setOnItemClickListener exception " + e.getMessage());
                }
                // From Android N the app only finishes its task's activities and asks the user to
                // restart; on older versions the task is relaunched at MainActivity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Toast.makeText(getBaseContext(), "Saved: " + url + "\nPlease restart the app.", Toast.LENGTH_LONG).show();
                    // Without killing the process.
                    finishAffinity();
                } else {
                    Toast.makeText(getBaseContext(), "Reloading: " + url, Toast.LENGTH_LONG).show();
                    // Restart the task at the main activity.
                    Intent mStartActivity = Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class).getComponent());
                    startActivity(mStartActivity);
                }
            }
        });

        appUrlInput = (EditText) findViewById(R.id.appUrl);
        // The default URL is shown first and is replaced below by the stored one when decryption
        // succeeds; if decryption fails, the default stays.
        appUrlInput.setText(mApplication.getDefaultAppUrl());
        prInput = (EditText) findViewById(R.id.prNumber);

        try {
            appUrlInput.setText(AesDecryptor.decrypt(cUrl));
        } catch (Exception e) {
            mApplication.getGA().reportExpectionToAnalytic(TAG+ "::"+Thread.currentThread().getStackTrace()[2].getMethodName()+ "::"+Thread.currentThread().getStackTrace()[1].getLineNumber(), false);
            Logger2.info(TAG, "setText exception " + e.getMessage());
        }
    }

    private boolean serverDidChange(String url) {
        try {
            // Removes the query string from both URLs before a case-insensitive compare, e.g.
            // U?a=1 and u?b=2 count as the same server.
            String old = AesDecryptor.decrypt(SettingsManager.getWebAppUrl()).replaceAll("\\?.*", "");
            url = url.replaceAll("\\?.*", "");
            return !old.equalsIgnoreCase(url);
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage());
            // If the stored URL cannot be read or decrypted, the server is treated as changed.
            return true;
        }
    }

    /****** Function to set data in ArrayList *************/

    public void setListData() {
        Resources res = getResources();
        // Each item of R.array.environments references another string array laid out as name, URL,
        // then an optional auth environment and an optional ember environment.
        TypedArray servers = res.obtainTypedArray(R.array.environments);
        final int size = servers.length();
        for(int i = 0; i < size; i++) {
            final int id = servers.getResourceId(i, 0);
            final String[] server = res.getStringArray(id);
            final String name = server[0];
            final String url = server[1];
            // Missing trailing items become null, e.g. a two-item array yields null auth and ember
            // environments.
            final String authEnv = server.length <= 2 ? null : server[2];
            final String emberEnv = server.length <= 3 ? null : server[3];

            final ServerEntry entry = new ServerEntry(name, url, authEnv, emberEnv);
            serverListViewValuesArr.add( entry );
        }
        // Releases the TypedArray once every resource id has been read.
        servers.recycle();
    }

    /***************************** Adapter class extends with BaseAdapter and implements with OnClickListener ***************/
    public static class EnvironmentAdapter extends BaseAdapter implements DialogInterface.OnClickListener {

        /*********** Declare Used Variables *********/
        private Activity activity;
        /**
         * This is the same list object the activity holds, so adapter rows and click positions
         * refer to the same entries.
         */
        private ArrayList<ServerEntry> data;
        public Resources res;
        ServerEntry tempValues=null;
        // LayoutInflater used to get the layout view.
        private LayoutInflater inflater=null;


        /************  EnvironmentAdapter Constructor *****************/
        public EnvironmentAdapter(
                Activity a,
                ArrayList<ServerEntry> d,
                Resources resLocal
        ) {

			/********** Take passed values **********/

            // Set values data from passed parameter in contructor
            activity = a;
            data = d;
            res = resLocal;

			/***********  Layout inflator to call external xml layout () ***********/
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /******** What is the size of Passed Arraylist Size ************/
        public int getCount() {

            // An empty list still reports one row.
            if (data.size() <= 0) {
                return 1;
            }
            return data.size();
        }

        /**
         * Returns the position itself rather than the entry; the click handler takes the entry
         * from the list directly.
         */
        public Object getItem(int position) {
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
        public View getView(int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            ViewHolder holder;

            // New rows are inflated and their text view is cached in a ViewHolder tag; recycled
            // rows reuse that holder instead of looking the view up again.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.environment_item, null);
                holder = new ViewHolder();

                // The row layout must contain a TextView with the id android.R.id.text1.
                holder.text = (TextView) vi.findViewById(android.R.id.text1);

                /************  Set holder to convertview if not already exists *************/
                vi.setTag( holder );
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            /***** Get each Model object from Arraylist ********/
            tempValues = null;
            // The row shows only the entry's server name; the tempValues field is overwritten on
            // every call.
            tempValues = data.get(position);


            /************  Set Model values in Holder elements ***********/
            holder.text.setText(tempValues.getServerName());
            return vi;
        }

        /**
         * Empty dialog callback; row selection is handled by the list's item click listener.
         */
        @Override
        public void onClick(DialogInterface arg0, int arg1) {

        }
    }
    /**
     * Value object for one environment row with no setters; as a non-static inner class, each
     * instance also holds a reference to the activity.
     */
    public class ServerEntry {
        private String serverName;
        private String serverUrl;
        private String authEnv;
        private String emberEnv;

        ServerEntry(String serverName, String serverUrl, String authEnv, String emberEnv) {
            this.serverName = serverName;
            this.serverUrl = serverUrl;
            this.authEnv = authEnv;
            this.emberEnv = emberEnv;
        }

        public String getServerName() {
            return serverName;
        }

        public String getUrl() {
            return serverUrl;
        }

        public String getAuthEnv() {
            return authEnv;
        }

        public String getEmberEnv() {
            return emberEnv;
        }
    }
}
