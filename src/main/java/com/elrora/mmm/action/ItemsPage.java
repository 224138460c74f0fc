/*
 * Shows a titled list of the items in the group whose id arrives in the launching intent, and
 * passes the tapped item to CommonManager. loadViews must run before loadData, because loadData
 * writes the title into the top border and fills the list that loadViews looked up. Subclasses
 * supply the title resource and the group's items. Each item is wrapped by createRepresentation
 * for display, and a tap unwraps the chosen representation back to its item.
 */
package com.elrora.mmm.action;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.PrimaryKeyDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.business.Module;
import com.elrora.mmm.manager.CommonManager;
import com.elrora.mmm.view.SimpleObjectArrayAdapter;
import com.elrora.mmm.view.SimpleObjectRepresentation;
import com.elrora.mmm.widgets.SimpleTopBorder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ItemsPage<E extends PrimaryKeyDataHolder, T extends SimpleObjectRepresentation<E>> extends
        ApplicationPage implements
        ItemRepresentationPage<E, T> {

    /**
     * Set in loadData before loadItems runs, so subclasses can use it inside getGroupItems.
     */
    protected PatientDBHelper patientDB;
    private SimpleTopBorder topBorder;
    private ListView list;

    protected abstract int getTitleRecourseId();

    protected abstract Collection<E> getGroupItems(String groupId);

    @Override
    protected void loadViews() {
        setContentView(R.layout.common_component_page);
        topBorder = (SimpleTopBorder) findViewById(R.id.componentPageTopBorder);
        list = (ListView) findViewById(R.id.list);
    }

    @Override
    protected void loadData() {
        patientDB = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
        topBorder.setTitle(getResources().getString(getTitleRecourseId()));
        loadItems();
    }

    @Override
    protected void reloadData() {
    }

    private void loadItems() {
        // A missing extra gives null here, and getGroupItems receives it unchanged.
        String groupId = getIntent().getStringExtra("SELECTED_GROUP_ID");
        Collection<E> items = getGroupItems(groupId);
        List<T> representations = new ArrayList<T>(items.size());

        for (E item : items) {
            representations.add(createRepresentation(this, item));
        }

        final SimpleObjectArrayAdapter<T> adapter = new SimpleObjectArrayAdapter<T>(this, R.layout.simpleselector_item,
                representations);

        list.setAdapter(adapter);

        // The adapter holds the representations in the same order as the items, so the tapped
        // position maps straight back to its item.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                T representation = adapter.getItem(position);
                E selectedItem = representation.object;
                chooseNewItem(selectedItem);
            }
        });
    }
    
    private void chooseNewItem(E selectedItem){
    	// The MODULE extra must be present, because switching on a null Module throws.
    	Module module = (Module) getIntent().getExtras().get("MODULE");
    	
    	boolean fromCustomdish = getIntent().getExtras().getBoolean("fromcustomdish", false);
    	
    	switch (module) {
		case FOOD:
			// Only FOOD uses the uniqueness-checking path, and its message depends on whether the
			// page was opened from a custom dish; every other module adds the item directly.
			int message = fromCustomdish ? R.string.item_added_message_food_dish : R.string.item_added_message_food;
			CommonManager.chooseNewUniqItem(selectedItem, this, message);
			break;

		default:
			CommonManager.chooseNewItem(selectedItem, this);
			break;
		}
    	
    }

    public void onBackPressed() {
        finish();
    }
}
