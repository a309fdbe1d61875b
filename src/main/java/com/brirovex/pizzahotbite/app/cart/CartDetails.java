/*
 * Shows the cart summary before an order is sent, then takes the user through an optional tip,
 * card entry for card payments, and a confirmation. On creation, Connection checks the server
 * state and posts the delivery and contact data from APP.order_params. It fills the respPart
 * fields and the tip list, which the web view, the tip adapter and the card dialog read later. The
 * Complete button starts a dialog chain: dialogTip, then optionally showDialogTip, then cardDialog
 * for payment_sepatator "CC" or a confirmation alert otherwise. Each confirm path runs
 * Connection2, which sends the order with the tip in tipValues; on an "OK" reply, endOfOrder
 * switches the screen to the result panel.
 */
package com.brirovex.pizzahotbite.app.cart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.craftman.cardform.CardForm;
import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.app.Main;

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

import tr.brirovex.classes.TipItem;
import tr.brirovex.extras.GPSTracker;
import tr.brirovex.extras.MyAlertDialog;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

import static com.brirovex.pizzahotbite.APP.base64Decode;
import static com.brirovex.pizzahotbite.APP.base64Encode;
import static com.brirovex.pizzahotbite.APP.online;
import static com.brirovex.pizzahotbite.APP.path;
import static com.brirovex.pizzahotbite.APP.post1;
import static com.brirovex.pizzahotbite.APP.show_status;

/**
 * State is shared between the UI thread and the two AsyncTasks: the tasks write respPart*, part*
 * and results in doInBackground, and dialogs and adapters read those fields afterwards.
 */
public class CartDetails extends Activity {

    /**
     * Same object as this, kept so anonymous listeners and the inner task classes can pass the
     * activity as a Context.
     */
    private Activity m_activity;
    /**
     * One progress dialog serves both tasks: it is shown before each execute call and dismissed at
     * the start of each onPostExecute.
     */
    private TransparentProgressDialog pd;

    /**
     * Filled by Connection2 from the last row of the order reply: part1 decides the outcome, part2
     * is the message or description shown to the user, and part3 is formatted into the order code
     * text.
     */
    public String part1;
    public String part2;
    public String part3;
    public String part4;

    MyTextView tv_cart;
    MyTextView tv_complete;
    MyTextView tv_baslik;
    Dialog cardDialog;
    /**
     * Stays empty unless the card dialog's confirm button runs; Connection2 sends it as param21
     * whenever the amounts parse, so non-card orders send it empty.
     */
    protected String cc_info = "";

    LinearLayout top_left;
    ImageView img_left;
    private WebView webView1;

    /**
     * Cart data from Connection: respPart1 is HTML for webView1, respPart2 and respPart3 are
     * parsed as numbers and summed with the tip in cardDialog and Connection2, and respPart4 holds
     * the raw tip entries split on "[##]".
     */
    public String respPart1;
    public String respPart2;
    private String respPart3;
    String[] respPart4;

    private MyTextView tv_desc;
    private MyTextView tv_evaluate;

    private MyTextView tv_order;

    private LinearLayout lay_second;
    public String c_type;
    /**
     * Card fields are copied from the CardForm when a card order is confirmed and joined into
     * cc_info.
     */
    public String c_number;
    public String c_security;
    public String c_last_for;

    public String c_month;
    public String c_year;
    /**
     * Tip amount as text. Set to "0" on each Complete click and by the picker's close icon, or to
     * the tapped item's name by the adapter; cardDialog and Connection2 parse it with
     * Double.parseDouble.
     */
    String tipValues;
    /**
     * Adapter position of the highlighted tip, where -1 means none; reset on each Complete click.
     */
    int selected = -1;

    rvAdapterTip myAdapterTip;
    /**
     * Tip options appended by Connection and read by rvAdapterTip; Connection runs once per
     * onCreate, so the list is built once for each activity instance.
     */
    ArrayList<TipItem> results = new ArrayList<>();

    private MyTextView tv_close;

    @Override
    protected void onDestroy() {
        // lay_second becomes visible only in endOfOrder, so Main is relaunched only when the
        // activity is torn down after a successful order; CLEAR_TOP removes activities above an
        // existing Main from the back stack.
        if(lay_second.getVisibility()==View.VISIBLE){
            Intent myIntent = new Intent(m_activity, Main.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(myIntent);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        setContentView(R.layout.z_cart_details);
        pd = new TransparentProgressDialog(m_activity, "", true);

        tv_baslik = findViewById(R.id.tv_baslik);
        tv_baslik.setText(getString(R.string.s_details));

        tv_cart = findViewById(R.id.tv_cart);
        // Returns to the main screen with the same flags as tv_close and onDestroy, reusing an
        // existing Main instead of stacking a new one.
        tv_cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent myIntent = new Intent(m_activity, Main.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(myIntent);
            }
        });

        tv_complete = findViewById(R.id.tv_complete);
        tv_complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Each press starts the tip flow fresh, discarding any highlight or tip left from
                // an earlier attempt that was cancelled.
                selected = -1;
                tipValues = "0";
                dialogTip();
            }
        });
        // The "CC" payment separator means a card step follows, so the label points to card
        // details instead of finishing directly. get() is used without a null check, so this key
        // must be in order_params before the activity starts.
        if(APP.order_params.get(APP.payment_sepatator).contentEquals("CC")){
            tv_complete.setText(getString(R.string.s_continue_to_card_infos));
        }else{
            tv_complete.setText(getString(R.string.s_complete_order));
        }

        lay_second = findViewById(R.id.lay_second);
        // Hidden until endOfOrder shows it; its visibility also tells onDestroy whether an order
        // went through.
        lay_second.setVisibility(View.GONE);

        top_left = findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // endOfOrder disables this control, so after an order the header no longer closes
                // the screen.
                finish();

            }
        });
        img_left = findViewById(R.id.img_left);
        img_left.setImageResource(R.drawable.b_ic_prew_white);

        webView1 = findViewById(R.id.webView1);
        // A transparent background lets the layout show behind the cart HTML loaded later.
        webView1.setBackgroundColor(Color.TRANSPARENT);

        tv_order = findViewById(R.id.tv_order);
        tv_desc = findViewById(R.id.tv_desc);


        tv_evaluate = findViewById(R.id.tv_evaluate);

        tv_evaluate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(m_activity, Feedback.class).putExtra("call_type", "0"));
            }
        });

        tv_close = findViewById(R.id.tv_close);
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent myIntent = new Intent(m_activity, Main.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(myIntent);
            }
        });

        // The progress dialog stays up until Connection's onPostExecute dismisses it, whatever the
        // result.
        pd.show();
        new Connection().execute("");
    }


    //Tip options
    private void dialogTip() {
        // First step of the tip flow: No skips the tip, so tipValues keeps the "0" set by the
        // Complete click, and goes on to payment; Yes opens the tip picker.
        final Dialog tipDialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
        tipDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        tipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tipDialog.setContentView(R.layout.dialog_tip);
        tipDialog.setCancelable(true);
        tipDialog.setCanceledOnTouchOutside(true);

        LinearLayout layNo = tipDialog.findViewById(R.id.layNo);
        LinearLayout layYes = tipDialog.findViewById(R.id.layYes);

        layNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
                // Card orders continue to the card form. Other payment types get a confirmation
                // alert whose Send button shows the progress dialog and submits with Connection2.
                if (APP.order_params.get(APP.payment_sepatator).contentEquals("CC")) {
                    cardDialog();
                } else {
                    final MyAlertDialog alert = new MyAlertDialog(
                            m_activity,
                            0,
                            getString(R.string.s_order_confirmation),
                            getString(R.string.s_your_order_request_will_send),
                            getString(R.string.s_send),
                            getString(R.string.s_cancel),
                            true);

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
                            pd.show();
                            new Connection2().execute("");
                        }
                    });
                    alert.show();
                }

            }
        });
        layYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
                showDialogTip();
            }
        });

        tipDialog.show();
    }

    private void showDialogTip() {
        // Second step of the tip flow: a horizontal list of tip options. Both the close icon and
        // OK go on to payment; the two buttons differ only in what tipValues holds.
        final Dialog tipOptionsDialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
        tipOptionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        tipOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tipOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tipOptionsDialog.setContentView(R.layout.dialog_tip_option);
        tipOptionsDialog.setCancelable(true);
        tipOptionsDialog.setCanceledOnTouchOutside(true);

        RelativeLayout main = tipOptionsDialog.findViewById(R.id.main);
        RecyclerView rvTip = tipOptionsDialog.findViewById(R.id.rvTip);
        ImageView imgClose = tipOptionsDialog.findViewById(R.id.imgClose);
        LinearLayout layOk = tipOptionsDialog.findViewById(R.id.layOk);


        // A new adapter is made for each dialog, but it reads the activity's results and selected
        // fields, so it shows the options loaded by Connection.
        myAdapterTip = new rvAdapterTip();
        rvTip.setAdapter(myAdapterTip);
        rvTip.setLayoutManager(new LinearLayoutManager(m_activity, LinearLayoutManager.HORIZONTAL, false));
        rvTip.setNestedScrollingEnabled(false);
        myAdapterTip.notifyDataSetChanged();

        // Closing the picker resets tipValues to "0", dropping any picked tip, but still goes on
        // to payment instead of cancelling the order.
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipOptionsDialog.dismiss();
                tipValues = "0";
                if (APP.order_params.get(APP.payment_sepatator).contentEquals("CC")) {
                    cardDialog();
                } else {
                    final MyAlertDialog alert = new MyAlertDialog(
                            m_activity,
                            0,
                            getString(R.string.s_order_confirmation),
                            getString(R.string.s_your_order_request_will_send),
                            getString(R.string.s_send),
                            getString(R.string.s_cancel),
                            true);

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
                            pd.show();
                            new Connection2().execute("");
                        }
                    });
                    alert.show();
                }
            }
        });
        // OK keeps whatever tipValues holds: the tapped item's name, or "0" if nothing was tapped.
        layOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipOptionsDialog.dismiss();
                if (APP.order_params.get(APP.payment_sepatator).contentEquals("CC")) {
                    cardDialog();
                } else {
                    final MyAlertDialog alert = new MyAlertDialog(
                            m_activity,
                            0,
                            getString(R.string.s_order_confirmation),
                            getString(R.string.s_your_order_request_will_send),
                            getString(R.string.s_send),
                            getString(R.string.s_cancel),
                            true);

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
                            pd.show();
                            new Connection2().execute("");
                        }
                    });
                    alert.show();
                }
            }
        });

        tipOptionsDialog.show();
    }

    //Tip Option Adapter
    class rvAdapterTip extends RecyclerView.Adapter<rvAdapterTip.TipViewHolder> {

        public rvAdapterTip() {
        }

        @Override
        public TipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tip, parent, false);

            // create ViewHolder
            return new TipViewHolder(itemLayoutView);
        }

        @Override
        public void onBindViewHolder(final TipViewHolder holder, final int position) {
            // The label joins getValues() and getName() with a space, but only getName() is stored
            // as the tip when the row is tapped.
            holder.tipName.setText(results.get(position).getValues() + " " + results.get(position).getName());

            // Only the row at the selected position gets the green border and white text; every
            // other row is reset to the plain style, because rows are recycled.
            if (selected == position) {
                holder.layTip.setBackground(getResources().getDrawable(R.drawable.border_transparent_and_green));
                holder.tipName.setTextColor(getResources().getColor(R.color.a_white11));
            } else {
                holder.layTip.setBackground(getResources().getDrawable(R.drawable.border_transparent));
                holder.tipName.setTextColor(getResources().getColor(R.color.a_black11));
            }

            holder.tipName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped item's name becomes the tip text, which is parsed as a number
                    // later. notifyDataSetChanged rebinds every row, which clears the old
                    // highlight and draws the new one.
                    tipValues = results.get(position).getName();
                    selected = position;
                    myAdapterTip.notifyDataSetChanged();
                }
            });

        }

        @Override
        public int getItemCount() {
            // The count follows results, so with no tip entries from the server the picker shows
            // an empty list.
            return results.size();
        }

        public class TipViewHolder extends RecyclerView.ViewHolder {
            MyTextView tipName;
            LinearLayout layTip;

            /**
             * Both views are looked up once per row view and reused by onBindViewHolder on each
             * rebind.
             */
            public TipViewHolder(View itemLayoutView) {
                super(itemLayoutView);
                tipName = itemLayoutView.findViewById(R.id.tipName);
                layTip = itemLayoutView.findViewById(R.id.layTip);
            }
        }
    }

    //Display Card Dialog
    private void cardDialog() {
        // The dialog is built once and then reused. Views are looked up and listeners attached
        // again on every call, and the amount is recomputed because the tip may have changed since
        // the last attempt.
        if (cardDialog == null) {
            cardDialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
            cardDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            cardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            cardDialog.setContentView(R.layout.a_dialog_credit_card);
            cardDialog.setCancelable(true);
            cardDialog.setCanceledOnTouchOutside(true);
        }
        MyTextView tv_baslik = cardDialog.findViewById(R.id.tv_baslik);
        tv_baslik.setText(getString(R.string.s_card_info));

        ImageView img_left = cardDialog.findViewById(R.id.img_left);
        img_left.setImageResource(R.drawable.b_ic_prew_white);

        LinearLayout top_left = cardDialog.findViewById(R.id.top_left);
        top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                cardDialog.dismiss();

            }
        });

        // Sum of product total, delivery charge and tip; for example, respPart2 "12.50", respPart3
        // "2.00" and tipValues "1.5" give 16.0. If any of the three fails to parse, amount stays
        // 0, an error status is shown, and the dialog still opens showing 0.
        double amount = 0;
        try {
            double product_total = Double.parseDouble(respPart2);
            double delivery_charge = Double.parseDouble(respPart3);
            double tips = Double.parseDouble(tipValues);
            amount = delivery_charge + tips + product_total;

        } catch (Exception e) {
            show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_payment_error_occured));
        }

        final CardForm cardForm = cardDialog.findViewById(R.id.card_form);
        final TextView payment_amount = cardDialog.findViewById(R.id.payment_amount);
        Button btn_pay = cardDialog.findViewById(R.id.btn_pay);
        final EditText card_name = cardDialog.findViewById(R.id.card_name);

        card_name.setVisibility(View.GONE);
        // The prefix character is the pound sign, U+00A3, followed by the amount as formatted by
        // APP.formatFigureTwoPlaces.
        payment_amount.setText('\u00A3' + APP.formatFigureTwoPlaces(amount));
        btn_pay.setText(getResources().getString(R.string.s_complete_order));

        // setHeight takes a size in pixels, not density-independent units.
        btn_pay.setHeight(120);
        btn_pay.setAllCaps(true);
        btn_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only a card that passes CardForm's validation reaches the confirmation alert;
                // otherwise a payment error status is shown and the card dialog stays open.
                if (cardForm.getCard().validateCard()) {
                    final MyAlertDialog alert = new MyAlertDialog(
                            m_activity,
                            0,
                            getString(R.string.s_order_confirmation),
                            getString(R.string.s_your_order_request_will_send),
                            getString(R.string.s_send),
                            getString(R.string.s_cancel),
                            true);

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
                            // The card values are read when Send is tapped and joined with commas
                            // in the order number, month, year, CVC.
                            c_number = cardForm.getCard().getNumber();
                            c_month = String.valueOf(cardForm.getCard().getExpMonth());
                            c_year = String.valueOf(cardForm.getCard().getExpYear());
                            c_security = String.valueOf(cardForm.getCard().getCVC());
                            cc_info = c_number + "," + c_month + "," + c_year + "," + c_security;
                            // The joined string is Base64-encoded five times in a row; Connection2
                            // encodes it once more when it adds it as param21.
                            cc_info = base64Encode(base64Encode(base64Encode(base64Encode(base64Encode(cc_info)))));
                            pd.show();
                            new Connection2().execute("");
                        }
                    });
                    alert.show();
                } else {
                    show_status(m_activity, 2, "\n" + getResources().getString(R.string.s_payment_error));
                }
            }
        });

        cardDialog.show();
    }

    /**
     * Loads the cart details in the background: it checks the online endpoint, posts the order
     * data to get_cart_detay_list_.php and stores the parsed fields for the UI. doInBackground
     * returns "true" only when respPart2 comes back non-empty, and "false" otherwise.
     */
    private class Connection extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String return_value = "false";
            try {
                // A GET to the online URL must return exactly "ONLINE", with its lines joined
                // without separators, before anything is posted; any other text leaves the result
                // "false".
                URL url = new URL(online);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String current_line = "";
                String server_state = "";
                while ((current_line = reader.readLine()) != null) {
                    server_state += current_line;
                }

                if (server_state.contentEquals("ONLINE")) {
                    XMLParser parser = new XMLParser();
                    Document doc = null;
                    NodeList nodes = null;
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    // Every value is Base64-encoded; with no logged-in user, the id is sent as "0"
                    // and the email as an empty string.
                    nameValuePairs.add(new BasicNameValuePair("param1", base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    nameValuePairs.add(new BasicNameValuePair("param2", base64Encode(APP.order_params.get(APP.delivery_type))));
                    nameValuePairs.add(new BasicNameValuePair("param3", base64Encode(APP.order_params.get(APP.payment_type))));
                    nameValuePairs.add(new BasicNameValuePair("param4", base64Encode(APP.order_params.get(APP.full_name))));
                    nameValuePairs.add(new BasicNameValuePair("param5", base64Encode(APP.main_user != null ? APP.main_user.email : "")));
                    nameValuePairs.add(new BasicNameValuePair("param6", base64Encode(APP.order_params.get(APP.telephone))));
                    nameValuePairs.add(new BasicNameValuePair("param7", base64Encode(APP.order_params.get(APP.address_detail))));
                    nameValuePairs.add(new BasicNameValuePair("param8", base64Encode(APP.order_params.get(APP.address_postcode))));
                    nameValuePairs.add(new BasicNameValuePair("param9", base64Encode(APP.language_id)));
                    nameValuePairs.add(new BasicNameValuePair("param10", base64Encode("A")));
                    String response = post1(nameValuePairs, path + "/get_cart_detay_list_.php");

                    if (response != null && !response.contentEquals("fail")) {
                        // Everything up to and including the first '>' is dropped before parsing.
                        // With no '>' at all, indexOf returns -1 and substring(0) keeps the whole
                        // reply.
                        response = response.substring(response.indexOf(">") + 1);
                        doc = parser.getDomElement(response);
                        if (doc != null) {
                            nodes = doc.getElementsByTagName("row");
                        }
                        // Each row overwrites the fields, so only the last row's values are kept.
                        // If the document was null, nodes is still null here; the exception goes
                        // to the outer catch and the result is "false".
                        for (int i = 0; i < nodes.getLength(); i++) {
                            Element e = (Element) nodes.item(i);
                            respPart1 = base64Decode(parser.getValue(e, "part1"));
                            respPart2 = base64Decode(parser.getValue(e, "part2"));
                            respPart3 = base64Decode(parser.getValue(e, "part3"));
                            respPart4 = base64Decode(parser.getValue(e, "part4")).split("\\[##\\]");

                        }
                        // An empty first entry means no tip options, so results is left unchanged.
                        if (!respPart4[0].contentEquals("")) {
                            for (int i = 0; i < respPart4.length; i++) {
                                // Each entry splits on "[#]" into up to three fields, and missing
                                // fields become "". For example, "a[#]b" gives "a", "b" and "".
                                String[] splitBasket = respPart4[i].split("\\[#\\]");

                                TipItem tipItem = new TipItem(
                                        splitBasket.length > 0 ? splitBasket[0] : "",
                                        splitBasket.length > 1 ? splitBasket[1] : "",
                                        splitBasket.length > 2 ? splitBasket[2] : "");
                                results.add(tipItem);
                            }
                        }

                        // Success depends only on respPart2 being non-empty; respPart1, respPart3
                        // and the tip list are not checked.
                        if (!respPart2.contentEquals("")) {
                            return_value = "true";
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Any exception, including network errors and a reply without rows, ends in the empty
            // catch, and the task returns "false".
            return return_value;
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null) {
                pd.dismiss();
            }

            if (result.contentEquals("true")) {
                // respPart1 is rendered as HTML with an empty base URL; on failure, the web view
                // stays blank and an error status is shown.
                webView1.loadDataWithBaseURL("", respPart1, "text/html", "UTF-8", "");
            } else {
                show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));
            }
        }
    }


    /**
     * Sends the order in the background to send_order_request_v2.php. The result string is "true"
     * for an accepted order, "error" for a rejection with a server message, and "false" for
     * everything else.
     */
    private class Connection2 extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String return_value = "false";
            try {
                URL url = new URL(online);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String current_line = "";
                String server_state = "";
                while ((current_line = reader.readLine()) != null) {
                    server_state += current_line;
                }

                // The same "ONLINE" gate as in Connection; nothing is posted unless the check
                // passes.
                if (server_state.contentEquals("ONLINE")) {
                    XMLParser parser = new XMLParser();
                    Document doc = null;
                    NodeList nodes = null;

                    GPSTracker gps;
                    double latitude = 0;
                    double longitude = 0;
                    // Latitude and longitude stay 0 when GPSTracker reports that it cannot get a
                    // location. Both are sent as text by string concatenation.
                    gps = new GPSTracker(m_activity);
                    if (gps.canGetLocation()) {
                        latitude = gps.getLatitude();
                        longitude = gps.getLongitude();
                    }

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("param1", base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
                    nameValuePairs.add(new BasicNameValuePair("param2", base64Encode(APP.order_params.get(APP.address_id))));
                    nameValuePairs.add(new BasicNameValuePair("param3", base64Encode(APP.order_params.get(APP.order_payment_method_option))));
                    nameValuePairs.add(new BasicNameValuePair("param4", base64Encode(latitude + "")));
                    nameValuePairs.add(new BasicNameValuePair("param5", base64Encode(longitude + "")));
                    nameValuePairs.add(new BasicNameValuePair("param6", base64Encode(APP.android_id)));
                    nameValuePairs.add(new BasicNameValuePair("param7", base64Encode(APP.android_id)));
                    nameValuePairs.add(new BasicNameValuePair("param8", base64Encode(APP.language_id)));

                    nameValuePairs.add(new BasicNameValuePair("param9", base64Encode("A")));
                    nameValuePairs.add(new BasicNameValuePair("param10", base64Encode(APP.order_params.get(APP.telephone))));
                    nameValuePairs.add(new BasicNameValuePair("param11", base64Encode(APP.order_params.get(APP.full_name))));
                    nameValuePairs.add(new BasicNameValuePair("param13", base64Encode(APP.order_params.get(APP.payment_type))));
                    // The stored total plus the tip; for example, "20.00" and "2" give 22.0, which
                    // is sent as "22.0". If the total or tip is not numeric, this line throws and
                    // the task returns "false" before anything is posted.
                    double total_payment = Double.parseDouble(APP.order_params.get(APP.total_payment)) + Double.parseDouble(tipValues);
                    nameValuePairs.add(new BasicNameValuePair("param14", base64Encode(total_payment + "")));
                    nameValuePairs.add(new BasicNameValuePair("param15", base64Encode(APP.order_params.get(APP.part_total_amount_visible))));
                    nameValuePairs.add(new BasicNameValuePair("param17", base64Encode(APP.order_params.get(APP.delivery_type))));
                    nameValuePairs.add(new BasicNameValuePair("param18", base64Encode(APP.order_params.get(APP.delivery_time))));
                    nameValuePairs.add(new BasicNameValuePair("param19", base64Encode(APP.order_params.get(APP.delivery_comment))));
                    nameValuePairs.add(new BasicNameValuePair("param20", base64Encode(APP.order_params.get(APP.payment_sepatator))));
                    // param21 and param22 are added only when all three amounts parse. On failure,
                    // the inner catch skips both and the order is still posted without them.
                    try {
                        double product_total = Double.parseDouble(respPart2);
                        double delivery_charge = Double.parseDouble(respPart3);
                        double tips = Double.parseDouble(tipValues);
                        double amount = delivery_charge + tips + product_total;
                        nameValuePairs.add(new BasicNameValuePair("param21", base64Encode(cc_info)));
                        nameValuePairs.add(new BasicNameValuePair("param22", base64Encode(amount + "")));
                    } catch (Exception e) {
                    }
                    // The tip is sent exactly as held in tipValues: the picked item's name, or
                    // "0".
                    nameValuePairs.add(new BasicNameValuePair("param23", base64Encode(tipValues)));

                    String response = post1(nameValuePairs, path + "/send_order_request_v2.php");

                    if (response != null && !response.contentEquals("fail")) {
                        response = response.substring(response.indexOf(">") + 1);
                        doc = parser.getDomElement(response);
                        if (doc != null) {
                            nodes = doc.getElementsByTagName("row");
                        }
                        // Reset so that a value from an earlier attempt cannot count. If the reply
                        // has no rows, part1 stays null, the comparison throws, and the result is
                        // "false".
                        part1 = null;
                        for (int i = 0; i < nodes.getLength(); i++) {
                            Element e = (Element) nodes.item(i);
                            part1 = base64Decode(parser.getValue(e, "part1"));
                            part2 = base64Decode(parser.getValue(e, "part2"));
                            part3 = base64Decode(parser.getValue(e, "part3"));
                            part4 = base64Decode(parser.getValue(e, "part4"));
                        }
                        // "OK" means accepted. "FAIL" yields "error", so onPostExecute shows the
                        // server's part2 text. Any other value leaves "false".
                        if (part1.contentEquals("OK")) {
                            return_value = "true";
                        } else if (part1.contentEquals("FAIL")) {
                            return_value = "error";
                        }
                    }
                }
            } catch (Exception e) {
            }
            return return_value;
        }

        @Override
        protected void onPostExecute(String result) {
            if (pd != null) {
                pd.dismiss();
            }

            if (result.contentEquals("true")) {
                // cardDialog is non-null only if the card path was opened at some point in this
                // activity.
                if (cardDialog != null) {
                    cardDialog.dismiss();
                }

                endOfOrder();
            } else if (result.contentEquals("error")) {
                // The rejection message comes straight from the server's part2 field.
                show_status(m_activity, 2, part2);

            } else {
                show_status(m_activity, 1, getResources().getString(R.string.s_an_unexpected_error_occured));
            }
        }
    }

    /**
     * Switches this screen to the result panel in place. It clears the back arrow and disables
     * top_left, shows part2 as the description, and formats part3 into the order code string.
     * Showing lay_second also makes onDestroy return to Main.
     */
    public void endOfOrder() {
        img_left.setImageBitmap(null);
        top_left.setEnabled(false);

        lay_second.setVisibility(View.VISIBLE);
        tv_desc.setText(part2);

        tv_order.setText(getString(R.string.s_order_code_x, part3));
    }
}
