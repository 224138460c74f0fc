/*
 * Searches items as the user types into a search top border and shows the matches in a list. Each
 * query runs on a background DataLoader, and any running search is cancelled before the next one
 * starts, so only the latest query can fill the list. An empty query clears the list instead of
 * searching. Tapping a result either warns that the item is already among the intent's tag names
 * or hands it to this page's own onActivityResult as SELECTED_ITEM and resets the search.
 * Subclasses provide the layout, the query and how the result panel is shown or hidden.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.PrimaryKeyDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.listener.SearchTopBorderListener;
import com.elrora.mmm.manager.IntentManager;
import com.elrora.mmm.view.SimpleObjectArrayAdapter;
import com.elrora.mmm.view.SimpleObjectRepresentation;
import com.elrora.mmm.widgets.dialog.MMMMessageBox;
import com.elrora.mmm.widgets.topborder.SearchTopBorder;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemsSearchPage<T extends PrimaryKeyDataHolder> extends ApplicationPage implements
        ItemRepresentationPage<T, SimpleObjectRepresentation<T>>, SearchTopBorderListener {

    protected SearchTopBorder topBorder;
    protected ListView searchResult;
    protected PatientDBHelper patientDB;
    private ProgressBar progressBar;

    /**
     * Holds only the currently running search and is null when none runs; stopSearchThread resets
     * it.
     */
    private ItemsSearchPage<T>.SearchThread searchThread = null;
    private TextView noResultsText;

    protected abstract int getContentViewId();

    protected abstract List<T> getSearchedItems(String searchText, AsyncTask<?, ?, ?> thread);

    protected abstract void showSearchResult(boolean isShown);

    @Override
    protected void loadData() {
        initDBHelpers();
    }

    @Override
    protected void loadViews() {
        setContentView(getContentViewId());
        initCommonComponents();
    }

    @Override
    protected void onDestroy() {
        stopSearchThread();
        super.onDestroy();
    }

    /**
     * topBorder stays null when the layout lacks R.id.top_border, and initCommonComponents then
     * fails on addListener, so every subclass layout needs that view.
     */
    protected void initTopBorder() {
        View tb = findViewById(R.id.top_border);
        if (tb != null) {
            topBorder = (SearchTopBorder) tb;
        }
    }

    /**
     * An item counts as added when its tagName appears in the tag names carried by this page's
     * intent.
     */
    protected boolean isAdded(PrimaryKeyDataHolder item) {
        List<String> tagNames = IntentManager.getTagNames(getIntent());

        return tagNames.contains(item.tagName);
    }

    protected void showFoodItemAddedMessage(PrimaryKeyDataHolder item) {
        String title = getResources().getString(R.string.item_added_title);
        String message = getResources().getString(R.string.item_added_message_food);

        MMMMessageBox messageBox = new MMMMessageBox(this, title, String.format(message, item.name));
        messageBox.show();
    }

    protected void initCommonComponents() {
        // Registering this page as the top border's listener is what routes text changes and focus
        // changes to onAfterTextChanged and onFocusChange.
        preventScroller();
        initTopBorder();
        topBorder.addListener(this);
        searchResult = (ListView) findViewById(R.id.search_result);
        progressBar = (ProgressBar) findViewById(R.id.isp_progress_bar);
        noResultsText = (TextView) findViewById(R.id.search_result_no_result);
        searchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                T item = getObjectFromSearchResult(position);

                if (isAdded(item)) {
                    showFoodItemAddedMessage(item);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("SELECTED_ITEM", item);
                    // The selection is delivered to this activity's own onActivityResult with
                    // request code 0, not returned to the caller, so subclasses handle it there.
                    onActivityResult(0, Activity.RESULT_OK, intent);
                    topBorder.clearSearchText();
                    showSearchResult(false);
                }
            }
        });

    }

    protected void preventScroller() {
        // The scroll view takes focus ahead of its children, so no child is focused automatically;
        // the touch listener returns false and leaves normal touch handling in place.
        ScrollView view = (ScrollView) findViewById(R.id.scroller);
        view.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // During logout the page is left as it is instead of being reset.
        if (!isLoggingOut()) {
            showSearchResult(false);
            topBorder.clearSearchText();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Results are hidden and the text cleared before the state is saved, so any restored state
        // has no open search.
        showSearchResult(false);
        topBorder.clearSearchText();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // While results are visible, Back only dismisses the search; the page itself closes on the
        // next press.
        if (searchResult.getVisibility() == View.VISIBLE) {
        	//cancel the running search before hiding the results
        	stopSearchThread();
        	showSearchResult(false);
            topBorder.clearSearchText();
        } else {
            super.onBackPressed();
        }
    }

    public void onAfterTextChanged(String s) {
        // For "ab" the previous search is cancelled and a new one starts; for null or "" no search
        // runs and the list is emptied.
        stopSearchThread();

        if (s != null && s.length() != 0)
            startSearchThread(s);
        else
            searchResult.setAdapter(null);
    }

    private void startSearchThread(String s) {
        searchThread = new SearchThread(this, patientDB, progressBar);
        searchThread.execute(s);
    }

    private void stopSearchThread() {
        if (searchThread != null) {
            // The progress indicator is hidden explicitly because a cancelled task never reaches
            // onPostExecute; nulling the field makes a repeated call do nothing.
            searchThread.cancel(true);
            searchThread.hideProgressIndicator();
            searchThread = null;
        }
    }

    private void initDBHelpers() {
        patientDB = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
    }

    private void updateSearchResult(List<T> searchedItems) {
        List<SimpleObjectRepresentation<T>> representations = new ArrayList<SimpleObjectRepresentation<T>>(searchedItems
                .size());
        for (T item : searchedItems) {
            representations.add(createRepresentation(this, item));
        }

        // An empty result list shows the no-results text, and any match hides it. The adapter is
        // replaced on every update rather than refilled.
        noResultsText.setVisibility(searchedItems.size() > 0 ? View.GONE : View.VISIBLE);

        SimpleObjectArrayAdapter<SimpleObjectRepresentation<T>> adapter = new SimpleObjectArrayAdapter<SimpleObjectRepresentation<T>>(
                this, R.layout.simpleselector_item, representations);

        searchResult.setAdapter(adapter);
    }

    public void onFocusChange(boolean focusGained) {
        // Gaining focus shows the results and losing it hides them, except during logout.
        if (!isLoggingOut())
            showSearchResult(focusGained);
    }

    protected T getObjectFromSearchResult(int position) {
        // The list holds the representations built in updateSearchResult, which is why the
        // unchecked cast holds.
        @SuppressWarnings("unchecked")
        SimpleObjectRepresentation<T> representation = (SimpleObjectRepresentation<T>) searchResult
                .getItemAtPosition(position);

        return representation.object;
    }

    private class SearchThread extends DataLoader<String, Void, List<T>> {

        private final ItemsSearchPage<T> page;

        public SearchThread(ItemsSearchPage<T> page, PatientDBHelper patientDB, ProgressBar... progressBars) {
            super(patientDB, progressBars);
            this.page = page;
        }

        @Override
        protected List<T> doInBackground(String... params) {
            // Only the first parameter is used as the query, and the task itself is passed along
            // with it.
            return page.getSearchedItems(params[0], this);
        }

        @Override
        protected final void onPostExecute(List<T> result) {
            super.onPostExecute(result);

            // Since AsyncTask skips onPostExecute for cancelled tasks, a stopped search never
            // overwrites newer results; a null result leaves the current list unchanged.
            if (result != null) {
                page.updateSearchResult(result);
            }
        }
    }

    public void onTopBorderClicked(View view) {
        topBorder.onClicked(view);
    }

}
