/*
 * Binds medicine regime items to list rows that show the medicine, its localized time-of-day label
 * and an on/off toggle, and turns toggle flips into registrations. Turning a toggle on reports the
 * item through the module listener, or hands insulin items to a click callback instead. Turning it
 * off asks for confirmation before the registration is removed. Row highlighting goes through two
 * Handlers. A refreshed flag, shared by the toggle callbacks and notifyDataSetChanged, makes a
 * toggle that finishes changing after a refresh do nothing.
 */
package com.elrora.mmm.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrora.data.DayDefinitions;
import com.elrora.data.MedicineItemClasses;
import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.listener.MedicineModuleListener;
import com.elrora.mmm.listener.StateListener;
import com.elrora.mmm.listener.ToggleStateListener;
import com.elrora.mmm.widgets.RoundBarWidget;
import com.elrora.mmm.widgets.ToggleButton;
import com.elrora.mmm.widgets.dialog.MMMDialog;

import java.util.ArrayList;
import java.util.List;

public class MedicinesArrayAdapter extends ArrayAdapter<MedicineRegimeItemRepresentation> {

    private MedicineModuleListener moduleListener;
    private StateListener toggleListener;
    private Handler startHandler, stopHandler;
    private Drawable itemDueBackground;
    private UnitDataHolder insulinUnit;

    /**
     * When setToggleOff sets this, the next switch-off skips the confirmation dialog once, and
     * showDeleteDialog clears it again.
     */
    private boolean cancelConfirmationDialog = false;
    /**
     * False from the moment any toggle starts changing until notifyDataSetChanged. While true, a
     * finished toggle change only interrupts its animation instead of adding or removing a
     * registration.
     */
    private boolean refreshed = true;

    /**
     * Holds the toggles between onStateStartChanging and onStateChanged, so notifyDataSetChanged
     * can interrupt every one still animating.
     */
    private final List<ToggleButton> animatingButtons = new ArrayList<ToggleButton>();

    /**
     * Localized labels loaded once by initStrings and returned by getDayDefinitionString.
     */
    private String breakfast, lunch, dinner, snack, night;

    /**
     * Every constructor runs the same setup. The handlers are created here, so they deliver on the
     * looper of the thread that builds the adapter.
     */
    public MedicinesArrayAdapter(Context context, int colId) {
        super(context, colId);
        initHandlers();
        initStrings();
        Resources resources = context.getResources();
        itemDueBackground = resources.getDrawable(R.drawable.medicine_due_shape);
    }

    public MedicinesArrayAdapter(Context context, int colId, int colId_second) {
        super(context, colId, colId_second);
        initHandlers();
        initStrings();
        Resources resources = context.getResources();
        itemDueBackground = resources.getDrawable(R.drawable.medicine_due_shape);
    }

    public MedicinesArrayAdapter(Context context, int colId, int colId_second, List<MedicineRegimeItemRepresentation> ml) {
        super(context, colId, colId_second, ml);
        initHandlers();
        initStrings();
        Resources resources = context.getResources();
        itemDueBackground = resources.getDrawable(R.drawable.medicine_due_shape);
    }

    public MedicinesArrayAdapter(Context context, int colId, int colId_second, MedicineRegimeItemRepresentation[] ml) {
        super(context, colId, colId_second, ml);
        initHandlers();
        initStrings();
        Resources resources = context.getResources();
        itemDueBackground = resources.getDrawable(R.drawable.medicine_due_shape);
    }

    public MedicinesArrayAdapter(Context context, int colId, List<MedicineRegimeItemRepresentation> ml) {
        super(context, colId, ml);
        initHandlers();
        initStrings();
        Resources resources = context.getResources();
        itemDueBackground = resources.getDrawable(R.drawable.medicine_due_shape);
    }

    public MedicinesArrayAdapter(Context context, int colId, MedicineRegimeItemRepresentation[] ml) {
        super(context, colId, ml);
        initHandlers();
        initStrings();
        Resources resources = context.getResources();
        itemDueBackground = resources.getDrawable(R.drawable.medicine_due_shape);
    }
    
    private void initStrings() {
		Resources res = getContext().getResources();
		breakfast = res.getString(R.string.breakfast);
		lunch = res.getString(R.string.lunch);
		dinner = res.getString(R.string.dinner);
		snack = res.getString(R.string.snack);
		night = res.getString(R.string.night);
	}
	
	/**
	 * Maps a day-definition tag to its localized label. A tag whose type matches none of the five
	 * cases is shown as the raw tag text.
	 */
	private String getDayDefinitionString(String dayDefTag) {
		String ret = dayDefTag;
		switch(DayDefinitions.getTypeByTagName(dayDefTag)) {
		case Breakfast:
			ret = breakfast;
			break;
		case Lunch:
			ret = lunch;
			break;
		case Dinner:
			ret = dinner;
			break;
		case Snack:
			ret = snack;
			break;
		case Night:
			ret = night;
			break;
		default:
			break;
		}
		return ret;
	}
	
	/**
	 * Both handlers receive the row view in msg.obj: stop clears its background and start sets the
	 * due background.
	 */
	private void initHandlers(){
  		stopHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				View v = (View)msg.obj;
				stopAnimationOnView(v);
			}
		};
  		
  		startHandler = new Handler(){
  			@Override
  			public void handleMessage(Message msg){
  				View v = (View)msg.obj;
  				startAnimationOnView(v);
  			}
  		};
    }
    
    /**
     * Recycles rows through ViewHolder, then on every bind rewrites the fields a previous item may
     * have set, so a recycled row shows the current item.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	final ViewHolder holder;
        MedicineRegimeItemRepresentation mId = getItem(position);

        if(convertView == null) {
        	LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView =  vi.inflate(R.layout.medicinesselector_item, parent, false);

            ViewGroup valuesContainer = (ViewGroup)convertView.findViewById(R.id.values_container1);

            holder = new ViewHolder();
            holder.image = (ImageView)valuesContainer.findViewById(R.id.ms_image);
            holder.number_pills = (TextView)valuesContainer.findViewById(R.id.ms_number_pills);
            holder.medicine_name = (TextView)valuesContainer.findViewById(R.id.ms_medicine_name);
            holder.day_definition_name = (TextView)convertView.findViewById(R.id.ms_day_definition_name);
            holder.roundBarWidget = (RoundBarWidget)valuesContainer.findViewById(R.id.ms_circle);
            holder.toggle = (ToggleButton)convertView.findViewById(R.id.ms_toggle);
            holder.listItemLayout = convertView;
            // Recorded only when the row is inflated, not on later rebinds.
            holder.deletedRegime = mId.item.deletedRegime;
            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }

        final double number = mId.item.getActualRegistrations();
        String portion = "";
        // Normal items show the round bar and a count with zero decimals. Insulin items show the
        // image and append the dose, with the insulin unit's decimals and name, to the medicine
        // name. For any other class neither branch runs, and visibility stays as the row last had
        // it.
        if(mId.item.getMedicineItemClass().equals(MedicineItemClasses.Normal)) {
        	holder.image.setVisibility(View.GONE);
        	holder.roundBarWidget.setVisibility(View.VISIBLE);
        	holder.number_pills.setVisibility(View.VISIBLE);

        	holder.number_pills.setText(Utils.formatValue(number, 0));
        } else if(mId.item.getMedicineItemClass().equals(MedicineItemClasses.Insulin)) {
        	// Without a unit given through setInsulinUnit, the empty unit supplies the decimals
        	// and name.
        	UnitDataHolder insUnit = insulinUnit == null ? UnitDataHolder.getEmptyUnit() : insulinUnit;
        	holder.image.setVisibility(View.VISIBLE);
        	holder.roundBarWidget.setVisibility(View.GONE);
        	holder.number_pills.setVisibility(View.GONE);
        	portion = Utils.formatValue(number, insUnit.getDecimals()) + insUnit.getName();
        }


        // Refreshed on every bind because the toggle callbacks and the public update methods look
        // the item up by this position.
        holder.position = position;
        holder.roundBarWidget.setContourColor(0);
        holder.roundBarWidget.updateFillColor(mId.item.getMedicineColor());
        holder.roundBarWidget.updateAttributes();
        holder.day_definition_name.setText(getDayDefinitionString(mId.item.getDayDefinitionTagname()));
        holder.medicine_name.setText(mId.item.getMedicineItemClass().equals(MedicineItemClasses.Insulin) ? mId.item.name + " " + portion : mId.item.name);

        final boolean toggleIsOn = mId.toggled;
        final boolean animationIsOn = mId.animated;

        // The two conditions are complements, so exactly one branch runs. Toggled false with
        // animated true gives the due background; toggled true or animated false clears it.
        if(!toggleIsOn && animationIsOn)
        	startAnimationOnView(holder.listItemLayout);
        else if(toggleIsOn || !animationIsOn)
        	stopAnimationOnView(holder.listItemLayout);
        // Non-deleted rows get a NORMAL typeface, so italics left over from a recycled deleted row
        // are removed.
        if(mId.item.deletedRegime){
        	holder.medicine_name.setTypeface(holder.medicine_name.getTypeface(), Typeface.ITALIC);
        	holder.number_pills.setTypeface(holder.number_pills.getTypeface(), Typeface.ITALIC);
        }
        else{
        	holder.medicine_name.setTypeface(Typeface.create(holder.medicine_name.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
        	holder.number_pills.setTypeface(Typeface.create(holder.number_pills.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);

        }
        
        holder.toggle.setIsOn(toggleIsOn);
        // The listener reads the holder back from this tag, so its callbacks follow whichever item
        // the recycled button now shows.
        holder.toggle.setTag(holder);

        // The button keeps its listener across recycling, so one is attached only when it has
        // none, which avoids duplicate callbacks.
        if(holder.toggle.getListeners().size() == 0) {
        	holder.toggle.addListener(new ToggleStateListener() {

    			@Override
    			public void onStateChanged(ToggleButton toggle) {
    				// Finishing removes the button from the animating set. If a refresh happened
    				// in the meantime, nothing is registered.
    				animatingButtons.remove(toggle);
    				if(refreshed)
    					toggle.interruptAnimation();
    				else {
    					final ViewHolder view = (ViewHolder)toggle.getTag();
    					final MedicineRegimeItemRepresentation item = getItem(view.position);
    	    			// When the toggle is on, insulin items go to the module listener with
    	    			// their holder, and other classes register at once through setToggleOn.
    	    			// When it is off, removal goes through showDeleteDialog. Both listeners
    	    			// are used without a null check, so they must be set before any toggle is
    	    			// flipped.
    	    			if(toggle.isOn())
    	    				if(MedicineItemClasses.Insulin.equals(item.item.getMedicineItemClass()))
    	    					moduleListener.onMedicineItemClick(item.item, view);
    	    				else
    	    					setToggleOn(view);
    	    			else
    	    				showDeleteDialog(toggle, item, view);
    				}
    			}

    			@Override
    			public void onStateStartChanging(ToggleButton toggle) {
    				refreshed = false;
    				animatingButtons.add(toggle);
    			}
    		});
        }
        return convertView;
    }

    /**
     * Yes resets the actual amount to the expected one, removes the stored event, restores the due
     * background and notifies the state listener. No flips the toggle back.
     */
    protected void showDeleteDialog(ToggleButton toggle, final MedicineRegimeItemRepresentation item, final ViewHolder view) {
		if(cancelConfirmationDialog)
			cancelConfirmationDialog = false;
		else{
			String messageTitle = getContext().getResources().getString(R.string.deleteMessageTitle);
			String messageText = getContext().getResources().getString(R.string.deleteMessageText);
			MMMDialog dialog = new MMMDialog(getContext(), messageTitle, messageText);
			dialog.yesListener = new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					UnitDataHolder insUnit = insulinUnit == null ? UnitDataHolder.getEmptyUnit() : insulinUnit;
					RegimeMedicineItemDataHolder regItem = item.item;
					regItem.setActualRegistrations(regItem.getExpectedRegistrations());
					view.medicine_name.setText((regItem.getMedicineItemClass().equals(MedicineItemClasses.Insulin) ? regItem.name + " " + Utils.formatValue(regItem.getExpectedRegistrations(), insUnit.getDecimals()) + insUnit.getName() : regItem.name));
					moduleListener.onRemoveItem(item.item.getPerformedRegisteredMeasureEventId());
					sendAnimationMessage(startHandler, view);
					toggleListener.onStateChanged();
				}
			};
			
			dialog.noListener = new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					view.toggle.toOppositeState();
				}
			};
			
			dialog.show();
		}
	}

	private void startAnimationOnView(View view){
    	view.setBackgroundDrawable(itemDueBackground);
    }

    /**
     * Passing null to setBackgroundDrawable removes the row's background entirely.
     */
    private void stopAnimationOnView(View view){
    	view.setBackgroundDrawable(null);
    }

    /**
     * Wraps each data holder in input order. An empty list gives an empty list.
     */
    public static List<MedicineRegimeItemRepresentation> convertMedicineObjects(List<RegimeMedicineItemDataHolder> allItems) {
    	List<MedicineRegimeItemRepresentation> ret = new ArrayList<MedicineRegimeItemRepresentation>(allItems.size());

    	for (RegimeMedicineItemDataHolder next : allItems)
    		ret.add(new MedicineRegimeItemRepresentation(next));

    	return ret;
    }

    public void addToggleListener(StateListener listener){
    	this.toggleListener = listener;
    }

    public void addMedicineModuleListener(MedicineModuleListener listener){
    	this.moduleListener = listener;
    }

    /**
     * Stores the new actual amount on the item and shows it in the count field, formatted with the
     * insulin unit's decimals and name whatever the item's class.
     */
    public void updateMedicineItemValue(double val, ViewHolder holder) {
    	MedicineRegimeItemRepresentation mId = getItem(holder.position);
    	UnitDataHolder insUnit = insulinUnit == null ? UnitDataHolder.getEmptyUnit() : insulinUnit;
    	mId.item.setActualRegistrations(val);
    	holder.number_pills.setText(Utils.formatValue(val, insUnit.getDecimals()) + insUnit.getName());
    }
    
    /**
     * Flips the switch with the dialog suppressed. If the resulting switch-off reaches
     * showDeleteDialog, no dialog is shown and nothing is removed there.
     */
    public void setToggleOff(final ViewHolder holder) {
    	cancelConfirmationDialog = true;
    	holder.toggle.toggleSwitch();
    }
    
    /**
     * Registers the item through the module listener and keeps the returned event id on it, so a
     * later confirmed removal can pass that id to onRemoveItem.
     */
    public void setToggleOn(final ViewHolder holder) {
    	final MedicineRegimeItemRepresentation mId = getItem(holder.position);
    	String measureEventId = moduleListener.onAddItem(mId.item);
		mId.item.setPerformedRegisteredMeasureEventId(measureEventId);
		sendAnimationMessage(stopHandler, holder);
        toggleListener.onStateChanged();
    }

	/**
	 * Posts the row only for items marked animated, but always copies the toggle's current state
	 * into toggled, so later binds choose the right background.
	 */
	protected void sendAnimationMessage(Handler handler, final ViewHolder holder) {
		MedicineRegimeItemRepresentation mId = getItem(holder.position);
		if(mId.animated) {
			Message msg = new Message();
			msg.obj = holder.listItemLayout;
			handler.sendMessage(msg);
		}
		mId.toggled = holder.toggle.isOn();
	}
    
    public void setInsulinUnit(UnitDataHolder val) {
    	insulinUnit = val;
    }
    
    /**
     * Sets refreshed before interrupting, so any toggle that finishes changing afterwards only
     * interrupts its animation.
     */
    @Override
    public void notifyDataSetChanged() {
    	refreshed = true;
    	for (ToggleButton iterable_element : animatingButtons) {
			iterable_element.interruptAnimation();
		}
    	super.notifyDataSetChanged();
    }
    
    /**
     * Cached row views plus the bound position. The module listener receives it, and it comes back
     * in through updateMedicineItemValue, setToggleOn and setToggleOff.
     */
    public static class ViewHolder{
    	public ImageView image;
        public TextView medicine_name;
        public TextView number_pills;
        public TextView pills_portion;
        public TextView day_definition_name;
        public RoundBarWidget roundBarWidget;
        public ToggleButton toggle;
        public View listItemLayout;
        public int position;
        public boolean deletedRegime;
        }
}
