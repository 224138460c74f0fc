package com.elrora.mmm.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elrora.data.dataholders.PrimaryKeyDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.widgets.dialog.MMMMessageBox;

import java.util.List;

/**
 * Implement common actions with storages at android between activities.
 */
public class CommonManager {
    /**
     * Return the selected item to the calling activity, unless it is already added.
     * 
     * @param item
     *            - selected element;
     * @param activity
     *            - start the activity of the selected page;
     * @param idMsg
     *            - string resource identifier for the message about the selected element.
     */
    public static void chooseNewUniqItem(PrimaryKeyDataHolder item, Activity activity, int idMsg) {
        // The starting intent must carry the ADDED_ITEMS list, set through
        // IntentManager.setTagNames. An item counts as added when its tagName is already in that
        // list.
        if (isAdded(item, activity)) {
            showItemAddedMessage(activity, item, idMsg);
        } else {
            putChoosenItemToIntent(item, activity);
        }
    }
    
    /**
     * Return the selected item to the calling activity.
     * 
     * @param item
     *            - selected element;
     * @param activity
     *            - start the activity of the selected page.
     */
    public static void chooseNewItem(PrimaryKeyDataHolder item, Activity activity) {
        putChoosenItemToIntent(item, activity);
    }
    
    /**
     * Place the selected item in the intent.
     * 
     * @param item
     *            - selected element;
     * @param activity
     *            - start the activity of the selected page;
     */
    private static void putChoosenItemToIntent(PrimaryKeyDataHolder item, Activity activity) {
        Intent intent = new Intent();
        intent.putExtra("SELECTED_ITEM", item);
        // Passes the IS_EDITING flag of the starting intent back unchanged with the result.
        IntentManager.setItemEditing(intent, IntentManager.isItemEditing(activity.getIntent()));
        // When this activity is embedded in a parent, its own result stays RESULT_CANCELED with
        // the intent attached. Only the parent's result, set below, reports success.
        activity.setResult(Activity.RESULT_CANCELED, intent);
        // An embedded activity returns its result through its parent. RESULT_OK is therefore set
        // on whichever activity the caller actually started.
        if (activity.getParent() == null) {
            activity.setResult(Activity.RESULT_OK, intent);
        } else {
            activity.getParent().setResult(Activity.RESULT_OK, intent);
        }
        // Finishing delivers the result set above to the caller.
        activity.finish();
    }
    
    /**
     * Check whether the current item is in the list of added.
     * 
     * @param item
     *            - the selected item;
     * @param activity
     *            - activity of the selected item.
     * @return true if an item is added to the list, otherwise - false.
     */
    protected static boolean isAdded(PrimaryKeyDataHolder item, Activity activity) {
        List<String> tagNames = IntentManager.getTagNames(activity.getIntent());
        // Matching is by tagName only, so two holders with equal tagName count as the same item.
        return tagNames.contains(item.tagName);
    }
    
    /**
     * Show the message that the item is already in the list.
     * 
     * @param context
     *            - context the selected item;
     * @param item
     *            - selected item;
     * @param idMsg
     *            - string resource identifier for the message about the selected element.
     */
    protected static void showItemAddedMessage(Context context, PrimaryKeyDataHolder item, int idMsg) {
        String messageBoxTitle = context.getResources().getString(R.string.item_added_title);
        String messageBoxText = context.getResources().getString(idMsg);
        // The idMsg string is a format string whose placeholder receives the item name.
        MMMMessageBox messageBox = new MMMMessageBox(context, messageBoxTitle, String.format(messageBoxText, item.name));
        messageBox.show();
    }
}
