/*
 * Builds the profile settings menu from a list sent by the server. onCreate adds a header with the
 * user's name, email and avatar only when someone is signed in, and a footer showing the app
 * version. Each onResume rechecks the header and starts a Connection that fetches the menu rows
 * and a notification count. part1 is split into items on "[##]" and into fields on "[#]", part3
 * sets APP.count_badge_notification, and onPostExecute refreshes the tab badges and installs a new
 * lazy adapter. Tapping a row dispatches on its prep code, and most targets send guests to
 * LoginMain instead.
 */
package com.brirovex.pizzahotbite.app.tab_settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.bumptech.glide.Glide;
import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.StartMain;
import com.brirovex.pizzahotbite.app.Main;
import com.brirovex.pizzahotbite.app.cart.AddressUpdate;
import com.brirovex.pizzahotbite.app.cart.Feedback;
import com.brirovex.pizzahotbite.app.tab_prom.MyPromotions;
import com.brirovex.pizzahotbite.app.user.LoginMain;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.TabSettingMainItem;
import tr.brirovex.extras.MyAlertDialog;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class TabSettingMain extends Activity {
    /**
     * Replaced by a new instance after each successful fetch rather than updated in place.
     */
    public lazy adapter;
    MyTextView tv_baslik;
    Activity m_activity;
    ArrayList<TabSettingMainItem> results;
    View head_view;
    private ListView list;
    private TransparentProgressDialog pd;
    private MyTextView name;
    private MyTextView user;
    private ShapedImageView img;
    /**
     * Decoded from the last reply row: part1 holds the encoded menu entries and part3 the
     * notification count as text.
     */
    public String[] part1;
    public String part3;
    @Override
    public void onBackPressed() {
        ParentSettings.group.back();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ParentSettings.group.back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The header is removed first so it is never added twice. It is then added back only for a
        // signed-in user, so it disappears after a logout when this screen resumes.
        list.removeHeaderView(head_view);
        if (APP.main_user != null) {
            list.addHeaderView(head_view);
            name.setText(APP.main_user.name + " " + APP.main_user.surname);
            user.setText(APP.main_user.email);
            // Loads the user's image with the logo as placeholder and crops it to a circle.
            Glide.with(m_activity).load(APP.main_user.getImage()).centerInside().placeholder(R.drawable.logo).circleCrop().into(img);
        }
        // The menu is refetched on every resume, so the items and the badge count reflect changes
        // made on other screens.
        pd.show();
        new Connection().execute("");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent activity is used for the dialog, Glide and the adapter's inflater; the order
        // matters because pd is built from it next.
        this.m_activity = this.getParent();
        this.pd = new TransparentProgressDialog(m_activity, "", true);
        setContentView(R.layout.z_tab_setting_main);
        tv_baslik = findViewById(R.id.tv_baslik);
        tv_baslik.setText(getString(R.string.s_profile_settings));
        list = findViewById(R.id.list);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent so it can be added to and removed from the list as a header
        // later.
        head_view = inflater.inflate(R.layout.c_item_head_tab_setting_main_list, null, false);
        name = head_view.findViewById(R.id.name);
        user = head_view.findViewById(R.id.user);
        img = head_view.findViewById(R.id.img);
        View view = inflater.inflate(R.layout.c_item_empty_tab_setting_main_list, null, false);
        MyTextView title = view.findViewById(R.id.title);
        title.setText(getString(R.string.s_version) + " " + StartMain.version);
        title.setVisibility(View.VISIBLE);
        // A guest at creation time gets no header until a later onResume finds a signed-in user.
        if (APP.main_user != null) {
            list.addHeaderView(head_view, null, false);
        }

        // The version footer is added once here and stays through every refresh.
        list.addFooterView(view);
    }
    private class Connection extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            String resp = "false";
            try {
                URL url = new URL(APP.online);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                InputStream stream = conn.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, "UTF-8"));
                String s = "";
                String line = null;
                while ((line = reader.readLine()) != null) {
                    s += line;
                }
                if (s.contentEquals("ONLINE")) {
                    {
                        XMLParser parser = new XMLParser();
                        Document doc = null;
                        NodeList nl = null;
                        Element e;

                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair("param1", APP
                                .base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                        nameValuePairs.add(new BasicNameValuePair("param2", APP
                                .base64Encode(APP.language_id)));
                        nameValuePairs.add(new BasicNameValuePair("param3", APP
                                .base64Encode("A")));
                        String retun_txt = APP.post1(nameValuePairs, APP.path+"/account_panel/get_profile_settings_data_list.php");
                        if (retun_txt != null && !retun_txt.contentEquals("fail")) {
                            int first_index = retun_txt.indexOf(">");
                            retun_txt = retun_txt.substring(first_index + 1);
                            doc = parser.getDomElement(retun_txt);
                            // A fresh list is built for each fetch; the adapter created in
                            // onPostExecute takes this new list.
                            results=new ArrayList<TabSettingMainItem>();

                            if (doc != null)
                                nl = doc.getElementsByTagName("row");
                            part1 = null;
                            for (int i = 0; i < nl.getLength(); i++) {
                                e = (Element) nl.item(i);
                                // Splits on the literal "[##]", escaped for the regex, so a
                                // decoded "A[#]…[##]B[#]…" gives two entries.
                                part1 = APP.base64Decode(parser.getValue(e,"part1")).split("\\[##\\]");
                                part3 = APP.base64Decode(parser.getValue(e,"part3"));
                            }
                            //REFRESH LIST AND NOTIFICATION COUNT ON ITEM
                            if(!part1[0].contentEquals("")){
                            for(int i=0;i<part1.length;i++){
                                // Fields 0, 5, 6 and 3 are passed in that order, with empty
                                // strings for missing ones. For example, "Help[#]a[#]b" has three
                                // fields and yields "Help", "", "", "".
                                String[] item_data=part1[i].split("\\[#\\]");
                                TabSettingMainItem tab_item=new TabSettingMainItem(item_data.length>0?item_data[0]:"",
                                        item_data.length>5?item_data[5]:"",
                                        item_data.length>6?item_data[6]:"",
                                        item_data.length>3?item_data[3]:"");
                                results.add(tab_item);
                            }
                            }
                            // A missing or non-numeric count leaves the previous value of
                            // APP.count_badge_notification unchanged.
                            try{APP.count_badge_notification=Integer.parseInt(part3);}catch(Exception err){}
                            resp = "true";

                        }
                    }
                }
            } catch (Exception e) {
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null) {
                pd.dismiss();
            }
            if (result.contentEquals("true")) {
                // Tab badges are refreshed from the newly parsed count before the list is rebuilt.
                Main.updateTabBadges();
                adapter = new lazy(results);
                list.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                APP.show_status(m_activity, 1,
                        getResources().getString(R.string.s_an_unexpected_error_occured));
            }
        }
    }
    /**
     * Adapts the parsed TabSettingMainItem list to rows. Each row's click handler is chosen by the
     * item's prep code.
     */
    public class lazy extends BaseAdapter {
        private ArrayList<TabSettingMainItem> data;
        private LayoutInflater inflater = null;

        public lazy(ArrayList<TabSettingMainItem> item_data) {
            data = item_data;
            inflater = LayoutInflater.from(m_activity);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public TabSettingMainItem getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Spacer rows (type "1") and menu rows have their own layouts, so a recycled row is only
        // reused for a row of its own type.
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The two codes returned here must stay below getViewTypeCount, which is 2.
            return data.get(position).getType().contentEquals("1") ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            final TabSettingMainItem item = data.get(position);
            ViewHolder holder;
            // A new row is inflated with the layout for its type. A recycled row keeps its holder
            // in the tag, which is safe because the recycler only hands back views of the same
            // type.
            if (convertView == null) {
                holder = new ViewHolder();
                if (item.getType().contentEquals("1"))
                    vi = inflater.inflate(R.layout.c_item_empty_tab_setting_main_list, null);
                else
                    vi = inflater.inflate(R.layout.c_item_tab_setting_main_list, null);
                holder.title = vi.findViewById(R.id.title);
                holder.badge = vi.findViewById(R.id.badge);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            holder.title.setText(item.getTitle());

            // The item's badge field only decides whether the badge is visible; the number shown
            // is the global notification count. For an item badge of "1" and a count of 5, the row
            // shows 5. A non-numeric badge parses as 0 and hides it.
            if (APP.main_user != null) {
                int badge = 0;
                try {badge = Integer.parseInt(item.getBadge());} catch (Exception e) {}
                if (badge > 0) {
                    holder.badge.setText(APP.count_badge_notification + "");
                    holder.badge.setVisibility(View.VISIBLE);
                } else
                    holder.badge.setVisibility(View.GONE);
            } else
                holder.badge.setVisibility(View.GONE);

            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // items of type "1" are empty placeholders and do nothing
                    if (!item.getType().contentEquals("1")) {
                        Intent intent = null;
                        if (item.getPrep().contentEquals("PRESENTFORPROFILESETTINSVIEW")) {
                            if (APP.main_user == null)
                                startActivity(new Intent(m_activity, LoginMain.class));
                            else
                                startActivity(new Intent(m_activity, MyProfileSetting.class));
                        } else if (item.getPrep().contentEquals("PRESENTFORNOTIFICATIONVIEW")) {
                            if (APP.main_user == null)
                                startActivity(new Intent(m_activity, LoginMain.class));
                            else {
                                intent = new Intent(m_activity, Notifications.class);
                                // Starts the notifications screen inside the group's
                                // LocalActivityManager under its id from ParentSettings. Its decor
                                // view gets that id and replaces the group's current view, so it
                                // opens inside the tab instead of as a separate activity.
                                View view = ParentSettings.group.getLocalActivityManager()
                                        .startActivity(ParentSettings.results.get(ParentSettings.id_notifications),
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
                                view.setId(ParentSettings.id_notifications);
                                ParentSettings.group.replaceView(view);
                            }
                        } else if (item.getPrep().contentEquals("SEGUEFORORDERHISTORY")) {
                            if (APP.main_user == null)
                                startActivity(new Intent(m_activity, LoginMain.class));
                            else {
                                intent = new Intent(m_activity, OrdersList.class);
                                View view = ParentSettings.group.getLocalActivityManager()
                                        .startActivity(ParentSettings.results.get(ParentSettings.id_order_list),
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
                                view.setId(ParentSettings.id_order_list);
                                ParentSettings.group.replaceView(view);
                            }
                        } else if (item.getPrep().contentEquals("PASSTODEVICESETTINGSVIEW")) {
                            // Opens this app's system details page. If no activity handles that,
                            // it falls back to the general app-management settings.
                            try {
                                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + APP.package_name));
                                startActivity(intent);
                            } catch (ActivityNotFoundException anfe) {
                                intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                startActivity(intent);
                            }
                        } else if (item.getPrep().contentEquals("SEQUEFORADDRESSES")) {
                            startActivity(new Intent(m_activity, AddressUpdate.class));
                        } else if (item.getPrep().contentEquals("SEQUESHOWTERMANDCONTIONS")) {
                            intent = new Intent(m_activity, TermConditions.class);
                            View view = ParentSettings.group.getLocalActivityManager()
                                    .startActivity(ParentSettings.results.get(ParentSettings.id_terms_conditions),
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
                            view.setId(ParentSettings.id_terms_conditions);
                            ParentSettings.group.replaceView(view);

                        } else if (item.getPrep().contentEquals("TOSIGNOUTFROMAPP")) {
                            if (APP.main_user == null)
                                startActivity(new Intent(m_activity, LoginMain.class));
                            else {
                                final MyAlertDialog alert = new MyAlertDialog(m_activity,
                                        R.drawable.ic_logout_gray1,
                                        getString(R.string.s_log_out),
                                        getString(R.string.s_log_out_desc),
                                        getString(R.string.s_log_out),
                                        getString(R.string.s_cancel),
                                        true
                                );
                                alert.setNegativeClicl(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View arg0) {
                                        alert.dismiss();
                                    }
                                });

                                alert.setPositiveClicl(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View arg0) {
                                        alert.dismiss();

                                        // Clears the cached user and the stored USER entry before
                                        // showing the login screen, so the next launch starts
                                        // signed out.
                                        APP.main_user = null;
                                        APP.e.putString("USER", null);
                                        APP.e.commit();
                                        startActivity(new Intent(m_activity, LoginMain.class));
                                    }
                                });
                                alert.show();
                            }
                        } else if (item.getPrep().contentEquals("SEQUESHOWMYPROMOTIONS")) {
                            if (APP.main_user != null) {
                                // Opens promotions inside the group with call_type "2". A guest
                                // goes to LoginMain with call_type "0" instead.
                                intent = new Intent(m_activity, MyPromotions.class).putExtra("call_type", "2");
                                View view = ParentSettings.group.getLocalActivityManager()
                                        .startActivity(ParentSettings.results.get(ParentSettings.id_my_promotions),
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
                                view.setId(ParentSettings.id_my_promotions);
                                ParentSettings.group.replaceView(view);
                            } else
                                startActivity(new Intent(m_activity, LoginMain.class).putExtra("call_type", "0"));
                        } else if (item.getPrep().contentEquals("SEQUEFORSHOWFEEDBACK")) {
                            // Feedback opens as a separate activity with call_type "1", and only
                            // for a signed-in user.
                            if (APP.main_user != null)
                                startActivity(new Intent(m_activity, Feedback.class).putExtra("call_type", "1"));
                            else
                                startActivity(new Intent(m_activity, LoginMain.class).putExtra("call_type", "0"));
                        }

                    }
                }
            });
            return vi;
        }

        public class ViewHolder {
            TextView title;TextView badge;
            }

    }
}
