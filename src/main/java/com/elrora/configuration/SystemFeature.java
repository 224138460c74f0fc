/*
 * Names the features whose access FeatureRoleMatrix grants per role; each value needs a matching
 * entry in that matrix.
 */
package com.elrora.configuration;

public enum SystemFeature
{
    Food,
    Mets,
    GoalHandlingWeight,
    GoalHandlingBg,
    HomePage,
    Reminders,
    Synchronization,
    Medicine,
    Insulin,
    MeterDownload,
    Settings,
    Pedometer,
    ActiveFeedbackInput,
    WeeklySummary,
    MultiPhoneSupport,
    // Input forms
    BloodGlucoseInput,
    HeartRelatedInput,
    WeightInput,
    // Settings
    SettingsPatientInformation
}
