/*
 * Builds an about screen whose layout depends on the configuration. The base page's onCreate calls
 * loadViews and then loadData, unless a logout is in progress. loadViews shows either the MRN rows
 * or the food-source rows and fills in the version. loadData fills the MRN for the EMRPatient role
 * and picks a food-source label from a stored setting. reloadData is empty, so day-shift and
 * meter-download reloads leave the page unchanged.
 */
package com.elrora.mmm.action;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.elrora.configuration.SystemConfigurations;
import com.elrora.configuration.SystemRoles;
import com.elrora.data.CountryDatabaseSelection;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;

public class AboutPage extends ApplicationPage {
	
	private TextView versionVal;
	private TextView mrnVal;
	private TextView foodDbVal;
	private PatientDBHelper patientDB;

	
	@Override
	protected void loadViews() {
		// A ClinicalStudy configuration shows the MRN label, its value and the app name. Any other
		// configuration shows the food-source label, its value and the logotype instead.
		boolean clinicResearchConfiguration = MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy);
		setContentView(R.layout.about_page);
		versionVal = (TextView) findViewById(R.id.about_version_val);
		mrnVal = (TextView) findViewById(R.id.about_mrn_val);
		foodDbVal = (TextView) findViewById(R.id.about_food_source_val);
		mrnVal.setVisibility(clinicResearchConfiguration ? View.VISIBLE : View.GONE);
		foodDbVal.setVisibility(clinicResearchConfiguration ? View.GONE : View.VISIBLE);
		this.findViewById(R.id.about_mrn).setVisibility(clinicResearchConfiguration ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.about_food_source_label).setVisibility(clinicResearchConfiguration ? View.GONE : View.VISIBLE);
		this.findViewById(R.id.about_app_name).setVisibility(clinicResearchConfiguration ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.about_logotype_image).setVisibility(!clinicResearchConfiguration ? View.VISIBLE : View.GONE);

		// The suffix is appended with no space, so a version name of 2.0 in debug mode shows as
		// 2.0(Debug).
		versionVal.setText(getAppVersion() + (MMMApplication.getConfiguration().isDebug() ? "(Debug)" :""));
	}
	
	/**
	 * Get app version
	 * 
	 * @return the version name, or an empty string if it cannot be read
	 */
	private String getAppVersion() {
		String versionNr = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionNr = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionNr;
	}

	@Override
	protected void loadData() {
		patientDB = PatientDBHelper.getInstance(this.getApplicationContext(), MMMApplication.getConfiguration());

		// Other roles never set the MRN text, so it keeps whatever the layout defines.
		if (MMMApplication.getConfiguration().getCurrentRole(getApplicationContext()) == SystemRoles.EMRPatient) {
			mrnVal.setText(patientDB.getPatientMrn());
		}
		
		// The stored setting is cast to int before the key lookup. Only Sweden and Uk set a label;
		// any other key leaves the layout's text.
		switch (CountryDatabaseSelection.getFirstKey((int) patientDB.selectSetting(SettingType.CountryDatabaseSelection))) {
			case Sweden:
				foodDbVal.setText(R.string.about_food_source_lmv_val); 
				break;
			case Uk:
				foodDbVal.setText(R.string.about_food_source_cof_ids_val);
				break;
			default:
				break;
		}
	}

	@Override
	protected void reloadData() {
	}

}
