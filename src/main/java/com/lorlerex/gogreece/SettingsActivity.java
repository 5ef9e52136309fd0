/*
 * Builds the settings screen: a language spinner filled from a JSON download, a Facebook toggle, a
 * store-rating button, an about text read from a raw resource, and the push web id when one
 * exists. onCreate wires the listeners before the FacebookConnector2 is created; the Facebook
 * listener reads connector only on a click, after onCreate has assigned it. Languages flow from
 * the download through JSONParser into langs, then into LanguagesAdapter, which holds the same
 * list, and a spinner choice writes language_id and locale into preferences. Every Facebook
 * callback resets the toggle to connector.isLogged() on the UI thread, so the button follows the
 * actual login state rather than the tap.
 */
package com.lorlerex.gogreece;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.lorlerex.gogreece.classes.Config;
import com.lorlerex.gogreece.classes.FacebookConnector2;
import com.lorlerex.gogreece.classes.Language;
import com.lorlerex.push.PushPlatform;
import com.lorlerex.push.PushPlatformModel;
import com.facebook.android.FacebookError;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends CustomActivity
{
    // ### Variables ###
    private ArrayList<Language> langs = new ArrayList<Language>();

    // ### Views ###
    private ToggleButton facebook_button;

    // ### Facebook ###
    private FacebookConnector2 connector;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // call base method
        super.onCreate(savedInstanceState);

        // create context
        context = getApplicationContext();

        // get bundle extras
        extras = getIntent().getExtras();

        // initialize data, preferences, etc
        init();

        // activate layout
        setContentView(R.layout.settings);

        // initialize views
        facebook_button = (ToggleButton) findViewById(R.id.settings_button_facebook);

        // setup listeners
        setupListeners();

        // handle languages loading
        fetchAndDisplayLanguages();

        // initialize facebook connector system
        connector = new FacebookConnector2("YOUR_FACEBOOK_APP_ID", this, context, Config.FACEBOOK_SCOPE);

        // debug facebook connection status
        debug("logged: " + connector.isLogged());
        // The toggle starts from the session state the connector already holds, before any tap.
        facebook_button.setChecked(connector.isLogged());

        // set the about message
        // from the rawtext file
        displayAboutMessage();

        // display the push web id
        final PushPlatformModel model = PushPlatform.getInstance().loadModel(this);
        final String webId = model.getWebId();

        // The web id line is filled in only when the push model has one; otherwise the view keeps
        // its layout text.
        if (webId != null)
            ((TextView) findViewById(R.id.settings_push_webid)).setText("Web-id:" + webId);
    }

    @Override
    protected void setupListeners()
    {
        // call base method
        super.setupListeners();

        // facebook button
        View v = findViewById(R.id.settings_button_facebook);
        // A ToggleButton flips its checked state by itself when tapped, so each branch below sets
        // it back from connector.isLogged() once the outcome is known.
        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                debug("logged: " + connector.isLogged());

                // check if logged in before attempting operation
                if (connector.isLogged() == false)
                {
                    debug("logging in");
                    // A successful login does not set the toggle directly; the profile request
                    // that follows decides it, and both of its outcomes read isLogged().
                    connector.login(new FacebookConnector2.SimpleDialogListener()
                    {
                        @Override
                        public void onFacebookError(FacebookError e)
                        {
                            // check facebook error
                            debug(e.getMessage());
                            // runOnUiThread runs the view update on the main thread, as Android
                            // views require.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // undo the click's own flip
                                    facebook_button.setChecked(connector.isLogged());
                                }
                            });
                        }

                        @Override
                        public void onComplete(Bundle values)
                        {
                            // login/authorization complete
                            connector.getProfileInfo(new FacebookConnector2.SimpleRequestListener()
                            {
                                @Override
                                public void onFacebookError(FacebookError e, Object state)
                                {
                                    // check facebook error
                                    if (e != null)
                                        debug(e.getMessage());

                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            facebook_button.setChecked(connector.isLogged());
                                        }
                                    });
                                }

                                @Override
                                public void onComplete(String response, Object state)
                                {
                                    // Whatever the profile response holds, the toggle is set from
                                    // isLogged(), not from the response contents.
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            facebook_button.setChecked(connector.isLogged());
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
                else
                {
                    debug("logging out");
                    // Logout success and failure both end by resyncing the toggle, so it stays
                    // checked if the session is still active after a failed logout.
                    connector.logout(new FacebookConnector2.SimpleRequestListener()
                    {
                        @Override
                        public void onFacebookError(FacebookError e, Object state)
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    facebook_button.setChecked(connector.isLogged());
                                }
                            });
                        }

                        @Override
                        public void onComplete(String response, Object state)
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    facebook_button.setChecked(connector.isLogged());
                                }
                            });
                        }
                    });
                }
            }
        });

        // rate button
        v = findViewById(R.id.settings_button_rate);
        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // The market scheme opens this package's listing in an installed store app.
                intent.setData(Uri.parse("market://details?id=com.lorlerex.gogreece"));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // call base method
        super.onActivityResult(requestCode, resultCode, data);

        // make the callback required by facebook connector
        connector.getFacebook().authorizeCallback(requestCode, resultCode, data);
        // authorizeCallback lets the Facebook SDK finish a login that went through another
        // activity; profile info is requested again afterwards.
        connector.getProfileInfo(null);
    }

    @Override
    public void onBackPressed()
    {
        // call base method
        super.onBackPressed();

        View v = findViewById(R.id.header_image_home);
        // After the default back handling, the header home image is clicked in code, which runs
        // whatever click listener it holds.
        v.performClick();
    }

    @Override
    protected void onStop()
    {
        // call base method
        super.onStop();
    }

    // ### METHODS ###

    private void displayAboutMessage()
    {
        final TextView tv = (TextView) findViewById(R.id.settings_text_about);
        // readRawFile returns null if the resource cannot be read.
        tv.setText(readRawFile(R.raw.about));
    }

    /**
     * Download languages from the internet
     */
    private void fetchAndDisplayLanguages()
    {
        // action
        String url = "http://server.example/widgets/vgg/json.asp?action=languages";

        // add package version code as a parameter
        url += "&v=" + getPackageVersion();

        // display loading
        displayLoading(getString(R.string.loading_data));

        // initialize androidquery
        final AQuery aq = new AQuery(this);
        // turn off debug
        AQUtility.setDebug(false);
        // The request is asynchronous; the loading dialog shown just before stays up until this
        // callback closes it.
        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>()
        {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status)
            {
                // json is null when the request or its parsing failed; status then carries the
                // message shown in the toast.
                if (json != null)
                {
                    // parse json response
                    JSONParser(json);

                    // get spinner and set adapter for locales
                    Spinner spinner = (Spinner) findViewById(R.id.settings_spinner);
                    // The adapter receives langs itself, so it shows exactly what JSONParser
                    // appended.
                    LanguagesAdapter adapter = new LanguagesAdapter(context, langs);
                    spinner.setAdapter(adapter);
                    // Preselects the entry whose locale equals the current locale;
                    // getPositionByLocale returns -1 when none matches.
                    spinner.setSelection(adapter.getPositionByLocale(locale));
                    spinner.setOnItemSelectedListener(new SpinnerClickListener());

                    // close the loading dialog
                    closeDialog();
                }
                else
                {
                    // display AQuery's centralized error handling message
                    runOnUiToast("Error:" + status.getMessage(), Toast.LENGTH_LONG);
                    // The dialog is closed in both branches, so loading never stays on screen
                    // after the callback.
                    closeDialog();
                }
            }
        });
    }

    private void JSONParser(JSONObject json)
    {
        try
        {
            // toString(2) pretty-prints the JSON with two-space indentation for the debug log; a
            // failure here is only printed and does not stop parsing.
            debug(json.toString(2));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            // Expects a languages array of objects, each with id, name and locale.
            final JSONArray ja = json.getJSONArray("languages");

            for (int i = 0; i < ja.length(); i++)
            {
                final JSONObject jo = ja.getJSONObject(i);

                final Language lang = new Language();
                lang.setId(jo.getInt("id"));
                lang.setName(jo.getString("name"));
                lang.setLocale(jo.getString("locale"));

                // Appended to the activity's langs, which is not cleared before parsing starts.
                langs.add(lang);
            }
        }
        catch (Exception e)
        {
            // Any missing key or wrong type ends parsing and empties langs, so a partial list is
            // never shown: for three entries where the third lacks locale, two are added and then
            // cleared.
            langs.clear();
            debug("No languages found");
        }
    }

    private String readRawFile(int id)
    {
        String text = null;

        try
        {
            final InputStream in = getResources().openRawResource(id);

            // The buffer is sized from available() and filled by one read call; the stream is
            // closed in finally whether or not the read throws.
            final byte[] buffer = new byte[in.available()];
            try
            {
                in.read(buffer);
            }
            finally
            {
                in.close();
            }

            // The bytes are decoded with the platform default charset.
            text = new String(buffer);
        }
        catch (Exception e)
        {
            // On any failure text stays null, and null is what the method returns.
            e.printStackTrace();
        }

        return text;
    }

    // ### LISTENERS ###

    private class SpinnerClickListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int position, long id)
        {
            // The selected item is the Language object from langs at that position.
            final Language selected = (Language) adapter.getItemAtPosition(position);

            // save preferences
            preferences.savePreference("language_id", selected.getId());
            // Both the numeric id and the locale string are stored; nothing here reloads the UI,
            // so the choice takes effect wherever those preferences are read next.
            preferences.savePreference("locale", selected.getLocale());

            debug("selected: " + selected.getLocale());
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter)
        {}
    }

    // ### ADAPTERS ###

    protected class LanguagesAdapter extends BaseAdapter implements SpinnerAdapter
    {
        // ### Variables ###
        private Context context;
        private ArrayList<Language> langs = new ArrayList<Language>();

        public LanguagesAdapter(Context context, ArrayList<Language> languages)
        {
            this.context = context;
            // Keeps the caller's list by reference, replacing the empty list from the field
            // initializer, so it holds the same list as the activity's langs.
            langs = languages;
        }

        @Override
        public int getCount()
        {
            // The spinner size follows langs, which is empty until parsing succeeds.
            return langs.size();
        }

        @Override
        public Object getItem(int position)
        {
            return langs.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call and convertView is not reused; the closed
            // spinner uses simple_spinner_item, while getDropDownView uses the dropdown layout.
            final View v = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);

            final TextView text = (TextView) v.findViewById(android.R.id.text1);
            text.setText(langs.get(position).getName());

            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            final View v = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent,
                    false);

            final TextView text = (TextView) v.findViewById(android.R.id.text1);
            text.setText(langs.get(position).getName());

            return v;
        }

        /**
         * Returns the index of the first exact, case-sensitive name match, or -1 when none
         * matches.
         */
        public int getPositionByName(String name)
        {
            for (int i = 0; i < langs.size(); i++)
            {
                if (langs.get(i).getName().equals(name))
                    return i;
            }

            return -1;
        }

        /**
         * The same first-match scan, on locale instead of name; onCreate's download callback uses
         * it to preselect the spinner.
         */
        public int getPositionByLocale(String locale)
        {
            for (int i = 0; i < langs.size(); i++)
            {
                if (langs.get(i).getLocale().equals(locale))
                    return i;
            }

            return -1;
        }
    }
}
