// Stand-in for CardForm: a vertical form built in code with the name on the card, the card number,
// the expiry (MM/YY) and the CVC, then the amount to pay and the pay button. Its views use the ids
// the library's layout gives them (card_name, payment_amount, btn_pay); getCard reads the fields.
package com.craftman.cardform;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirovex.pizzahotbite.R;

public class CardForm extends LinearLayout {
    private final EditText number;
    private final EditText expiry;
    private final EditText cvc;

    public CardForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        EditText name = field(context, "Name on card", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        name.setId(R.id.card_name);
        number = field(context, "Card number", InputType.TYPE_CLASS_NUMBER);
        expiry = field(context, "MM/YY", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        cvc = field(context, "CVC", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        TextView amount = new TextView(context);
        amount.setId(R.id.payment_amount);
        addView(amount);
        Button pay = new Button(context);
        pay.setId(R.id.btn_pay);
        addView(pay);
    }

    private EditText field(Context context, String hint, int inputType) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(inputType);
        addView(field);
        return field;
    }

    public Card getCard() {
        String[] monthYear = expiry.getText().toString().split("/");
        Integer month = monthYear.length == 2 ? parse(monthYear[0]) : null;
        Integer year = monthYear.length == 2 ? parse(monthYear[1]) : null;
        if (year != null && year < 100) {
            year += 2000;
        }
        return new Card(number.getText().toString().replaceAll("[ -]", ""), month, year, cvc.getText().toString().trim());
    }

    private static Integer parse(String text) {
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
