/*
 * Walks the user through a product's option groups one step at a time, then posts the chosen
 * options and extras to the cart service. On creation it reads the product and category from the
 * intent, inflates a list header and runs Connection, which checks the online flag and parses
 * every group into results. current_index marks the group on screen: ordinary groups advance when
 * a row is tapped, extra groups (extra flag "1") have their rows fetched by Connection2 when
 * reached, and the done button either advances or flattens every choice into comma-joined strings
 * for Connection3. After each change, updateCartButton rebinds the list, sets the button state and
 * recomputes the running total from the shared results list.
 */
package com.brirovex.pizzahotbite.app.tab_menu;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.app.Main;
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

import tr.brirovex.classes.MainCategoryItem;
import tr.brirovex.classes.ProductSelectionItem;
import tr.brirovex.classes.ProductSelectionMainItem;
import tr.brirovex.classes.ProductsItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class ProductSelections extends Activity {

	/**
	 * Back is routed through ParentMenu.group.back() instead of finishing this activity, so the
	 * tab's own screen history handles navigation.
	 */
	@Override
	public void onBackPressed() {
		ParentMenu.group.back();
	}

	/**
	 * Returning true after the group back call stops the default back handling from also running;
	 * every other key falls through to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			ParentMenu.group.back();
			return true;

		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		
	}

	/**
	 * Parent activity from getParent(), used as the context for the progress dialog, the adapter's
	 * inflater and every status message.
	 */
	Activity m_activity;
	public String selected_item_id = "";
	public String selected_item_price;
	private LinearLayout top_left, top_right;
	private JazzyListView list;
	private TransparentProgressDialog pd;
	private ProductsItem item_product;
	private MainCategoryItem item_category;
	/**
	 * Index into results of the group on screen; it can reach results.size(), which
	 * updateCartButton treats as all steps done.
	 */
	private int current_index = 0;
	/**
	 * One entry per option group in server order; ordinary groups keep the tapped choice in
	 * getSelected_items, extra groups keep counted rows in getSelections.
	 */
	ArrayList<ProductSelectionMainItem> results;
	public lazy adapter;
	ImageView img_left;
	MyTextView count, price;
	/**
	 * total_price sums selected prices times counts, and main_total_price adds product_own_price,
	 * which stays 0 when the product price will not parse.
	 */
	double total_price = 0, main_total_price = 0,product_own_price=0;

	LinearLayout lay_selections;
	private MyTextView selection_title;

	MyTextView tv_baslik, tv_done, tv_total;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this.getParent();
		item_category = (MainCategoryItem) getIntent().getExtras()
				.getSerializable("item_category");
		item_product = (ProductsItem) getIntent().getExtras().getSerializable(
				"item_product");
		// A price that cannot be parsed leaves product_own_price at 0, so the shown total then
		// covers only the selected options.
		try{
			product_own_price=Double.parseDouble(item_product.getPrice());
		} catch (Exception e) {
		}

		// The same dialog is shown before each request and dismissed in each task's onPostExecute.
		pd = new TransparentProgressDialog(this.getParent(), "", true);
		setContentView(R.layout.z_products_selections);
		top_left = findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ParentMenu.group.back();

			}
		});
		top_right = findViewById(R.id.top_right);
		top_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				APP.mTabHost.setCurrentTab(1);
			}
		});
		tv_done = findViewById(R.id.tv_done);
		tv_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While a later group exists the button advances a step; on the last step it
				// gathers everything and submits.
				if (results.size() > current_index + 1) {
					ArrayList<ProductSelectionItem> maybe_items = results
							.get(current_index).getSelections();
					// Names of extras with a positive count are comma-joined, e.g. names A, B, C
					// with counts 2, 0, 1 give "A,C".
					String title = "";
					if (maybe_items.size() > 0) {
						
						for (int i = 0; i < maybe_items.size(); i++) {
							if (maybe_items.get(i).getCount() > 0) {
								if (title == "") {
									title = maybe_items.get(i).getName();
								} else {
									title = title + ","
											+ maybe_items.get(i).getName();
								}
							}
						}
					}
					// A summary row is added to the header only when at least one extra was
					// counted; its price text is just the currency sign.
					if (title != "") {
						ViewGroup r = (ViewGroup) getLayoutInflater().inflate(
								R.layout.c_item_product_selection_head_list,
								null, false);
						MyTextView tv_baslik_my = (MyTextView) r
								.findViewById(R.id.title);
						MyTextView tv_price_my = (MyTextView) r
								.findViewById(R.id.price);
						tv_baslik_my.setText(title);
						tv_price_my.setText("£");
						lay_selections.addView(r);
					}

					// An extra group needs its rows fetched first; size_id is taken from the first
					// selected item of group 0, so this path needs a choice made in that group.
					if (results.size() > current_index + 1
							&& results.get(current_index + 1).getExtra()
									.contentEquals("1")) {
						current_index++;
						size_id = results.get(0).getSelected_items().get(0)
								.getId();
						pd.show();
						new Connection2().execute("");
					} else {
						// The next group is ordinary and already parsed, so the index moves on and
						// the screen is redrawn with no request.
						current_index++;
						updateCartButton();
					}

				} else {
					// collect the chosen options and extras, then send them to the cart

					selected_main_option_ids = "";
					// All eight joined strings are reset so that a second submission starts from
					// empty lists.
					selected_option_ids = "";
					selected_main_extra_ids = "";
					selected_extra_ids = "";
					selected_extra_counts = "";
					selected_extra_prices = "";
					selected_extra_titles = "";
					selected_option_titles = "";
					// Ordinary groups add their id to the main option ids plus the id and name of
					// their first selected item. Extra groups add one entry per counted row to
					// five lists kept aligned by position: group 7 with rows 11 (count 2, price
					// 1.50) and 12 (count 1, price 0.80) gives main extra ids "7,7", extra ids
					// "11,12", counts "2,1", prices "1.50,0.80".
					if (results.size() > 0) {
						for (int i = 0; i < results.size(); i++) {
							ProductSelectionMainItem item = results.get(i);
							if (!item.getExtra().contentEquals("1")) {

								if (selected_main_option_ids.trim().length() < 1) {
									selected_main_option_ids = item.getId();
								} else {
									selected_main_option_ids = selected_main_option_ids
											+ "," + item.getId();
								}
								ArrayList<ProductSelectionItem> selected_items = item
										.getSelected_items();
								// Only the first selected item is sent; a group with no choice
								// still adds its id to the main option ids, so those two lists can
								// differ in length.
								if (selected_items.size() > 0) {
									if (selected_option_ids.trim().length() < 1) {
										selected_option_ids = selected_items
												.get(0).getId();
										selected_option_titles = selected_items
												.get(0).getName();
									} else {
										selected_option_ids = selected_option_ids
												+ ","
												+ selected_items.get(0).getId();
										selected_option_titles = selected_option_titles
												+ ","
												+ selected_items.get(0)
														.getName();
									}
								}
							} else {
								ArrayList<ProductSelectionItem> maybe_items = item
										.getSelections();
								if (maybe_items.size() > 0) {
									for (int j = 0; j < maybe_items.size(); j++) {
										if (maybe_items.get(j).getCount() > 0) {

											if (selected_main_extra_ids
													.trim().length() < 1) {
												selected_main_extra_ids = item
														.getId();
											} else {
												selected_main_extra_ids = selected_main_extra_ids
														+ "," + item.getId();
											}

											if (selected_extra_ids.trim()
													.length() < 1) {
												selected_extra_ids = maybe_items
														.get(j).getId();
												selected_extra_counts = ""
														+ maybe_items.get(j)
																.getCount();
												selected_extra_prices = maybe_items
														.get(j).getPrice();
												selected_extra_titles = maybe_items
														.get(j).getName();
											} else {
												selected_extra_ids = selected_extra_ids
														+ ","
														+ maybe_items.get(j)
																.getId();
												selected_extra_counts = selected_extra_counts
														+ ","
														+ maybe_items.get(j)
																.getCount();
												selected_extra_prices = selected_extra_prices
														+ ","
														+ maybe_items.get(j)
																.getPrice();
												selected_extra_titles = selected_extra_titles
														+ ","
														+ maybe_items.get(j)
																.getName();
											}
										}
									}
								}
							}
						}
					}
					// Connection3 reads the strings just built, so they must be complete before
					// execute is called.
					pd.show();
					new Connection3().execute("");
				}
			}
		});
		tv_total = findViewById(R.id.tv_total);

		img_left = findViewById(R.id.img_left);
		img_left.setImageResource(R.drawable.b_ic_prew_white);
		count = findViewById(R.id.count);
		price = findViewById(R.id.price);
		tv_baslik = findViewById(R.id.tv_baslik);
		tv_baslik.setText(item_product.getName());

		list = findViewById(R.id.list);
		// The header holds the product description, the summary rows and the group title, and as a
		// list header it scrolls with the rows.
		ViewGroup r = (ViewGroup) getLayoutInflater().inflate(
				R.layout.c_item_head_product_selection_list, null, false);
		MyTextView tv_desc = r.findViewById(R.id.detail);
		tv_desc.setText(item_product.getDesc());
		lay_selections = r.findViewById(R.id.lay_selections);
		selection_title = r.findViewById(R.id.selection_title);
		list.addHeaderView(r);
		// The first load; the list stays empty until Connection succeeds and calls
		// updateCartButton.
		pd.show();
		new Connection().execute("");
	}

	/**
	 * Adapter over one group's selection list; rows of extra groups show counts with add and minus
	 * buttons, rows of ordinary groups are chosen by tapping.
	 */
	public class lazy extends BaseAdapter {

		private ArrayList<ProductSelectionItem> data;
		private LayoutInflater inflater = null;

		public lazy(ArrayList<ProductSelectionItem> d) {
			data = d;
			inflater = LayoutInflater.from(m_activity);
		}

		public int getCount() {
			return data.size();
		}

		public ProductSelectionItem getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent1) {
			// The row's item object is captured, so the listeners change that object and the
			// change shows in the list held by results.
			final ProductSelectionItem item = data.get(position);
			View itemView = convertView;

			if (itemView == null) {
				itemView = inflater.inflate(R.layout.c_item_product_selection_list,
						null);
			}
			LinearLayout lay_top = (LinearLayout) itemView
					.findViewById(R.id.lay_top);
			final LinearLayout lay_extra = (LinearLayout) itemView
					.findViewById(R.id.lay_extra);
			MyTextView title = itemView.findViewById(R.id.title);
			MyTextView price = itemView.findViewById(R.id.price);
			MyTextView total = itemView.findViewById(R.id.total);
			MyTextView count = itemView.findViewById(R.id.count);

			ImageView img_add = itemView.findViewById(R.id.img_add);
			img_add.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// After the count goes up, the item is written back at its position in the
					// current group and updateCartButton rebuilds the adapter and totals.
					item.setCount(item.getCount() + 1);
					ProductSelectionMainItem main_item = results
							.get(current_index);
					ArrayList<ProductSelectionItem> selected_items = main_item
							.getSelections();
					selected_items.set(position, item);
					main_item.setSelections(selected_items);
					results.set(current_index, main_item);
					updateCartButton();
				}
			});
			ImageView img_minus = (ImageView) itemView
					.findViewById(R.id.img_minus);
			img_minus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Lowers the count and repeats the write-back and redraw of the add button.
					item.setCount(item.getCount() - 1);
					ProductSelectionMainItem main_item = results
							.get(current_index);
					ArrayList<ProductSelectionItem> selected_items = main_item
							.getSelections();
					selected_items.set(position, item);
					main_item.setSelections(selected_items);
					results.set(current_index, main_item);
					updateCartButton();
				}
			});

			title.setText(item.getName());
			// For extra groups the price is shown in brackets and the count row appears only when
			// count is above 0; price "1.50" with count 3 shows the formatted 4.50.
			if (results.get(current_index).getExtra().contentEquals("1")) {
				price.setText("(£" + item.getPrice() + ")");
				lay_top.setBackgroundColor(getResources().getColor(
						R.color.a_white11));
				img_add.setVisibility(View.VISIBLE);
				if (item.getCount() > 0) {
					lay_extra.setVisibility(View.VISIBLE);
					double total_price1 = 0;
					// An unparsable price counts as 0, so the row total shows zero instead of
					// failing.
					try {
						total_price1 = Double.parseDouble(item.getPrice());
					} catch (Exception e) {
					}
					total_price1 = total_price1 * item.getCount();
					
					count.setText("" + item.getCount());
					total.setText(APP.formatFigureTwoPlaces(total_price1));
				} else {
					lay_extra.setVisibility(View.GONE);
				}
			} else {
				// Ordinary choices show a plain price and hide the add button and count row, since
				// they are picked once by tapping.
				price.setText("£" + item.getPrice());
				lay_top.setBackgroundColor(getResources().getColor(
						R.color.a_back));
				img_add.setVisibility(View.GONE);
				lay_extra.setVisibility(View.GONE);
			}

			// Tapping an ordinary row sets its count to 1 so the total loop counts its price once,
			// stores it as the group's selected item, adds a summary row and advances the same way
			// as the done button.
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Rows of extra groups ignore the tap; their counts change only through the
					// add and minus buttons.
					if (!results.get(current_index).getExtra()
							.contentEquals("1")) {
						item.setCount(1);
						ProductSelectionMainItem main_item = results
								.get(current_index);
						ArrayList<ProductSelectionItem> selected_items = main_item
								.getSelected_items();
						selected_items.add(item);
						results.set(current_index, main_item);

						ViewGroup r = (ViewGroup) getLayoutInflater().inflate(
								R.layout.c_item_product_selection_head_list,
								null, false);
						MyTextView tv_baslik_my = (MyTextView) r
								.findViewById(R.id.title);
						MyTextView tv_price_my = (MyTextView) r
								.findViewById(R.id.price);
						tv_baslik_my.setText(item.getName());
						tv_price_my.setText("£" + item.getPrice());
						lay_selections.addView(r);

						if (results.size() > current_index + 1
								&& results.get(current_index + 1).getExtra()
										.contentEquals("1")) {
							current_index++;
							size_id = results.get(0).getSelected_items().get(0)
									.getId();
							pd.show();
							new Connection2().execute("");
						} else {
							current_index++;
							updateCartButton();
						}

					}

				}
			});

			return itemView;

		}
		
	}

	/**
	 * Sets the done button, group title and list for the current step. An extra step is enabled
	 * with a skip label when something is counted and more steps remain, an add label on the last
	 * step, or a no-extras label when nothing is counted; an ordinary step is disabled at half
	 * opacity until a row is tapped; past the last step the add button is enabled and the list is
	 * cleared.
	 */
	public void updateCartButton() {
		if (results.size() < 0) {
			tv_done.setBackgroundResource(R.drawable.but_rect_green);
			tv_done.setText(getString(R.string.s_add_to_order));
			tv_done.setEnabled(true);
			tv_done.setAlpha(1f);
			selection_title.setVisibility(View.GONE);
		} else {
			if (current_index < results.size()) {
				if (results.get(current_index).getExtra().contentEquals("1")) {
					boolean any_selected = false;
					ArrayList<ProductSelectionItem> selections = results.get(
							current_index).getSelections();
					for (int ii = 0; ii < selections.size(); ii++) {
						if (selections.get(ii).getCount() > 0) {
							any_selected = true;
							break;
						}
					}
					if (any_selected) {
						if (results.size() > current_index + 1) {
							tv_done.setBackgroundResource(R.drawable.but_rect_main2);
							tv_done.setText(getString(R.string.s_skip_extra));
							tv_done.setEnabled(true);
							tv_done.setAlpha(1f);
						} else {
							tv_done.setBackgroundResource(R.drawable.but_rect_green);
							tv_done.setText(getString(R.string.s_add_to_order));
							tv_done.setEnabled(true);
							tv_done.setAlpha(1f);
						}
					} else {
						tv_done.setBackgroundResource(R.drawable.but_rect_main2);
						tv_done.setText(getString(R.string.s_no_extras_thanks));
						tv_done.setEnabled(true);
						tv_done.setAlpha(1f);
					}
				} else {
					tv_done.setBackgroundResource(R.drawable.but_rect_green);
					tv_done.setText(getString(R.string.s_add_to_order));
					tv_done.setEnabled(false);
					tv_done.setAlpha(0.5f);
				}
				selection_title.setVisibility(View.VISIBLE);
				// The underline span covers the whole group name, from 0 to its length.
				SpannableString content = new SpannableString(results.get(
						current_index).getName());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				selection_title.setText(content);
				// A new adapter is made on each call so rows always belong to the current group;
				// the notify posted 500 ms later redraws them again.
				adapter = new lazy(results.get(current_index).getSelections());
				list.setAdapter(adapter);
				 new Handler().postDelayed(new Runnable() {
				 @Override
				 public void run() {
				 adapter.notifyDataSetChanged();
				 }
				 }, 500);
			} else {
				tv_done.setBackgroundResource(R.drawable.but_rect_green);
				tv_done.setText(getString(R.string.s_add_to_order));
				tv_done.setEnabled(true);
				tv_done.setAlpha(1f);
				selection_title.setVisibility(View.GONE);
				list.setAdapter(null);
			}
		}
		// The total is rebuilt from scratch over every group: an 8.00 choice with count 1 plus two
		// extras at 1.50 gives 11.00, before product_own_price is added.
		total_price = 0;
		for (int i = 0; i < results.size(); i++) {
			ArrayList<ProductSelectionItem> selected_items = null;
			if (!results.get(i).getExtra().contentEquals("1")) {
				selected_items = results.get(i).getSelected_items();
			} else {
				selected_items = results.get(i).getSelections();
			}
			if (selected_items.size() > 0) {
				for (int j = 0; j < selected_items.size(); j++) {
					int count = selected_items.get(j).getCount();
					double price = 0;
					try {
						price = Double.parseDouble(selected_items.get(j)
								.getPrice());
					} catch (Exception e) {
					}
					price = price * count;
					total_price = total_price + price;
				}
			}
		}
		// These labels show part4 and part5 from the option response, not the computed total.
		count.setText(part4);
		price.setText("£" + part5);
		main_total_price=total_price+product_own_price;
		tv_total.setText("£" + APP.formatFigureTwoPlaces(main_total_price));
	}

	/**
	 * Comma-joined lists filled by the done button just before Connection3 sends them.
	 */
	protected String selected_main_option_ids, selected_option_ids,
			selected_main_extra_ids, selected_extra_ids, selected_extra_counts,
			selected_extra_prices, selected_extra_titles,
			selected_option_titles;

	/**
	 * Each task first reads APP.online and goes on only when the body is exactly "ONLINE"; any
	 * other body, a null or "fail" response, or an exception gives "false".
	 */
	private class Connection extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... pas) {
			try {
				URL url = new URL(APP.online);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(60000);
				conn.setConnectTimeout(60000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream servertInput = conn.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(
						servertInput, "UTF-8"));
				String st = "", outputString = "";
				while ((st = in.readLine()) != null) {
					outputString += st;
				}
				if (outputString.contentEquals("ONLINE")) {
					XMLParser parser = new XMLParser();
					Document doc = null;
					NodeList nodes = null;
					// Every value is base64 encoded; the user id falls back to "0" when no user is
					// set.
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("param1",
							APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
					nameValuePairs.add(new BasicNameValuePair("param2",
							APP.base64Encode(item_product.getId())));
					nameValuePairs.add(new BasicNameValuePair("param3",
							APP.base64Encode(APP.language_id)));
					nameValuePairs.add(new BasicNameValuePair("param4",
							APP.base64Encode("A")));
					String response1 = APP.post1(nameValuePairs,
							APP.path + "/get_product_to_options.php");
					if (response1 != null && !response1.contentEquals("fail")) {
						// Everything up to and including the first '>' is cut off before the text
						// is parsed as XML.
						doc = parser.getDomElement(response1.substring(response1.indexOf(">") + 1));
						// The step, total and results are reset so a reload starts again at group
						// 0.
						current_index = 0;
						total_price = 0;
						results = new ArrayList<ProductSelectionMainItem>();
						if (doc != null) {
							nodes = doc.getElementsByTagName("row");
						}
						// When several rows come back, each overwrites the part fields, so the
						// last row's values are kept.
						for (int i = 0; i < nodes.getLength(); i++) {
							Element e = (Element) nodes.item(i);
							part1 = APP.base64Decode(parser.getValue(e, "part1"))
									.split("\\[##\\]");
							part2 = APP.base64Decode(parser.getValue(e, "part2"))
									.split("\\[###\\]");
							part3 = APP.base64Decode(parser.getValue(e, "part3"));
							part4 = APP.base64Decode(parser.getValue(e, "part4"));
							part5 = APP.base64Decode(parser.getValue(e, "part5"));
						}
						try {
							// part4 is taken as the cart badge count; a non-integer leaves the
							// previous badge value.
							APP.count_badge_cart = Integer.parseInt(part4);
						} catch (Exception e) {
						}
						// Groups are split on "[###]"; within a group "[##]" splits the header
						// from its options, and header and options split on "[#]" into up to four
						// fields, with missing ones becoming "". "g[#]a[#]b[#]0[##]o1[##]o2" gives
						// one group with two options.
						if (!part2[0].contentEquals("")) {
							for (int i = 0; i < part2.length; i++) {
								String[] part2_items = part2[i]
										.split("\\[##\\]");
								String[] part2_details = part2_items[0]
										.split("\\[#\\]");
								ArrayList<ProductSelectionItem> selections = new ArrayList<ProductSelectionItem>();
								ProductSelectionItem item = null;
								// When the fourth header field is "1" the options are not read
								// here; that group's list stays empty until Connection2 fills it.
								if (!part2_details[3].contentEquals("1")) {
									for (int j = 1; j < part2_items.length; j++) {
										String[] options = part2_items[j]
												.split("\\[#\\]");
										item = new ProductSelectionItem(
												options.length > 0 ? options[0]
														: "",
												options.length > 1 ? options[1]
														: "",
												options.length > 2 ? options[2]
														: "",
												options.length > 3 ? options[3]
														: "", 0);
										selections.add(item);
									}
								}
								ProductSelectionMainItem result_item = new ProductSelectionMainItem(
										part2_details.length > 0 ? part2_details[0]
												: "", part2_details.length > 1 ? part2_details[1]
										: "", part2_details.length > 2 ? part2_details[2]
										: "", part2_details.length > 3 ? part2_details[3]
										: "", selections);
								results.add(result_item);
							}
						}
						return "true";
					} else {
						return "false";
					}
				} else {
					return "false";
				}
			} catch (Exception e) {
				return "false";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (pd != null) {
				pd.dismiss();
			}
			// On success the tab badges are refreshed before the first group is drawn.
			if (result.contentEquals("true")) {
				Main.updateTabBadges();
				updateCartButton();
			} else {
				APP.show_status(m_activity, 1, getResources().getString(
						R.string.s_an_unexpected_error_occured));
			}
		}
	}

	/**
	 * Id of the first selected item of group 0, sent as param3 of every extra-list request.
	 */
	protected String size_id;

	/**
	 * Fetches the rows of the extra group at current_index, which the caller has already advanced,
	 * and replaces that group's selections.
	 */
	private class Connection2 extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... pas) {
			try {
				URL url = new URL(APP.online);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(60000);
				conn.setConnectTimeout(60000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream servertInput = conn.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(
						servertInput, "UTF-8"));
				String st = "", outputString = "";
				while ((st = in.readLine()) != null) {
					outputString += st;
				}
				if (outputString.contentEquals("ONLINE")) {
					XMLParser parser = new XMLParser();
					Document doc = null;
					NodeList nodes = null;
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					nameValuePairs.add(new BasicNameValuePair("param1",
							APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
					nameValuePairs.add(new BasicNameValuePair("param2",
							APP.base64Encode(item_product.getId())));
					nameValuePairs.add(new BasicNameValuePair("param3",
							APP.base64Encode(size_id)));
					nameValuePairs.add(new BasicNameValuePair("param4",
							APP.base64Encode(results.get(current_index).getId())));
					nameValuePairs.add(new BasicNameValuePair("param5",
							APP.base64Encode(APP.language_id)));
					nameValuePairs.add(new BasicNameValuePair("param6",
							APP.base64Encode("A")));

					String response1 = APP.post1(nameValuePairs,
							APP.path + "/get_extra_list.php");
					if (response1 != null && !response1.contentEquals("fail")) {
						// After parsing, only part2 of each row is read, split on "[##]"; the last
						// row wins.
						doc = parser.getDomElement(response1.substring(response1.indexOf(">") + 1));
						ArrayList<ProductSelectionItem> selections = new ArrayList<ProductSelectionItem>();
						ProductSelectionItem item = null;

						if (doc != null) {
							nodes = doc.getElementsByTagName("row");
						}
						for (int i = 0; i < nodes.getLength(); i++) {
							Element e = (Element) nodes.item(i);
							extraPart2 = APP.base64Decode(
									parser.getValue(e, "part2")).split(
									"\\[##\\]");
						}

						// Element 0 is skipped and each later element becomes a row with up to
						// four "[#]" fields and count 0; an empty first element leaves the group
						// with no rows.
						if (!extraPart2[0].contentEquals("")) {
							for (int j = 1; j < extraPart2.length; j++) {
								String[] options1 = extraPart2[j]
										.split("\\[#\\]");
								item = new ProductSelectionItem(
										options1.length > 0 ? options1[0] : "",
										options1.length > 1 ? options1[1] : "",
										options1.length > 2 ? options1[2] : "",
										options1.length > 3 ? options1[3] : "",
										0);
								selections.add(item);

							}
						}
						// current_index is read on the background thread, so it must not change
						// until onPostExecute runs.
						ProductSelectionMainItem result_item = results
								.get(current_index);
						result_item.setSelections(selections);
						results.set(current_index, result_item);
						return "true";
					} else {
						return "false";
					}
				} else {
					return "false";
				}
			} catch (Exception e) {
				return "false";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (pd != null) {
				pd.dismiss();
			}
			if (result.contentEquals("true")) {
				updateCartButton();
			} else {
				APP.show_status(m_activity, 1, getResources().getString(
						R.string.s_an_unexpected_error_occured));
			}
		}
	}

	/**
	 * Parsed response fields shared between the tasks and the UI: part3 is sent back as param16,
	 * part4 and part5 fill the labels, addPart2 carries the cart message.
	 */
	public String[] part1, part2, extraPart2;
	public String part3, part4, part5;
	public String addPart1 , addPart2 , addPart3 ;

	/**
	 * Posts the product, the selections and the total to the cart service and maps the reply to
	 * "true", "error", another code or "false".
	 */
	private class Connection3 extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... pas) {
			try {
				URL url = new URL(APP.online);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(60000);
				conn.setConnectTimeout(60000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream servertInput = conn.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(
						servertInput, "UTF-8"));
				String st = "", outputString = "";
				while ((st = in.readLine()) != null) {
					outputString += st;
				}
				if (outputString.contentEquals("ONLINE")) {
					XMLParser parser = new XMLParser();
					Document doc = null;
					NodeList nodes = null;
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// This request reads APP.main_user.id with no fallback; a null user ends in
					// the catch and the generic error message.
					nameValuePairs.add(new BasicNameValuePair("param1",
							APP.base64Encode(APP.main_user.id)));
					nameValuePairs.add(new BasicNameValuePair("param2",
							APP.base64Encode(item_category.getId())));
					nameValuePairs.add(new BasicNameValuePair("param3",
							APP.base64Encode(item_product.getId())));
					// Id, count and price lists are sent only when non-empty, while the title
					// lists are always sent, even as empty strings.
					if (selected_option_ids.trim().length() > 0) {
						nameValuePairs.add(new BasicNameValuePair("param4",
								APP.base64Encode(selected_option_ids)));
					}
					nameValuePairs.add(new BasicNameValuePair("param5",
							APP.base64Encode(selected_option_titles)));
					if (selected_extra_ids.trim().length() > 0) {
						nameValuePairs.add(new BasicNameValuePair("param6",
								APP.base64Encode(selected_extra_ids)));
					}
					nameValuePairs.add(new BasicNameValuePair("param7",
							APP.base64Encode(selected_extra_titles)));
					if (selected_extra_counts.trim().length() > 0) {
						nameValuePairs.add(new BasicNameValuePair("param8",
								APP.base64Encode(selected_extra_counts)));
					}
					if (selected_extra_prices.trim().length() > 0) {
						nameValuePairs.add(new BasicNameValuePair("param9",
								APP.base64Encode(selected_extra_prices)));
					}
					if (selected_main_extra_ids.trim().length() > 0) {
						nameValuePairs.add(new BasicNameValuePair("param14",
								APP.base64Encode(selected_main_extra_ids)));
					}
					if (selected_main_option_ids.trim().length() > 0) {
						nameValuePairs.add(new BasicNameValuePair("param15",
								APP.base64Encode(selected_main_option_ids)));
					}
					nameValuePairs.add(new BasicNameValuePair("param10",
							APP.base64Encode(APP.language_id)));
					nameValuePairs.add(new BasicNameValuePair("param11",
							APP.base64Encode("A")));
					nameValuePairs.add(new BasicNameValuePair("param12",
							APP.base64Encode("1")));
					// The total is sent in Double string form, so 11.00 goes as "11.0".
					nameValuePairs.add(new BasicNameValuePair("param13",
							APP.base64Encode(main_total_price+"")));
					nameValuePairs.add(new BasicNameValuePair("param16",
							APP.base64Encode(part3)));

					String response1 = APP.post1(nameValuePairs,
							APP.path + "/send_cart_list.php");
					if (response1 != null && !response1.contentEquals("fail")) {
						doc = parser.getDomElement(response1.substring(response1.indexOf(">") + 1));
						if (doc != null) {
							nodes = doc.getElementsByTagName("row");
						}
						// Cleared first so a reply with no rows cannot reuse an earlier result; a
						// null addPart1 then ends in the catch as "false".
						addPart1 = null;
						addPart3 = null;
						for (int i = 0; i < nodes.getLength(); i++) {
							Element e = (Element) nodes.item(i);
							addPart1 = APP.base64Decode(parser.getValue(e, "part1"));
							addPart2 = APP.base64Decode(parser.getValue(e, "part2"));
							addPart3 = APP.base64Decode(parser.getValue(e, "part3"));
						}
						try {
							APP.count_badge_cart = Integer.parseInt(addPart3);
						} catch (Exception e) {
						}

						// "OK" maps to "true" and "FAIL" to "error"; any other value returns a
						// third code that onPostExecute handles as a generic error.
						if (addPart1.contentEquals("OK")) {
							return "true";
						} else if (addPart1.contentEquals("FAIL")) {
							return "error";
						} else {
							return "hata";
						}
					} else {
						return "false";
					}
				} else {
					return "false";
				}
			} catch (Exception e) {
				return "false";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (pd != null) {
				pd.dismiss();
			}
			// On success the badges refresh and the server message is shown; dismissing it goes
			// back, leaving this screen.
			if (result.contentEquals("true")) {
				Main.updateTabBadges();
				APP.show_status_with_dismiss(m_activity, 0, addPart2,
						new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								ParentMenu.group.back();
							}
						});
			} else if (result.contentEquals("error")) {
				// The "error" case shows the server's own message from addPart2 with status type 2
				// instead of the generic text.
				APP.show_status(m_activity, 2, addPart2);
			} else {
				APP.show_status(m_activity, 1, getResources().getString(
						R.string.s_an_unexpected_error_occured));
			}
		}
	}

}
