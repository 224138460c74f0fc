/*
 * Holds shared names for extras passed between activities, plus one request code, so the sender
 * and the receiver use the same key text.
 */
package com.elrora.mmm.action;

/**
 * The ActionParameter class contains all the keys for transferring
 * parameters between activities.
 * 
 */

public abstract class ActionParameter {
	
	/**
	 * Request code with value 0, for use when starting an activity for a result.
	 */
	public final static int OK_REQUEST_CODE = 0; 
	
	public final static String MSG_PARAM_COUNT = "COUNT";
	public final static String MSG_PARAM_ELEMENT = "ELEMENT";
	
	public final static String SELECTED_ITEM = "SELECTED_ITEM";

	public final static String DATA = "DATA";
	public final static String INIT_VALUE = "INIT_VALUE";
	
	public final static String TIME = "TIME";
	
	public final static String ENERGY = "ENERGY";
	public final static String ADDED_ITEMS = "ADDED_ITEMS";
	
	public final static String GOAL_VALUE = "GOAL_VALUE";
	public final static String GOAL_DATE = "GOAL_DATE";
	
	public static final String SELECTED_GROUP_ID = "SELECTED_GROUP_ID";
	public static final String GROUP_NAME = "GROUP_NAME";
	
	public static final String IS_EDITING = "IS_EDITING";
	public static final String MODULE = "MODULE";
	/**
	 * The base page reads this as a boolean through isFromNotification; a missing extras bundle or
	 * key counts as false.
	 */
	public static final String FROM_NOTIFICATION = "fromNotification";
	public static final String FROM_CUSTOMDISH = "fromcustomdish";
	
	public final static String UPGRADE_URL = "UPGRADE_URL"; 
	public final static String SHOW_ADDITIONAL = "SHOW_ADDITIONAL";
	public final static String FROM_SETTINGS = "fromSettings";

	/**
	 * initCurrentDateFromIntent reads this as a long millisecond value and sets the application's
	 * current date from it. That method reads the extras bundle directly, so the bundle must be
	 * present.
	 */
	public static final String NOTIFICATION_DATE = "NOTIFICATION_DATE";
}
