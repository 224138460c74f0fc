package com.elrora.mmm.action;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemConfigurations;
import com.elrora.configuration.SystemFeature;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.widgets.dialog.UpgradeDialog;

/**
 * Top-level settings menu. Some entries are hidden or gated by the current role and by the system
 * configuration.
 */
public class SettingsPage extends ApplicationPage {
    

    
    @Override
    protected void loadData() {
        // Nothing to do
    }

    @Override
    protected void reloadData() {
        // Nothing to do
    }

    @Override
    protected void loadViews() {
        // Both layouts must contain every row id looked up below, or findViewById returns null and
        // setVisibility throws.
        if (MMMApplication.getConfiguration().isDebug()) {
            setContentView(R.layout.settings_page_dbg); // Debug
        } else {
            setContentView(R.layout.settings_page);
        }
        
       // onPatientInformationClick opens the page without checking the role itself, so hiding the
       // row here is what keeps unauthorised roles away from it.
       boolean isPatientInfoAuthorized = FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.SettingsPatientInformation, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext()));
       if(!isPatientInfoAuthorized){
           // If not authorized, hide patient information from the menu
           findViewById(R.id.sp_patient_information_layout).setVisibility(View.GONE);
           findViewById(R.id.sp_patient_information_divider).setVisibility(View.GONE);
       }
       
       // Hide additional settings options unless running as a minisystem
        SystemConfigurations systemConfigurations = MMMApplication.getConfiguration().getSystemConfiguration();
        // 'More settings' and 'Information slides' are shown only for Minisystem and
        // MinisystemClinic. Every other configuration hides them.
        if (!systemConfigurations.equals(SystemConfigurations.Minisystem)
                && !systemConfigurations.equals(SystemConfigurations.MinisystemClinic)) {
            // Hide 'More settings'
            findViewById(R.id.sp_more_settings_divider).setVisibility(View.GONE);
            findViewById(R.id.sp_more_settings_layout).setVisibility(View.GONE);
            
            // Hide 'Information slides'
            findViewById(R.id.sp_info_slide_divider).setVisibility(View.GONE);
            findViewById(R.id.sp_info_slide_layout).setVisibility(View.GONE);
        }
    }
    
    
    //*************************** Public methods ****************************//
    
    /**
     * Occurs when user clicks on the Goals Management button
     * @param view - on which event happen
     */
    public void onGoalManagementClick(View view) {
        Intent intent = new Intent();
        
        //creating Bundle object
        Bundle bundle = new Bundle();
        // Marks the goals page as opened from settings. The key string must match the one the
        // receiving page reads.
        bundle.putBoolean("fromSettings", true);
        
        // intent will be fired from the current activity (this) to GoalsPage
        intent.setClass(this, GoalsPage.class);
        
        //setting the Bundle to the intent
        intent.putExtras(bundle);
        
        // start method is doing navigation
        startActivity(intent);
    }
    
    /**
     * Occurs on pedometer settings click
     * @param view - on which event happen
     */
    public void onPedometerClick(View view) {
        // The role is checked on every tap. Unauthorised roles get the upgrade dialog instead of
        // the pedometer page.
        boolean isAuthorizedPedometer = FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.Pedometer, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext()));
        if (isAuthorizedPedometer) {
            Intent intent = new Intent();
            intent.setClass(this, PedometerSettingsPage.class);
            startActivity(intent);
        } else {
            UpgradeDialog messageBox = new UpgradeDialog(this);
            messageBox.show();
        }
    }
    
    /**
     * Occurs on weekly summary settings click
     * @param view - on which event happen
     */
    public void onWeeklySummaryClick(View view) {
        // Same gating as the pedometer entry, using the WeeklySummary feature.
        boolean isAuthorizedWeeklySummary = FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.WeeklySummary, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext()));
        if (isAuthorizedWeeklySummary) {
            Intent intent = new Intent();
            // intent will be fired from the current activity (this) to SummaryPage
            intent.setClass(this, SummaryPage.class);
            // start method is doing navigation
            startActivity(intent);
        } else {
            UpgradeDialog messageBox = new UpgradeDialog(this);
            messageBox.show();
        }
    }
    
    /**
     * Occurs when user clicks on the SyncButton
     * @param view - on which event happen
     */
    public void onySyncClick(View view) {
        Intent intent = new Intent();
        intent.setClass(this, SyncronizationPage.class);
        startActivity(intent);
    }
    
    /**
     * Occurs when user clicks on the more settings button
     * @param view - on which event happen
     */
    public void onMoreSettingsClick(View view) {
        Intent intent = new Intent();
        intent.setClass(this, MoreSettingsPage.class);
        startActivity(intent);
    }
    
    /**
     * Occurs when user clicks on the name of the information slide
     * @param view - on which event happen
     */
    public void onInfoSlideClick(View view) {
        Intent intent = new Intent();
        intent.setClass(this, InfoSlidePage.class);
        startActivity(intent);
    }
    
    /**
     * Occurs when user clicks on the patient information button
     * @param view - on which event happen
     */
    public void onPatientInformationClick(View view) {
        Intent intent = new Intent();
        intent.setClass(this, PatientInformationSettingsPage.class);
        startActivity(intent);
    }
    
    
    /**
     * Occurs when user clicks on the copy DB button
     * @param view - on which event happen
     */
    public void onDBClick(View view) {
        Intent intent = new Intent();
        intent.setClass(this, CopyDBToSdCard.class);
        startActivity(intent);
    }
    
    /**
     * Occurs when user clicks on the about button
     * @param view - on which event happen
     */
    public void onAboutClick(View view) {
        Intent intent = new Intent();
        intent.setClass(this, AboutPage.class);
        startActivity(intent);
    }

}
