/*
 * Tests the products screen and its option picker, reached from the menu tab through openCategory.
 * MenuTest's static helpers read the adapter rows, the top of ParentMenu's history and the status
 * dialogs. The tests cover a product with sizes, crusts and extras priced step by step, a product
 * without options added and then removed from the cart, and a guest sent to log in.
 */
package com.brirovex.pizzahotbite.menu;

import static com.brirovex.pizzahotbite.menu.MenuTest.menu;
import static com.brirovex.pizzahotbite.menu.MenuTest.row;
import static com.brirovex.pizzahotbite.menu.MenuTest.rows;
import static com.brirovex.pizzahotbite.menu.MenuTest.started;
import static com.brirovex.pizzahotbite.menu.MenuTest.status;
import static com.brirovex.pizzahotbite.menu.MenuTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovex.pizzahotbite.APP;
import com.brirovex.pizzahotbite.R;
import com.brirovex.pizzahotbite.app.tab_menu.ParentMenu;
import com.brirovex.pizzahotbite.app.tab_menu.ProductSelections;
import com.brirovex.pizzahotbite.app.tab_menu.Products;
import com.brirovex.pizzahotbite.app.user.LoginMain;
import com.brirovex.pizzahotbite.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tr.brirovex.extras.TransparentProgressDialog;

/** Products and product options, from the menu tab against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    /** Lets the screens' server calls end inside this test, so none answers into the next one. */
    @After
    public void settle() {
        Host.settle();
    }

    @Test
    public void productWithOptionsAndExtrasIsAddedAtTheServersPrice() {
        Host.signIn();
        Products products = openCategory(1);
        ListView list = products.findViewById(R.id.list);
        // Row 0 of this category is a different product, and the price shown is the lowest one.
        assertEquals("Pepperoni\nTomato, mozzarella, pepperoni\nfrom £8.50\n", Host.texts(row(list, 1)));
        row(list, 1).performClick();
        assertEquals(ParentMenu.id_product_selection, top().getId());
        ProductSelections options = (ProductSelections) ParentMenu.group.getLocalActivityManager().getActivity("id_product_selection");
        ListView choices = options.findViewById(R.id.list);
        TextView done = options.findViewById(R.id.tv_done);
        // The size step lists three choices, and Done stays disabled until the steps before the
        // extras are chosen.
        Host.waitUntil(() -> rows(choices) == 3);
        assertEquals("Choose your size", text(options, R.id.selection_title));
        assertFalse(done.isEnabled());
        assertEquals("Large 14in\n£4.50\n", Host.texts(row(choices, 2)));
        // Choosing a size moves straight on to the crust step, and choosing a crust loads the
        // extras.
        row(choices, 2).performClick();
        assertEquals("Choose your crust", text(options, R.id.selection_title));
        row(choices, 1).performClick();
        Host.waitUntil(() -> rows(choices) == 3 && text(options, R.id.selection_title).equals("Extra toppings"));
        assertEquals("Large 14in\n£4.50\nStuffed crust\n£1.50\n", Host.texts(options.findViewById(R.id.lay_selections)));
        // Until any extra is counted, the done button offers to skip them.
        assertEquals("No extras, thanks", done.getText().toString());
        assertEquals("Extra cheese\n(£1.20)\n", Host.texts(row(choices, 0)));
        // One cheese, then two mushrooms minus one: 8.50 + 4.50 + 1.50 + 1.20 + 1.00 = £16.70.
        row(choices, 0).findViewById(R.id.img_add).performClick();
        row(choices, 1).findViewById(R.id.img_add).performClick();
        row(choices, 1).findViewById(R.id.img_add).performClick();
        // Before the decrement the row shows a count of 2 and 2 x £1.00 = £2.00.
        assertEquals("Mushrooms\n(£1.00)\n2\nx  =  £\n2.00\n", Host.texts(row(choices, 1)));
        row(choices, 1).findViewById(R.id.img_minus).performClick();
        assertEquals("Add to order", done.getText().toString());
        assertEquals("£16.70", text(options, R.id.tv_total));

        done.performClick();
        assertEquals("Pepperoni was added to your cart.\nOK\n", status());
        assertEquals("1", APP.tv_badge_cart.getText().toString());
        // Adding returns to the products view, whose list then gains a cart line as its third row.
        assertEquals(ParentMenu.id_products, top().getId());
        Host.waitUntil(() -> rows(list) == 3);
        assertEquals("In your cart\nLarge 14in, Stuffed crust, Extra cheese, Mushrooms\n£16.70\nRemove\n",
                Host.texts(row(list, 2)));
        // The header's price is the cart total for this category.
        assertEquals("£16.70", text(products, R.id.price));
    }

    @Test
    public void productWithoutOptionsIsAddedThenRemovedAndAStaleRemoveShowsTheServersRefusal() {
        Host.signIn();
        Products products = openCategory(2);
        ListView list = products.findViewById(R.id.list);
        row(list, 0).performClick();
        assertEquals("Garlic Bread was added to your cart.\nOK\n", status());
        assertEquals("1", APP.tv_badge_cart.getText().toString());
        Host.waitUntil(() -> rows(list) == 3);
        // The header counts one item and its price after the add.
        assertEquals("1", text(products, R.id.count));
        assertEquals("£3.50", text(products, R.id.price));

        View line = row(list, 2);
        // The line is removed on the server, the list shrinks back to two rows and the cart badge
        // hides at zero.
        line.findViewById(R.id.delete).performClick();
        Host.waitUntil(() -> rows(list) == 2);
        assertEquals("0", text(products, R.id.count));
        assertEquals(View.GONE, APP.tv_badge_cart.getVisibility());
        // The detached row view still holds the removed line, so tapping it again sends a remove
        // the server refuses.
        line.findViewById(R.id.delete).performClick();
        assertEquals("This item is not in your cart any more.\nOK\n", status());

        // The top-right button switches to the cart tab, index 1.
        products.findViewById(R.id.top_right).performClick();
        assertEquals(1, APP.mTabHost.getCurrentTab());
        // The cart tab's own load ends before the test does.
        Host.waitUntil(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof TransparentProgressDialog && d.isShowing()));
    }

    @Test
    public void guestTappingAProductIsSentToLogIn() {
        // No sign-in, so the app treats the user as a guest.
        Products products = openCategory(2);
        row((ListView) products.findViewById(R.id.list), 0).performClick();
        Intent login = started();
        assertEquals(LoginMain.class.getName(), login.getComponent().getClassName());
        assertEquals("0", login.getStringExtra("call_type"));
    }

    /** Starts the app and taps the menu's category row, then waits for its products. */
    static Products openCategory(int position) {
        Host.startMain();
        ListView categories = (ListView) menu().findViewById(R.id.list);
        Host.waitUntil(() -> rows(categories) == 4);
        row(categories, position).performClick();
        Products products = (Products) ParentMenu.group.getLocalActivityManager().getActivity("id_products");
        ListView list = products.findViewById(R.id.list);
        Host.waitUntil(() -> rows(list) == 2);
        return products;
    }

    /**
     * Reads a screen's TextView as plain text.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
