package tr.brirovex.extras;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * Multi-line edit text whose keyboard shows its IME action (such as Done) instead of a new-line
 * key.
 */
public class ActionEditText extends EditText {

    public ActionEditText(Context context) {
        super(context);
    }

    public ActionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Super fills outAttrs first, so the flag has to be cleared after this call; cleared
        // before it, super would set it again.
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // A multi-line field sets IME_FLAG_NO_ENTER_ACTION; clearing it brings the action back.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        // Only the editor attributes change; the connection is the one super built.
        return connection;
    }
}
