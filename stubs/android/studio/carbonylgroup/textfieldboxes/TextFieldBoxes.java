// Stand-in for the TextFieldBoxes library (studio.carbonylgroup.textfieldboxes; not served by any registry), written from the app's calls.
package studio.carbonylgroup.textfieldboxes;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A box around one edit text (its child in the layout) with an error line under it. Each change
 * of the edit text's text goes to the SimpleTextChangedWatcher.
 */
public class TextFieldBoxes extends LinearLayout {

    private final TextView errorView;
    private EditText editText;
    private SimpleTextChangedWatcher watcher;

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // isError reports broken length limits; this box sets none, so it is false.
            if (watcher != null) {
                watcher.onTextChanged(s.toString(), false);
            }
        }
    };

    public TextFieldBoxes(Context context) {
        this(context, null);
    }

    public TextFieldBoxes(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        errorView = new TextView(context);
        errorView.setTextColor(Color.rgb(211, 47, 47));
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        errorView.setVisibility(GONE);
        addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Keeps the first edit text added (from the layout) above the error line and watches it. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (editText == null && child instanceof EditText) {
            editText = (EditText) child;
            editText.addTextChangedListener(textWatcher);
            editText.setEnabled(isEnabled());
            index = indexOfChild(errorView);
        }
        super.addView(child, index, params);
    }

    public void setSimpleTextChangeWatcher(SimpleTextChangedWatcher watcher) {
        this.watcher = watcher;
    }

    /** Shows errorText under the field; an empty text hides the line. giveFocus focuses the field. */
    public void setError(String errorText, boolean giveFocus) {
        errorView.setText(errorText);
        errorView.setVisibility(TextUtils.isEmpty(errorText) ? GONE : VISIBLE);
        if (giveFocus && editText != null) {
            editText.requestFocus();
        }
    }

    /** The error shown under the field, "" when there is none. */
    public String getErrorText() {
        return errorView.getVisibility() == VISIBLE ? errorView.getText().toString() : "";
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (editText != null) {
            editText.setEnabled(enabled);
        }
    }
}
