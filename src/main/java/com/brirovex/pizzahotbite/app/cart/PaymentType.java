/*
 * Downloads the list of payment options for the current user and language, shows them in a list,
 * and records the option the user taps into the shared order parameters before opening
 * CartDetails. onCreate starts Connection. Its background step turns the reply into
 * PaymentTypeItem objects stored in results, and its UI step wraps results in the lazy adapter.
 * Every row click writes the payment name, separator and a card flag into APP.order_params.
 */
package com.brirovex.pizzahotbite.app.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.twotoasters.jazzylistview.JazzyListView;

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

import tr.brirovex.classes.PaymentTypeItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class PaymentType extends Activity {

    private Activity m_activity;
    ImageView img_left;
    LinearLayout top_left;
    /**
     * Written on the background thread and read afterwards on the UI thread. AsyncTask runs
     * onPostExecute after doInBackground, so the adapter sees the finished list.
     */
    ArrayList<PaymentTypeItem> results;
    private TransparentProgressDialog pd;
    MyTextView tv_baslik;
    JazzyListView list;
    /**
     * Holds the "[##]"-separated entries of the last row's part1, one per payment option.
     */
    public String[] respPart1;
    public lazy adapter;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        setContentView(R.layout.z_payment_type);
        pd = new TransparentProgressDialog(m_activity, "", true);
        tv_baslik = findViewById(R.id.tv_baslik);
        tv_baslik.setText(getString(R.string.s_payment_type));
        top_left = findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        img_left = findViewById(R.id.img_left);
        img_left.setImageResource(R.drawable.b_ic_prew_white);
        list = findViewById(R.id.list);
        pd.show();
        new Connection().execute("");
    }

    /**
     * Adapter over results. Rows are recycled through a ViewHolder stored in each view's tag.
     */
    public class lazy extends BaseAdapter {
        private LayoutInflater inflater = null;
        private ArrayList<PaymentTypeItem> data;

        public lazy(ArrayList<PaymentTypeItem> array_list) {
            data = array_list;
            inflater = LayoutInflater.from(m_activity);
        }

        public int getCount() {
            return data.size();
        }

        public PaymentTypeItem getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View vi = convertView;
            // Reads results rather than data; these are the same list, because onPostExecute
            // builds the adapter from results.
            final PaymentTypeItem item = results.get(position);
            // A null convertView means no row is available for reuse, so a new one is inflated and
            // its child views are looked up once.
            if (convertView == null) {
                holder = new ViewHolder();
                vi = inflater.inflate(R.layout.c_item_payment_type_list, null);

                holder.ttile = vi.findViewById(R.id.ttile);
                holder.img = vi.findViewById(R.id.img);

                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }
            holder.ttile.setText(item.getName());
            APP.imageLoade.DisplayImage(item.getImage(), holder.img);
            // Set again on every bind, so a recycled row always acts on the item it currently
            // shows.
            vi.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    APP.order_params.put(APP.payment_type, item.getName());
                    APP.order_params.put(APP.payment_sepatator, item.getSeperator());
                    // A separator of exactly "CC" sets the payment method option to "1"; any other
                    // separator sets it to "0".
                    if (item.getSeperator().contentEquals("CC")) {
                        APP.order_params.put(APP.order_payment_method_option, "1");
                    } else {
                        APP.order_params.put(APP.order_payment_method_option, "0");
                    }
                    startActivity(new Intent(m_activity, CartDetails.class));
                }
            });
            return vi;
        }

        public class ViewHolder {
            MyTextView ttile;
            ImageView img;
        }
    }

    private class Connection extends AsyncTask<String, Void, String> {
        /**
         * Starts as "false" and becomes "true" only when the "ONLINE" check passes and the server
         * reply is neither null nor "fail". A thrown exception also leaves "false".
         */
        protected String doInBackground(String... path) {
            String result = "false";
            try {
                URL u = new URL(APP.online);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setReadTimeout(60 * 1000);
                c.setConnectTimeout(60 * 1000);
                c.setRequestMethod("GET");
                c.setDoInput(true);
                c.connect();
                InputStream is = c.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        is, "UTF-8"));

                StringBuilder builder = new StringBuilder();

                String line = "";
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                if (builder.toString().contentEquals("ONLINE")) {
                    XMLParser parser = new XMLParser();
                    String xml = null;
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    // A guest with no signed-in user is sent as id "0".
                    String param1 = "0";
                    if (APP.main_user != null)
                        param1 = APP.main_user.id;
                    params.add(new BasicNameValuePair("param1",
                            APP.base64Encode(param1)));
                    params.add(new BasicNameValuePair("param2", APP
                            .base64Encode(APP.language_id)));
                    params.add(new BasicNameValuePair("param3", APP
                            .base64Encode("A")));
                    xml = APP.post1(params, APP.path
                            + "/get_payment_options_list.php");

                    if ((xml != null) && (!xml.contentEquals("fail"))) {
                        Document doc = parser.getDomElement(xml.substring(xml.indexOf(">") + 1));
                        results = new ArrayList<PaymentTypeItem>();
                        NodeList nl = null;
                        if (doc != null) {
                            nl = doc.getElementsByTagName("row");
                        }
                        // Only the last row's part1 is kept. If no row arrives and respPart1 was
                        // never set, indexing it below throws and the result is "false".
                        for (int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);
                            String part1 = APP.base64Decode(parser.getValue(e,
                                    "part1"));
                            // Example: "a[#]b[##]c" gives two entries, "a[#]b" and "c".
                            respPart1 = part1.split("\\[##\\]");
                        }
                        // An empty part1 splits to [""]. That case adds no items but still reports
                        // "true", so an empty list is shown instead of an error.
                        if (!respPart1[0].contentEquals("")) {
                            for (int i = 0; i < respPart1.length; i++) {
                                // Splitting on "[#]" yields at most four fields, and any missing
                                // ones become "". For example, "c" becomes ("c", "", "", "").
                                String[] itemParts = respPart1[i].split("\\[#\\]");
                                results.add(new PaymentTypeItem(
                                        itemParts.length > 0 ? itemParts[0] : "",
                                        itemParts.length > 1 ? itemParts[1] : "",
                                        itemParts.length > 2 ? itemParts[2] : "",
                                        itemParts.length > 3 ? itemParts[3] : ""));

                            }
                        }
                        result = "true";
                    }
                }
            } catch (Exception e) {
                result = "false";
            }
            return result;

        }

        protected void onPostExecute(String result) {
            if (pd != null) {
                pd.dismiss();
            }
            if (result.contentEquals("true")) {
                // A fresh adapter is built on every successful load.
                adapter = new lazy(results);
                list.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                APP.show_status(m_activity, 1,
                        getResources().getString(
                                R.string.s_an_unexpected_error_occured));
            }
        }
    }

}
