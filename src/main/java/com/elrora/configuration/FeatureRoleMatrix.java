/*
 * Keeps one shared table, built once, that maps every SystemFeature value to the roles allowed to
 * use it. Each role is wrapped in a RoleHolder that carries an optional day limit. getInstance
 * creates the table on its first call. isAuthorized gives a yes/no answer for a feature and role,
 * while getFeatureInformation returns the matching RoleHolder so callers can also read its day
 * limit. After construction the map and its lists are never changed, because nothing outside the
 * constructor writes to them.
 */
package com.elrora.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class defines allowed and disallowed features for the different roles.
 */
public class FeatureRoleMatrix
{
    /**
     * Shared by all callers and null until the first getInstance call.
     */
    private static FeatureRoleMatrix instance;

    /**
     * Keyed by feature; each list holds at most one RoleHolder per role, and a role absent from a
     * feature's list has no access to that feature.
     */
    private final HashMap< SystemFeature, List< RoleHolder > > featureMap;

    private FeatureRoleMatrix()
    {
        // Every SystemFeature value must get an entry here, because isAuthorized walks the
        // looked-up list without a null check and would throw NullPointerException for a feature
        // left out.
        featureMap = new HashMap< SystemFeature, List< RoleHolder > >();

        // Reassigned to a new ArrayList before each feature, so every feature owns a separate
        // list.
        List< RoleHolder > roleList;

        roleList = new ArrayList< RoleHolder >();
        // The one-argument RoleHolder constructor sets the day limit to InfiniteDayLimitation,
        // which is Integer.MAX_VALUE, so this role has no day limit for the feature.
        roleList.add(new RoleHolder(SystemRoles.EMRPatient));
        roleList.add(new RoleHolder(SystemRoles.LimitedPatient));
        roleList.add(new RoleHolder(SystemRoles.Patient));

        featureMap.put(SystemFeature.ActiveFeedbackInput, roleList);

        roleList = new ArrayList< RoleHolder >();
        roleList.add(new RoleHolder(SystemRoles.EMRPatient));
        // LimitedPatient gets this feature only with a 7-day limit, so
        // getFeatureInformation(WeeklySummary, LimitedPatient) returns this holder and its
        // getDayLimitation() is 7.
        roleList.add(new RoleHolder(SystemRoles.LimitedPatient, 7));
        roleList.add(new RoleHolder(SystemRoles.Patient));

        featureMap.put(SystemFeature.WeeklySummary, roleList);

        roleList = new ArrayList<RoleHolder>();
        roleList.add(new RoleHolder(SystemRoles.EMRPatient));
        // LimitedPatient gets a 30-day limit on several features below, while MeterDownload,
        // Reminders and similar entries list it with no limit.
        roleList.add(new RoleHolder(SystemRoles.LimitedPatient, 30));
        roleList.add(new RoleHolder(SystemRoles.Patient));

        featureMap.put(SystemFeature.Food, roleList);

        roleList = new ArrayList<RoleHolder>();

        roleList.add(new RoleHolder(SystemRoles.EMRPatient));
        roleList.add(new RoleHolder(SystemRoles.LimitedPatient, 30));
        roleList.add(new RoleHolder(SystemRoles.Patient));

        featureMap.put(SystemFeature.GoalHandlingBg, roleList);

        roleList = new ArrayList<RoleHolder>();
        roleList.add(new RoleHolder(SystemRoles.EMRPatient));
        roleList.add(new RoleHolder(SystemRoles.LimitedPatient, 30));
        roleList.add(new RoleHolder(SystemRoles.Patient));

        featureMap.put(SystemFeature.GoalHandlingWeight, roleList);

        // LimitedPatient is left out for Insulin and Medicine, so isAuthorized returns false for
        // that role on both features.
        roleList = new ArrayList<RoleHolder>();
        roleList.add(new RoleHolder(SystemRoles.EMRPatient));
        roleList.add(new RoleHolder(SystemRoles.Patient));

        featureMap.put(SystemFeature.Insulin, roleList);

        roleList = new ArrayList<RoleHolder>();
        roleList.add(new RoleHolder(SystemRoles.EMRPatient));
        roleList.add(new RoleHolder(SystemRoles.Patient));

        featureMap.put(SystemFeature.Medicine, roleList);

        roleList = new ArrayList<RoleHolder>();
        roleList.add(new RoleHolder(SystemRoles.EMRPatient));
        roleList.add(new RoleHolder(SystemRoles.LimitedPatient));
        roleList.add(new RoleHolder(SystemRoles.Patient));

        featureMap.put(SystemFeature.MeterDownload, roleList);

        roleList = new ArrayList<RoleHolder>();
        roleList.add(new RoleHolder(SystemRoles.EMRPatient));
        roleList.add(new RoleHolder(SystemRoles.LimitedPatient, 30));
        roleList.add(new RoleHolder(SystemRoles.Patient));

        featureMap.put(SystemFeature.Mets, roleList);

        roleList = new ArrayList<RoleHolder>();
        roleList.add(new RoleHolder(SystemRoles.EMRPatient));
        roleList.add(new RoleHolder(SystemRoles.LimitedPatient));
        roleList.add(new RoleHolder(SystemRoles.Patient));

        featureMap.put(SystemFeature.MultiPhoneSupport, roleList);

        roleList = new ArrayList<RoleHolder>();
        roleList.add(new RoleHolder(SystemRoles.EMRPatient));
        roleList.add(new RoleHolder(SystemRoles.LimitedPatient));
        roleList.add(new RoleHolder(SystemRoles.Patient));

        featureMap.put(SystemFeature.Pedometer, roleList);

        roleList = new ArrayList<RoleHolder>();
        roleList.add(new RoleHolder(SystemRoles.EMRPatient));
        roleList.add(new RoleHolder(SystemRoles.LimitedPatient));
        roleList.add(new RoleHolder(SystemRoles.Patient));

        featureMap.put(SystemFeature.Reminders, roleList);

        roleList = new ArrayList<RoleHolder>();
        roleList.add(new RoleHolder(SystemRoles.EMRPatient));
        roleList.add(new RoleHolder(SystemRoles.LimitedPatient));
        roleList.add(new RoleHolder(SystemRoles.Patient));

        featureMap.put(SystemFeature.Settings, roleList);

        roleList = new ArrayList<RoleHolder>();
        roleList.add(new RoleHolder(SystemRoles.EMRPatient));
        roleList.add(new RoleHolder(SystemRoles.LimitedPatient));
        roleList.add(new RoleHolder(SystemRoles.Patient));

        featureMap.put(SystemFeature.Synchronization, roleList);

        roleList = new ArrayList<RoleHolder>();
        roleList.add(new RoleHolder(SystemRoles.EMRPatient));
        roleList.add(new RoleHolder(SystemRoles.LimitedPatient, 30));
        roleList.add(new RoleHolder(SystemRoles.Patient));

        featureMap.put(SystemFeature.HomePage, roleList);

        roleList = new ArrayList<RoleHolder>();
        roleList.add(new RoleHolder(SystemRoles.EMRPatient));
        roleList.add(new RoleHolder(SystemRoles.LimitedPatient, 30));
        roleList.add(new RoleHolder(SystemRoles.Patient));

        featureMap.put(SystemFeature.BloodGlucoseInput, roleList);

        roleList = new ArrayList<RoleHolder>();
        roleList.add(new RoleHolder(SystemRoles.EMRPatient));
        roleList.add(new RoleHolder(SystemRoles.LimitedPatient, 30));
        roleList.add(new RoleHolder(SystemRoles.Patient));

        featureMap.put(SystemFeature.HeartRelatedInput, roleList);

        roleList = new ArrayList<RoleHolder>();
        roleList.add(new RoleHolder(SystemRoles.EMRPatient));
        roleList.add(new RoleHolder(SystemRoles.LimitedPatient, 30));
        roleList.add(new RoleHolder(SystemRoles.Patient));

        featureMap.put(SystemFeature.WeightInput, roleList);

        roleList = new ArrayList<RoleHolder>();
        roleList.add(new RoleHolder(SystemRoles.EMRPatient));
        roleList.add(new RoleHolder(SystemRoles.LimitedPatient));
        roleList.add(new RoleHolder(SystemRoles.Patient));

        featureMap.put(SystemFeature.SettingsPatientInformation, roleList);

    }

    /**
     * Synchronized on the class so that two threads making the first call cannot each build a
     * table; later calls return the stored instance.
     */
    public synchronized static FeatureRoleMatrix getInstance()
    {
        if (instance == null)
        {
            instance = new FeatureRoleMatrix();
        }

        return instance;
    }

    /** Returns info for the specified combination of feature and role.*/
    public RoleHolder getFeatureInformation(final SystemFeature systemFeature, final SystemRoles systemRole)
    {
        // Stays null when the feature has no entry or the role is not listed, for example Insulin
        // with LimitedPatient, so callers must check for null before reading the day limit.
        RoleHolder roleHolder = null;

        // HashMap.get returns null for a null feature or for a feature without an entry, and the
        // loop below is then skipped.
        final List< RoleHolder > roleHolders = featureMap.get(systemFeature);

        if (roleHolders != null)
        {
            for (RoleHolder entry : roleHolders)
            {
                // For enum constants equals behaves like identity, and a null systemRole matches
                // nothing; the first match wins.
                if (entry.getRole().equals(systemRole))
                {
                    roleHolder = entry;
                    break;
                }
            }
        }
        return roleHolder;
    }

    /**
     * Ignores the day limit: a LimitedPatient listed with a 30-day limit still gets true, so
     * callers that need the limit use getFeatureInformation.
     */
    public boolean isAuthorized(final SystemFeature feature, final SystemRoles role)
    {
        boolean matchRole = false;
        final List<RoleHolder> roleHolders = this.featureMap.get(feature);

        // roleHolders is not checked for null, so a null feature or one without a map entry throws
        // NullPointerException here.
        for (RoleHolder roleHolder : roleHolders)
        {
            if (roleHolder.getRole() == role)
            {
                matchRole = true;
                break;
            }
        }

        // Also false for a role that appears in no list, such as SystemRoles.Unknown.
        return matchRole;
    }

}
