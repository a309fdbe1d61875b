// Stand-in for the restaurant's backend, its data side: the menu, store, offers and texts come from
// the seed file (stubs/server/seed.json, or the file named by the system property "backend.seed");
// users, carts, addresses, orders, notifications and promotions live in memory. Each endpoint reads
// its decoded form fields and answers the parts its caller in the app reads, in that order.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Restaurant {

    interface Handler {
        String[] handle(Map<String, String> p) throws Exception;
    }

    static class User {
        String id, name, surname, email, image, mobile, city, subCity, pass;
        int stamps;
        boolean giftEarned;
        final List<Line> cart = new ArrayList<Line>();
        final List<String[]> addresses = new ArrayList<String[]>(); // id, postcode, address
        final List<Order> orders = new ArrayList<Order>();
        final List<Note> notes = new ArrayList<Note>();
        final List<Promo> promos = new ArrayList<Promo>();
    }

    /** A cart line; kind "1" product, "2" promotion, "3" gift wheel prize. */
    static class Line {
        String id, kind, category, product, name, image, options;
        double unit;
        int quantity = 1;
        Promo promo;
    }

    static class Order {
        String id, code, details, payment, separator, type, date, html;
        double total;
    }

    static class Note {
        String id, title, text, date;
        boolean read;
    }

    static class Promo {
        String id;
        JsonObject offer;
        LocalDate until;
        boolean used;
    }

    final String base;
    final JsonObject seed;
    final JsonObject store;
    final Map<String, Handler> handlers = new HashMap<String, Handler>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    final Map<String, String> fileTypes = new HashMap<String, String>();
    final List<User> users = new ArrayList<User>();
    final List<String[]> feedback = new ArrayList<String[]>();
    final Set<String> greeted = new HashSet<String>();
    boolean acceptCards;
    private int next = 1;

    static JsonObject loadSeed() throws IOException {
        String file = System.getProperty("backend.seed", "stubs/server/seed.json");
        try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(file)), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    Restaurant(JsonObject seed, String base) {
        this.seed = seed;
        this.base = base;
        this.store = seed.getAsJsonObject("store");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(s(o, "name"), s(o, "surname"), s(o, "email"), s(o, "pass"), s(o, "mobile"),
                    s(o, "city"), s(o, "sub_city"), image(s(o, "image")));
            u.stamps = o.get("stamps").getAsInt();
            for (JsonElement a : o.getAsJsonArray("addresses")) {
                u.addresses.add(new String[]{id(), a.getAsJsonArray().get(0).getAsString(), a.getAsJsonArray().get(1).getAsString()});
            }
        }
        handlers.put("/mobil/init_scr.php", this::initScreen);
        handlers.put("/mobil/get_comment_list.php", this::comments);
        handlers.put("/mobil/get_info_list.php", this::storeInfo);
        handlers.put("/mobil/get_products_data_list.php", this::products);
        handlers.put("/mobil/get_product_to_options.php", this::productOptions);
        handlers.put("/mobil/get_extra_list.php", this::extras);
        handlers.put("/mobil/send_cart_list.php", this::addToCart);
        handlers.put("/mobil/remove_items_in_cart.php", this::removeFromCart);
        handlers.put("/mobil/get_cart_list.php", this::cart);
        handlers.put("/mobil/get_win_items_list.php", this::wheel);
        handlers.put("/mobil/send_cart_promotion.php", this::wheelPrize);
        handlers.put("/mobil/get_delivery_time.php", this::deliveryTimes);
        handlers.put("/mobil/get_payment_options_list.php", this::paymentOptions);
        handlers.put("/mobil/get_cart_detay_list_.php", this::cartDetails);
        handlers.put("/mobil/send_order_request_v2.php", this::sendOrder);
        handlers.put("/mobil/get_mobil_orders.php", this::orders);
        handlers.put("/mobil/remove_mobil_order.php", this::removeOrder);
        handlers.put("/mobil/get_notifications.php", this::notifications);
        handlers.put("/mobil/remove_notification.php", this::removeNotification);
        handlers.put("/mobil/account_panel/get_address_list.php", this::addresses);
        handlers.put("/mobil/account_panel/add_address.php", this::addAddress);
        handlers.put("/mobil/account_panel/update_address.php", this::updateAddress);
        handlers.put("/mobil/account_panel/login.php", this::login);
        handlers.put("/mobil/account_panel/login_with_social_media.php", this::socialLogin);
        handlers.put("/mobil/account_panel/register.php", this::register);
        handlers.put("/mobil/account_panel/password_recovery.php", this::passwordRecovery);
        handlers.put("/mobil/account_panel/change_password.php", this::changePassword);
        handlers.put("/mobil/account_panel/change_account_settings.php", this::changeAccount);
        handlers.put("/mobil/account_panel/add_profile_image.php", this::profileImage);
        handlers.put("/mobil/account_panel/get_profile_settings_data_list.php", this::settingsMenu);
        handlers.put("/mobil/promotions/get_promotion_count.php", this::promotionCount);
        handlers.put("/mobil/promotions/get_promotions.php", this::promotions);
        handlers.put("/mobil/promotions/check_promotion_cart.php", this::checkPromotion);
        handlers.put("/mobil/feedback/get_feedback.php", this::feedbackForm);
        handlers.put("/mobil/feedback/send_feedback.php", this::sendFeedback);
    }

    // ---- menu and store ----

    private String[] initScreen(Map<String, String> p) {
        User u = user(p.get("param1"));
        boolean first = greeted.add(u != null ? u.id : "device " + p.get("param2"));
        List<String> categories = new ArrayList<String>();
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            categories.add(rec(s(c, "id"), s(c, "name"), s(c, "desc"), image(s(c, "image")),
                    String.valueOf(productsOf(s(c, "id")).size()), s(c, "message")));
        }
        JsonObject header = seed.getAsJsonObject("header");
        String video = s(header, "video");
        List<String> slider = new ArrayList<String>();
        for (String name : strings(header.getAsJsonArray("slider"))) {
            slider.add(image(name));
        }
        List<String> ad = strings(seed.getAsJsonArray("self_ad"));
        ad.set(0, image(ad.get(0)));
        List<String> popup = strings(seed.getAsJsonArray("popup"));
        popup.set(1, image(popup.get(1)));
        String[] parts = new String[14];
        parts[0] = String.join("[##]", categories);
        parts[2] = first ? String.join("[#]", ad) : "";
        parts[7] = String.valueOf(unread(u));
        parts[8] = video.isEmpty() ? "0" : "1";
        parts[9] = video.isEmpty() ? String.join("[#]", slider) : video;
        parts[11] = String.join("[#]", strings(header.getAsJsonArray("mode_labels")));
        parts[12] = String.valueOf(count(u));
        parts[13] = first ? String.join("[-]", popup) : "";
        return parts;
    }

    private String[] comments(Map<String, String> p) {
        List<String> rows = new ArrayList<String>();
        for (JsonElement e : seed.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject();
            rows.add(rec(s(c, "id"), s(c, "name"), s(c, "comment"), s(c, "date"), s(c, "star"), "COMMENT"));
            if (!s(c, "reply").isEmpty()) {
                rows.add(rec("R" + s(c, "id"), s(store, "name"), s(c, "reply"), s(c, "date"), "0", "REPLY"));
            }
        }
        String[] parts = new String[13];
        parts[0] = String.join("[##]", rows);
        parts[12] = String.valueOf(count(user(p.get("param1"))));
        return parts;
    }

    private String[] storeInfo(Map<String, String> p) {
        List<String> hours = new ArrayList<String>();
        for (JsonElement e : store.getAsJsonArray("hours")) {
            hours.add(String.join("[#]", strings(e.getAsJsonArray())));
        }
        return new String[]{
                rec(s(store, "name"), s(store, "snippet"), s(store, "email"), s(store, "city"), s(store, "phone"),
                        s(store, "lat"), s(store, "lng")),
                String.join("[##]", hours),
                s(store, "address_html"),
                String.valueOf(count(user(p.get("param1")))),
                "",
                "https://maps.google.com/maps?q=" + s(store, "lat") + "," + s(store, "lng")};
    }

    private String[] products(Map<String, String> p) {
        User u = user(p.get("param1"));
        List<String> rows = new ArrayList<String>();
        for (JsonObject product : productsOf(p.get("param2"))) {
            rows.add(rec(s(product, "id"), s(product, "name"), s(product, "desc"), s(product, "price"),
                    image(s(product, "image")), product.getAsJsonArray("groups").size() == 0 ? "0" : "1", "0"));
        }
        if (u != null) {
            for (Line line : u.cart) {
                if (line.category.equals(p.get("param2"))) {
                    rows.add(rec(line.id, line.name, (line.quantity > 1 ? line.quantity + " x " : "")
                                    + (line.options.isEmpty() ? line.name : line.options),
                            money(line.unit * line.quantity), line.image, "0", "9"));
                }
            }
        }
        return new String[]{String.join("[##]", rows), String.valueOf(count(u)), money(subtotal(u))};
    }

    /** Option groups of a product, or of one of the user's promotions when param2 is its code. */
    private String[] productOptions(Map<String, String> p) {
        User u = user(p.get("param1"));
        JsonObject item = orderable(u, p.get("param2"));
        List<String> groups = new ArrayList<String>();
        if (item != null) {
            for (JsonObject group : groupsOf(item)) {
                StringBuilder g = new StringBuilder(rec(s(group, "id"), s(group, "name"), "0.00", s(group, "extra")));
                if (!s(group, "extra").equals("1")) {
                    for (JsonElement e : group.getAsJsonArray("options")) {
                        JsonObject o = e.getAsJsonObject();
                        g.append("[##]").append(rec(s(o, "id"), s(o, "name"), s(o, "price"), "0"));
                    }
                }
                groups.add(g.toString());
            }
        }
        return new String[]{
                item == null ? "" : rec(p.get("param2"), title(item), s(item, "desc"), price(item)),
                String.join("[###]", groups),
                item == null ? "" : price(item),
                String.valueOf(count(u)),
                money(subtotal(u))};
    }

    /** The extras of group param4, priced for the size chosen in the first group (param3). */
    private String[] extras(Map<String, String> p) {
        JsonObject item = orderable(user(p.get("param1")), p.get("param2"));
        List<String> rows = new ArrayList<String>();
        for (JsonObject group : item != null ? groupsOf(item) : new ArrayList<JsonObject>()) {
            if (s(group, "id").equals(p.get("param4")) && s(group, "extra").equals("1")) {
                rows.add(rec(s(group, "id"), s(group, "name")));
                for (JsonElement e : group.getAsJsonArray("options")) {
                    JsonObject o = e.getAsJsonObject();
                    rows.add(rec(s(o, "id"), s(o, "name"), extraPrice(o, p.get("param3")), "1"));
                }
            }
        }
        return new String[]{"", String.join("[##]", rows)};
    }

    // ---- cart ----

    /** Adds a product (param12 "1") or a promotion (param12 "2") with its options and extras. */
    private String[] addToCart(Map<String, String> p) {
        User u = user(p.get("param1"));
        if (u == null) {
            return new String[]{"FAIL", "Please log in to order.", "0"};
        }
        boolean promotion = "2".equals(p.get("param12"));
        Promo promo = promotion ? activePromo(u, p.get("param3")) : null;
        JsonObject item = promotion ? (promo != null ? promo.offer : null) : product(p.get("param3"));
        String refusal = promotion ? promoRefusal(u, promo) : item == null ? "This product is not available." : "";
        if (!refusal.isEmpty()) {
            return new String[]{"FAIL", refusal, String.valueOf(count(u))};
        }
        List<JsonObject> groups = groupsOf(item);
        double unit = Double.parseDouble(price(item));
        List<String> names = new ArrayList<String>();
        List<String> chosen = csv(p.get("param4"));
        List<String> missing = new ArrayList<String>();
        for (JsonObject group : groups) {
            if (!s(group, "extra").equals("1") && option(group, chosen) == null) {
                missing.add(s(group, "name"));
            }
        }
        if (!missing.isEmpty()) {
            return new String[]{"FAIL", "Please make a choice: " + String.join(", ", missing), String.valueOf(count(u))};
        }
        for (JsonObject group : groups) {
            JsonObject o = s(group, "extra").equals("1") ? null : option(group, chosen);
            if (o != null) {
                unit += Double.parseDouble(s(o, "price"));
                names.add(s(o, "name"));
            }
        }
        String size = chosen.isEmpty() ? "" : chosen.get(0);
        List<String> extras = csv(p.get("param6"));
        List<String> counts = csv(p.get("param8"));
        for (int i = 0; i < extras.size(); i++) {
            for (JsonObject group : groups) {
                JsonObject o = s(group, "extra").equals("1") ? option(group, Arrays.asList(extras.get(i))) : null;
                int n = Integer.parseInt(counts.get(i));
                if (o != null && n > 0) {
                    unit += n * Double.parseDouble(extraPrice(o, size));
                    names.add(n > 1 ? s(o, "name") + " x" + n : s(o, "name"));
                }
            }
        }
        String options = String.join(", ", names);
        String productId = promotion ? promo.id : s(item, "id");
        Line line = null;
        for (Line l : u.cart) {
            if (!promotion && l.kind.equals("1") && l.product.equals(productId) && l.options.equals(options)) {
                line = l;
                line.quantity++;
            }
        }
        if (line == null) {
            line = new Line();
            line.id = id();
            line.kind = promotion ? "2" : "1";
            line.category = s(item, "category");
            line.product = productId;
            line.name = title(item);
            line.image = image(s(item, "image"));
            line.options = options;
            line.unit = unit;
            line.promo = promo;
            u.cart.add(line);
        }
        if (promo != null) {
            promo.used = true;
        }
        return new String[]{"OK", line.name + " was added to your cart.", String.valueOf(count(u))};
    }

    private String[] removeFromCart(Map<String, String> p) {
        User u = user(p.get("param1"));
        for (Iterator<Line> it = u != null ? u.cart.iterator() : new ArrayList<Line>().iterator(); it.hasNext(); ) {
            Line line = it.next();
            if (line.id.equals(p.get("param2"))) {
                it.remove();
                if (line.promo != null) {
                    line.promo.used = false;
                }
                return new String[]{"OK", line.name + " was removed from your cart.", String.valueOf(count(u))};
            }
        }
        return new String[]{"FAIL", "This item is not in your cart any more.", String.valueOf(count(u))};
    }

    /** The cart for delivery (param2 "DELIVERY", with the delivery fee) or collection. */
    private String[] cart(Map<String, String> p) {
        User u = user(p.get("param1"));
        boolean delivery = "DELIVERY".equals(p.get("param2"));
        List<String> rows = new ArrayList<String>();
        for (Line l : u != null ? u.cart : new ArrayList<Line>()) {
            rows.add(rec(l.id, l.name, money(l.unit), String.valueOf(l.quantity), l.image, l.options, l.name,
                    l.category, l.product, money(l.unit * l.quantity), money(l.unit * l.quantity), l.options));
        }
        double subtotal = subtotal(u);
        double fee = delivery ? deliveryFee(u) : 0;
        String refusal = refusal(u, delivery);
        String footer = s(store, "footer_html")
                + (delivery ? "<p>Delivery fee: £" + money(fee) + "</p>" : "<p>Collection from " + s(store, "snippet") + "</p>");
        return new String[]{
                String.join("[##]", rows),
                money(subtotal + fee),
                refusal,
                wheelOpen(u) ? "1" : "0",
                String.valueOf(count(u)),
                footer,
                refusal.isEmpty() ? "1" : "0",
                "£" + money(subtotal + fee),
                isOpen(LocalDateTime.now()) ? "0" : "1",
                String.join("[#]", strings(store.getAsJsonArray("closed_notice")))};
    }

    private String[] wheel(Map<String, String> p) {
        JsonObject wheel = seed.getAsJsonObject("wheel");
        List<String> rows = new ArrayList<String>();
        for (JsonElement e : wheel.getAsJsonArray("prizes")) {
            JsonObject prize = e.getAsJsonObject();
            rows.add(rec(s(prize, "id"), s(prize, "name"), image(s(prize, "image"))));
        }
        return new String[]{String.join("[##]", rows), image(s(wheel, "image"))};
    }

    /** The prize the wheel stopped at (param2) goes into the cart at no charge. */
    private String[] wheelPrize(Map<String, String> p) {
        User u = user(p.get("param1"));
        JsonObject prize = null;
        for (JsonElement e : seed.getAsJsonObject("wheel").getAsJsonArray("prizes")) {
            if (s(e.getAsJsonObject(), "id").equals(p.get("param2"))) {
                prize = e.getAsJsonObject();
            }
        }
        if (u == null || prize == null) {
            return new String[]{"FAIL", u == null ? "Please log in to spin the wheel." : "This prize is not available."};
        }
        if (!wheelOpen(u)) {
            return new String[]{"FAIL", hasKind(u, "3") ? "Your cart already holds a gift from the wheel."
                    : "Spend £" + s(store, "gift_wheel_from") + " or more to spin the wheel."};
        }
        Line line = new Line();
        line.id = id();
        line.kind = "3";
        line.category = s(prize, "category");
        line.product = "prize " + s(prize, "id");
        line.name = s(prize, "name");
        line.image = image(s(prize, "image"));
        line.options = "Gift wheel prize";
        u.cart.add(line);
        return new String[]{"OK", "You won " + line.name + "! It has been added to your cart."};
    }

    /** Time slots for today: "as soon as possible", then every slot from the lead time to closing. */
    private String[] deliveryTimes(Map<String, String> p) {
        LocalDateTime now = LocalDateTime.now();
        int[] hours = hoursOn(now);
        int step = store.get("slot_minutes").getAsInt();
        int lead = store.get(p.get("param2").equals("1") ? "delivery_minutes" : "collection_minutes").getAsInt();
        int start = Math.max(now.getHour() * 60 + now.getMinute(), hours[0]) + lead;
        List<String> slots = new ArrayList<String>();
        slots.add(s(store, "asap_label"));
        for (int t = (start + step - 1) / step * step; t <= hours[1]; t += step) {
            slots.add(String.format(Locale.ROOT, "%02d:%02d", t / 60, t % 60));
        }
        return new String[]{String.join("[#]", slots)};
    }

    private String[] paymentOptions(Map<String, String> p) {
        List<String> rows = new ArrayList<String>();
        for (JsonElement e : seed.getAsJsonArray("payments")) {
            JsonObject o = e.getAsJsonObject();
            rows.add(rec(s(o, "name"), s(o, "seperator"), image(s(o, "image")), s(o, "id")));
        }
        return new String[]{String.join("[##]", rows)};
    }

    /** The order summary before sending: HTML, products total, delivery fee and the tip choices. */
    private String[] cartDetails(Map<String, String> p) {
        User u = user(p.get("param1"));
        boolean delivery = "DELIVERY".equals(p.get("param2"));
        double fee = delivery ? deliveryFee(u) : 0;
        String html = summary(u, fee) + "<p>" + esc(p.get("param4")) + "<br/>" + esc(p.get("param6")) + "<br/>"
                + esc(p.get("param5")) + "</p><p>"
                + (delivery ? "Delivery to " + esc(p.get("param7")) + " " + esc(p.get("param8")) : "Collection from " + esc(s(store, "snippet")))
                + "<br/>Payment: " + esc(p.get("param3")) + "</p>";
        List<String> tips = new ArrayList<String>();
        for (JsonElement e : seed.getAsJsonArray("tips")) {
            JsonObject t = e.getAsJsonObject();
            tips.add(rec(s(t, "id"), s(t, "amount"), s(t, "label")));
        }
        return new String[]{html, money(subtotal(u)), money(fee), String.join("[##]", tips)};
    }

    /** Turns the cart into an order and empties it. Card payment is billed only when accepted. */
    private String[] sendOrder(Map<String, String> p) {
        User u = user(p.get("param1"));
        if (u == null) {
            return new String[]{"FAIL", "Please log in to order.", "", ""};
        }
        boolean delivery = "DELIVERY".equals(p.get("param17"));
        String[] address = null;
        for (String[] a : u.addresses) {
            if (a[0].equals(p.get("param2"))) {
                address = a;
            }
        }
        String refusal = refusal(u, delivery);
        if (refusal.isEmpty() && delivery && address == null) {
            refusal = "Please choose a delivery address.";
        }
        boolean card = "CC".equals(p.get("param20"));
        String payment = p.get("param13");
        if (refusal.isEmpty() && card) {
            String[] details = p.containsKey("param21") ? cardDetails(p.get("param21")) : new String[0];
            if (details.length < 4) {
                refusal = "The card details are missing.";
            } else if (!acceptCards) {
                refusal = "Your card payment was declined. Please try another card or pay in cash.";
            } else {
                payment = "Card ending " + details[0].substring(Math.max(0, details[0].length() - 4));
            }
        }
        if (!refusal.isEmpty()) {
            return new String[]{"FAIL", refusal, "", ""};
        }
        double tip = Double.parseDouble(p.get("param23"));
        double fee = delivery ? deliveryFee(u) : 0;
        Order o = new Order();
        o.id = id();
        o.code = String.valueOf(100000 + Integer.parseInt(o.id));
        o.total = subtotal(u) + fee + tip;
        o.payment = payment;
        o.separator = p.get("param20");
        o.type = delivery ? "Delivery" : "Collection";
        o.date = now();
        List<String> lines = new ArrayList<String>();
        for (Line l : u.cart) {
            lines.add(l.quantity + " x " + l.name + (l.options.isEmpty() ? "" : " (" + l.options + ")"));
        }
        o.details = String.join(", ", lines);
        o.html = "<h3>Order " + o.code + "</h3>" + summary(u, fee)
                + (tip > 0 ? "<p>Tip: £" + money(tip) + "</p>" : "")
                + "<p>Total: £" + money(o.total) + "<br/>" + o.type
                + (address != null ? " to " + esc(address[2]) + " " + esc(address[1]) : "")
                + ", " + esc(p.get("param18")) + "<br/>Payment: " + esc(payment)
                + (p.get("param19").isEmpty() ? "" : "<br/>Note: " + esc(p.get("param19"))) + "</p>";
        u.orders.add(0, o);
        u.cart.clear();
        JsonObject loyalty = seed.getAsJsonObject("loyalty");
        if (++u.stamps >= loyalty.get("stamps").getAsInt()) {
            givePromo(u, s(loyalty, "gift"));
            u.stamps = 0;
            u.giftEarned = true;
        }
        note(u, "Order " + o.code, "We have received your " + o.type.toLowerCase(Locale.ROOT) + " order of £"
                + money(o.total) + " for " + p.get("param18") + ".");
        return new String[]{"OK", "Thank you " + p.get("param11") + ", your " + o.type.toLowerCase(Locale.ROOT)
                + " order of £" + money(o.total) + " has been received (" + p.get("param18") + ").", o.code, o.id};
    }

    // ---- orders and notifications ----

    private String[] orders(Map<String, String> p) {
        User u = user(p.get("param1"));
        List<String> rows = new ArrayList<String>();
        for (Order o : u != null ? u.orders : new ArrayList<Order>()) {
            rows.add(rec(o.id, o.code, o.details, money(o.total), o.payment, "1", "Received", o.date, o.type,
                    o.type + " order", "£" + money(o.total), o.separator, o.html, "1"));
        }
        return new String[]{String.join("[##]", rows)};
    }

    private String[] removeOrder(Map<String, String> p) {
        User u = user(p.get("param1"));
        for (Iterator<Order> it = u != null ? u.orders.iterator() : new ArrayList<Order>().iterator(); it.hasNext(); ) {
            Order o = it.next();
            if (o.id.equals(p.get("param2"))) {
                it.remove();
                return new String[]{"OK", "Order " + o.code + " was removed from your list."};
            }
        }
        return new String[]{"FAIL", "This order is not in your list any more."};
    }

    /** The user's notifications, newest first; listing them marks them read. */
    private String[] notifications(Map<String, String> p) {
        User u = user(p.get("param1"));
        List<String> rows = new ArrayList<String>();
        for (Note n : u != null ? u.notes : new ArrayList<Note>()) {
            rows.add(rec(n.id, n.title, n.text, n.date));
            n.read = true;
        }
        return new String[]{String.join("[##]", rows)};
    }

    private String[] removeNotification(Map<String, String> p) {
        User u = user(p.get("param1"));
        for (Iterator<Note> it = u != null ? u.notes.iterator() : new ArrayList<Note>().iterator(); it.hasNext(); ) {
            Note n = it.next();
            if (n.id.equals(p.get("param2"))) {
                it.remove();
                return new String[]{"OK", "The notification \"" + n.title + "\" was removed."};
            }
        }
        return new String[]{"FAIL", "This notification was already removed."};
    }

    // ---- addresses ----

    private String[] addresses(Map<String, String> p) {
        User u = user(p.get("param1"));
        List<String> rows = new ArrayList<String>();
        for (String[] a : u != null ? u.addresses : new ArrayList<String[]>()) {
            rows.add(rec(a));
        }
        return new String[]{String.join("[##]", rows)};
    }

    private String[] addAddress(Map<String, String> p) {
        User u = user(p.get("param1"));
        if (u == null) {
            return new String[]{"FAIL", "Please log in to save an address."};
        }
        u.addresses.add(new String[]{id(), p.get("param4"), p.get("param3")});
        return new String[]{"OK", "Your address has been saved."};
    }

    /** Updates address param2 to param3 (address) and param4 (postcode), or removes it when param7 is "0". */
    private String[] updateAddress(Map<String, String> p) {
        User u = user(p.get("param1"));
        for (Iterator<String[]> it = u != null ? u.addresses.iterator() : new ArrayList<String[]>().iterator(); it.hasNext(); ) {
            String[] a = it.next();
            if (a[0].equals(p.get("param2"))) {
                if ("0".equals(p.get("param7"))) {
                    it.remove();
                    return new String[]{"OK", "Your address has been removed."};
                }
                a[1] = p.get("param4");
                a[2] = p.get("param3");
                return new String[]{"OK", "Your address has been updated."};
            }
        }
        return new String[]{"FAIL", "This address is not in your list any more."};
    }

    // ---- users ----

    private String[] login(Map<String, String> p) {
        User u = byEmail(p.get("param1"));
        if (u == null || !u.pass.equals(p.get("param2"))) {
            return new String[]{"FAIL", "The e-mail address or the password is wrong."};
        }
        return new String[]{"OK", record(u)};
    }

    /** Finds the user by the e-mail of the social account, or makes one from its name and picture. */
    private String[] socialLogin(Map<String, String> p) {
        String email = p.get("param2");
        if (email.isEmpty()) {
            return new String[]{"FAIL", "Your Facebook account has no e-mail address."};
        }
        User u = byEmail(email);
        if (u == null) {
            u = newUser(p.get("param3"), p.get("param4"), email, "", "", p.get("param8"), p.get("param9"), p.get("param5"));
        }
        return new String[]{"OK", "Welcome " + u.name + "!", record(u)};
    }

    private String[] register(Map<String, String> p) {
        if (byEmail(p.get("param3")) != null) {
            return new String[]{"FAIL", "An account with this e-mail address already exists."};
        }
        User u = newUser(p.get("param1"), p.get("param2"), p.get("param3"), p.get("param4"), p.get("param5"),
                p.get("param8"), p.get("param9"), "");
        return new String[]{"OK", record(u)};
    }

    private String[] passwordRecovery(Map<String, String> p) {
        User u = byEmail(p.get("param1"));
        if (u == null) {
            return new String[]{"FAIL", "There is no account with this e-mail address."};
        }
        return new String[]{"OK", "We have sent the instructions to reset your password to " + u.email + "."};
    }

    private String[] changePassword(Map<String, String> p) {
        User u = user(p.get("param1"));
        if (u == null || !u.pass.equals(p.get("param2"))) {
            return new String[]{"FAIL", "Your old password is wrong."};
        }
        u.pass = p.get("param3");
        return new String[]{"OK", "Your password has been changed."};
    }

    /** param1 name, param2 surname, param3 e-mail, param4 phone, param5 city, param6 the user. */
    private String[] changeAccount(Map<String, String> p) {
        User u = user(p.get("param6"));
        User owner = byEmail(p.get("param3"));
        if (u == null || (owner != null && owner != u)) {
            return new String[]{"FAIL", u == null ? "Please log in again." : "This e-mail address belongs to another account."};
        }
        u.name = p.get("param1");
        u.surname = p.get("param2");
        u.email = p.get("param3");
        u.mobile = p.get("param4");
        u.city = p.get("param5");
        return new String[]{"OK", "Your account information has been saved."};
    }

    /** Multipart: param1 the user and the part "file"; the photo is stored and served here. */
    private String[] profileImage(Map<String, String> p) {
        User u = user(p.get("param1"));
        if (u == null || !p.containsKey("file.bytes")) {
            return new String[]{"FAIL", u == null ? "Please log in again." : "No photo was sent.", ""};
        }
        String fileName = p.get("file.filename");
        String extension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase(Locale.ROOT) : "";
        String name = "profile-" + u.id + "-" + id() + (extension.matches("\\.[a-z0-9]{1,5}") ? extension : "");
        files.put(name, p.get("file.bytes").getBytes(StandardCharsets.ISO_8859_1));
        fileTypes.put(name, p.get("file.type"));
        u.image = base + "/images/" + name;
        return new String[]{"OK", "Your photo has been saved.", u.image};
    }

    /** The settings menu: title, -, -, badge, -, action, type ("1" a spacer row). */
    private String[] settingsMenu(Map<String, String> p) {
        User u = user(p.get("param1"));
        List<String> rows = new ArrayList<String>();
        for (JsonElement e : seed.getAsJsonArray("settings_menu")) {
            List<String> row = strings(e.getAsJsonArray());
            String badge = row.get(1).equals("PRESENTFORNOTIFICATIONVIEW") ? String.valueOf(unread(u)) : "0";
            rows.add(rec(row.get(0), String.valueOf(rows.size() + 1), "", badge, "", row.get(1), row.get(2)));
        }
        return new String[]{String.join("[##]", rows), "", String.valueOf(unread(u))};
    }

    // ---- promotions ----

    /** Loyalty stamps (0..6), the count of usable gifts, and CANDOIT once when a gift was earned. */
    private String[] promotionCount(Map<String, String> p) {
        User u = user(p.get("param1"));
        JsonObject loyalty = seed.getAsJsonObject("loyalty");
        int need = loyalty.get("stamps").getAsInt();
        boolean earned = u != null && u.giftEarned;
        int stamps = earned ? need : u != null ? u.stamps : 0;
        if (earned) {
            u.giftEarned = false;
        }
        int usable = 0;
        for (Promo promo : u != null ? u.promos : new ArrayList<Promo>()) {
            usable += usable(promo) ? 1 : 0;
        }
        return new String[]{String.valueOf(stamps), String.valueOf(usable), earned ? "CANDOIT" : "",
                rec(s(loyalty, "title"), s(loyalty, "text")), String.format(Locale.ROOT, s(loyalty, "desc"), stamps, need)};
    }

    /** Usable gifts in part1, used or expired ones in part2: id, code, category, title, text, date, image, status. */
    private String[] promotions(Map<String, String> p) {
        User u = user(p.get("param1"));
        List<String> active = new ArrayList<String>(), passive = new ArrayList<String>(), used = new ArrayList<String>();
        DateTimeFormatter day = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        for (Promo promo : u != null ? u.promos : new ArrayList<Promo>()) {
            JsonObject o = promo.offer;
            String status = promo.used ? "USED" : usable(promo) ? "ACTIVE" : "EXPIRED";
            String date = (promo.used ? "Used, valid until " : usable(promo) ? "Valid until " : "Expired on ") + promo.until.format(day);
            String row = rec(promo.id, s(o, "code"), s(o, "category"), s(o, "title"), s(o, "desc"), date, image(s(o, "image")), status);
            (usable(promo) ? active : passive).add(row);
            if (promo.used) {
                used.add(promo.id);
            }
        }
        return new String[]{String.join("[##]", active), String.join("[##]", passive), String.join("[#]", used)};
    }

    /** "NO" when nothing stops the gift (param2, code param3) going into the cart, else the reason. */
    private String[] checkPromotion(Map<String, String> p) {
        User u = user(p.get("param1"));
        Promo promo = null;
        for (Promo candidate : u != null ? u.promos : new ArrayList<Promo>()) {
            if (candidate.id.equals(p.get("param2")) && s(candidate.offer, "code").equals(p.get("param3"))) {
                promo = candidate;
            }
        }
        String refusal = promoRefusal(u, promo);
        return new String[]{refusal.isEmpty() ? "NO" : refusal};
    }

    /** Why the gift can not go into the cart now, or "" when it can. */
    private String promoRefusal(User u, Promo promo) {
        if (promo == null || !usable(promo)) {
            return "This gift can not be used any more.";
        }
        if (hasKind(u, "2")) {
            return "Your cart already holds a gift. Only one gift can be used per order.";
        }
        double minimum = Double.parseDouble(s(promo.offer, "minimum"));
        if (subtotal(u) < minimum) {
            return "Spend £" + money(minimum) + " or more to use this gift (your cart: £" + money(subtotal(u)) + ").";
        }
        return "";
    }

    // ---- feedback ----

    private String[] feedbackForm(Map<String, String> p) {
        JsonObject form = seed.getAsJsonObject("feedback");
        List<String> questions = strings(form.getAsJsonArray("questions"));
        List<String> labels = strings(form.getAsJsonArray("labels"));
        List<String> stars = new ArrayList<String>(), texts = new ArrayList<String>();
        for (int q = 1; q <= questions.size(); q++) {
            StringBuilder star = new StringBuilder("Q" + q);
            for (int i = 1; i <= labels.size(); i++) {
                star.append('-').append(i);
            }
            stars.add(star.toString());
            texts.add("Q" + q + "-" + String.join("-", labels));
        }
        return new String[]{s(form, "id"), String.join("[#]", questions), String.join("[#]", stars), String.join("[#]", texts), ""};
    }

    /** param2 the ratings, one a question ("4.0,2.0,5.0"), param3 the message, param4 the user. */
    private String[] sendFeedback(Map<String, String> p) {
        JsonObject form = seed.getAsJsonObject("feedback");
        List<String> ratings = csv(p.get("param2"));
        if (ratings.size() != form.getAsJsonArray("questions").size()) {
            return new String[]{"FAIL", "Please rate every question."};
        }
        feedback.add(new String[]{p.get("param4"), p.get("param5"), p.get("param2"), p.get("param3"), now()});
        return new String[]{"OK", s(form, "thanks")};
    }

    // ---- helpers ----

    private User newUser(String name, String surname, String email, String pass, String mobile, String city,
                         String subCity, String image) {
        User u = new User();
        u.id = id();
        u.name = name;
        u.surname = surname;
        u.email = email;
        u.pass = pass;
        u.mobile = mobile;
        u.city = city;
        u.subCity = subCity;
        u.image = image;
        users.add(u);
        JsonObject welcome = seed.getAsJsonObject("new_user");
        for (String code : strings(welcome.getAsJsonArray("promotions"))) {
            givePromo(u, code);
        }
        for (JsonElement e : welcome.getAsJsonArray("notifications")) {
            note(u, e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray().get(1).getAsString());
        }
        return u;
    }

    /** The log-in layout: id, name, surname, email, image, mobile, city, sub_city, pass. */
    private static String record(User u) {
        return rec(u.id, u.name, u.surname, u.email, u.image, u.mobile, u.city, u.subCity, u.pass);
    }

    private User user(String id) {
        for (User u : users) {
            if (u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    private User byEmail(String email) {
        for (User u : users) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    private void givePromo(User u, String code) {
        for (JsonElement e : seed.getAsJsonArray("promotions")) {
            if (s(e.getAsJsonObject(), "code").equals(code)) {
                Promo promo = new Promo();
                promo.id = id();
                promo.offer = e.getAsJsonObject();
                promo.until = LocalDate.now().plusDays(promo.offer.get("days").getAsInt());
                u.promos.add(promo);
            }
        }
    }

    private static boolean usable(Promo promo) {
        return !promo.used && !promo.until.isBefore(LocalDate.now());
    }

    private Promo activePromo(User u, String code) {
        for (Promo promo : u != null ? u.promos : new ArrayList<Promo>()) {
            if (usable(promo) && s(promo.offer, "code").equals(code)) {
                return promo;
            }
        }
        return null;
    }

    private void note(User u, String title, String text) {
        Note n = new Note();
        n.id = id();
        n.title = title;
        n.text = text;
        n.date = now();
        u.notes.add(0, n);
    }

    private static int unread(User u) {
        int n = 0;
        for (Note note : u != null ? u.notes : new ArrayList<Note>()) {
            n += note.read ? 0 : 1;
        }
        return n;
    }

    private static int count(User u) {
        int n = 0;
        for (Line l : u != null ? u.cart : new ArrayList<Line>()) {
            n += l.quantity;
        }
        return n;
    }

    private static double subtotal(User u) {
        double total = 0;
        for (Line l : u != null ? u.cart : new ArrayList<Line>()) {
            total += l.unit * l.quantity;
        }
        return total;
    }

    private static boolean hasKind(User u, String kind) {
        for (Line l : u != null ? u.cart : new ArrayList<Line>()) {
            if (l.kind.equals(kind)) {
                return true;
            }
        }
        return false;
    }

    private double deliveryFee(User u) {
        return count(u) > 0 ? Double.parseDouble(s(store, "delivery_fee")) : 0;
    }

    private boolean wheelOpen(User u) {
        return u != null && !hasKind(u, "3") && subtotal(u) >= Double.parseDouble(s(store, "gift_wheel_from"));
    }

    /** Why the cart can not be sent yet, or "" when it can. */
    private String refusal(User u, boolean delivery) {
        double minimum = Double.parseDouble(s(store, "minimum_order"));
        if (count(u) == 0) {
            return "Your cart is empty.";
        }
        if (delivery && subtotal(u) < minimum) {
            return "The minimum order for delivery is £" + money(minimum) + ". Please add £"
                    + money(minimum - subtotal(u)) + " more or collect your order.";
        }
        return "";
    }

    /** Opening and closing minute of the day for a date. */
    private int[] hoursOn(LocalDateTime time) {
        List<String> day = strings(store.getAsJsonArray("hours").get(time.getDayOfWeek().getValue() - 1).getAsJsonArray());
        return new int[]{minutes(day.get(1)), minutes(day.get(2))};
    }

    private boolean isOpen(LocalDateTime time) {
        int[] hours = hoursOn(time);
        int minute = time.getHour() * 60 + time.getMinute();
        return minute >= hours[0] && minute <= hours[1];
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    private String summary(User u, double fee) {
        StringBuilder html = new StringBuilder("<table>");
        for (Line l : u != null ? u.cart : new ArrayList<Line>()) {
            html.append("<tr><td>").append(l.quantity).append(" x ").append(esc(l.name))
                    .append(l.options.isEmpty() ? "" : "<br/><small>" + esc(l.options) + "</small>")
                    .append("</td><td>£").append(money(l.unit * l.quantity)).append("</td></tr>");
        }
        return html.append("<tr><td>Products</td><td>£").append(money(subtotal(u))).append("</td></tr>")
                .append("<tr><td>Delivery</td><td>£").append(money(fee)).append("</td></tr></table>").toString();
    }

    private List<JsonObject> productsOf(String category) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : seed.getAsJsonArray("products")) {
            if (s(e.getAsJsonObject(), "category").equals(category)) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    private JsonObject product(String id) {
        for (JsonElement e : seed.getAsJsonArray("products")) {
            if (s(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A product by id, or an offer by the code of one of the user's usable promotions. */
    private JsonObject orderable(User u, String id) {
        Promo promo = activePromo(u, id);
        return promo != null ? promo.offer : product(id);
    }

    private List<JsonObject> groupsOf(JsonObject item) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (String key : strings(item.getAsJsonArray("groups"))) {
            list.add(seed.getAsJsonObject("groups").getAsJsonObject(key));
        }
        return list;
    }

    /** The first option of the group whose id is among the ids. */
    private static JsonObject option(JsonObject group, List<String> ids) {
        for (JsonElement e : group.getAsJsonArray("options")) {
            if (ids.contains(s(e.getAsJsonObject(), "id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String extraPrice(JsonObject extra, String size) {
        JsonObject sizes = extra.getAsJsonObject("sizes");
        return sizes != null && sizes.has(size) ? sizes.get(size).getAsString() : s(extra, "price");
    }

    /** Products have a name and a price; an offer has a title and costs nothing itself. */
    private static String title(JsonObject item) {
        return item.has("title") ? s(item, "title") : s(item, "name");
    }

    private static String price(JsonObject item) {
        return item.has("price") ? s(item, "price") : "0.00";
    }

    private static String[] cardDetails(String encoded) {
        try {
            String text = encoded;
            for (int i = 0; i < 5; i++) {
                text = Backend.decode(text);
            }
            return text.split(",");
        } catch (IllegalArgumentException e) {
            return new String[0];
        }
    }

    private String image(String name) {
        return name.isEmpty() || name.contains("://") ? name : base + "/images/" + name + ".png";
    }

    private String id() {
        return String.valueOf(next++);
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String rec(String... fields) {
        return String.join("[#]", fields);
    }

    private static List<String> csv(String list) {
        return list.trim().isEmpty() ? new ArrayList<String>() : Arrays.asList(list.split(","));
    }

    private static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<String>();
        for (JsonElement e : array) {
            list.add(e.getAsString());
        }
        return list;
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
