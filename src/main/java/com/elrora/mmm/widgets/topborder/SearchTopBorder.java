/*
 * Adds a single-line search field to the simple top border, and the field takes focus only after
 * onClicked sets the clicked flag. When it gains focus, the title is hidden, the field's current
 * width is saved, the field widens to the border width minus twice its right margin, and the soft
 * keyboard is shown. When it loses focus, these steps are undone and touch focus is turned off
 * again. Focus changes and text edits go to every non-null registered SearchTopBorderListener, and
 * text shorter than two characters is sent as an empty string.
 */
package com.elrora.mmm.widgets.topborder;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrora.mmm.R;
import com.elrora.mmm.listener.SearchTopBorderListener;
import com.elrora.mmm.widgets.SimpleTopBorder;

import java.util.ArrayList;

public class SearchTopBorder extends SimpleTopBorder {

    /**
     * Text shorter than this reaches listeners as an empty string.
     */
    private static final int START_SEARCH_AT_NUM_CHARACTERS = 2;
    private EditText foodInputPageSearchText;
    /**
     * The field's width, saved when it gains focus so that losing focus can restore it; it is zero
     * until the first focus gain.
     */
    private int width;
    ArrayList<SearchTopBorderListener> listeners = new ArrayList<SearchTopBorderListener>();
    /**
     * Set by onClicked and cleared when focus is lost. While it is false, any focus the field
     * receives is dropped at once, so that focus never widens the field or notifies listeners.
     */
    boolean clicked = false;

    public SearchTopBorder(Context context) {
        super(context);
    }

    public SearchTopBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addListener(SearchTopBorderListener listener) {
        this.listeners.add(listener);
    }

    @Override
    protected void loadView() {
        super.loadView();

        // The inflated layout must contain stb_search_text, and loadView must run before the other
        // methods here touch the field.
        foodInputPageSearchText = (EditText) findViewById(R.id.stb_search_text);
        foodInputPageSearchText.setSingleLine();

        foodInputPageSearchText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!clicked) {
                    // Focus that did not come from onClicked is cleared immediately, and listeners
                    // are not told in this branch.
                    foodInputPageSearchText.clearFocus();
                } else {
                    if (!hasFocus) {
                        setKeyBoardVisibility(false);
                        titleTextView.setVisibility(View.VISIBLE);
                        foodInputPageSearchText.getLayoutParams().width = width;
                        clicked = false;
                        // Turned off so that a touch alone cannot focus the field again; onClicked
                        // turns it back on.
                        foodInputPageSearchText.setFocusableInTouchMode(false);
                    } else {
                        titleTextView.setVisibility(View.GONE);
                        // Saved before widening so that losing focus can put the field back to
                        // this width.
                        width = foodInputPageSearchText.getWidth();
                        // Example: a border 720 px wide with a right margin of 16 px gives the
                        // field 720 - 2 * 16 = 688 px.
                        foodInputPageSearchText.getLayoutParams().width = (getWidth() - ((RelativeLayout.LayoutParams)foodInputPageSearchText.getLayoutParams()).rightMargin * 2);
                        setKeyBoardVisibility(true);
                    }
                    // Listeners hear about both gain and loss of focus, but only in the clicked
                    // branch.
                    for (SearchTopBorderListener list : listeners) {
                        if (list != null) {
                            list.onFocusChange(hasFocus);
                        }
                    }
                }
            }
        });

        foodInputPageSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The list is created at declaration, so in practice this returns only when no
                // listener has been added, and then the text is not read.
                if (listeners == null || listeners.size() <= 0) {
                    return;
                }
                String searchText = editable.toString();
                // With "a" typed, listeners receive an empty string, the same as for a cleared
                // field; "ab" is passed through unchanged.
                if(searchText.length() < START_SEARCH_AT_NUM_CHARACTERS){
                    searchText = "";
                }
                for (SearchTopBorderListener list : listeners) {
                    if (list != null) {
                        list.onAfterTextChanged(searchText.toString());
                    }
                }
            }
        });

        foodInputPageSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done hides the keyboard and consumes the action, while the field keeps focus and
                // the title stays hidden. Other actions return false so that default handling
                // runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    setKeyBoardVisibility(false);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.search_top_border;
    }

    public void clearSearchText(){
        // Setting the text fires afterTextChanged, so listeners then receive an empty string.
        foodInputPageSearchText.setText(null);
    }

    /**
     * Marks the click and makes the field focusable in touch mode. If the field is not focused
     * yet, requesting focus runs the focus listener's gain branch; if it is already focused, only
     * the keyboard is shown again.
     */
    public void onClicked(View view) {
        if (!clicked) clicked = true;
        foodInputPageSearchText.setFocusableInTouchMode(true);
        if (foodInputPageSearchText.isFocused()) {
            setKeyBoardVisibility(true);
        } else {
            foodInputPageSearchText.requestFocus();
        }
    }

    /**
     * Shows the keyboard for the field with SHOW_IMPLICIT, or hides it through the field's window
     * token; both go through the system InputMethodManager.
     */
    private void setKeyBoardVisibility(boolean visible) {
        if (visible) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(foodInputPageSearchText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(foodInputPageSearchText.getWindowToken(), 0);
        }
    }
}
