package com.elrora.configuration;

import android.content.Context;
import android.util.Pair;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * Reads and stores persistent configuration data like credentials and the current role in a
 * local property file, and gives access to the configured service URLs.
 *
 * The system has four configurations: Debug, Sprint, Staging and Production.
 *
 * The default system role is used until a role has been stored.
 */
public abstract class Configuration
{
    /** Separate from the current role. */
    public enum Configurations
    {
        Debug,
        Sprint,
        Staging,
        Production
    }

    public abstract SystemConfigurations getSystemConfiguration();

    private static final String UsernameKey = "login";

    private static final String PasswordKey = "password";

    private static final String RoleKey = "ConfigurationRoleKey";

    private static final String ConfigFileComment = "application properties";

    private final Properties properties;

    private final String configurationFilename;

    private final String baseUrl;

    private final String getSoftwareVersionUrl;

    private final String installationVersionUrl;

    private final String synchronizationUrl;

    private final String createUserUrl;

    private final String systemRoleUrl;

    private final String upgradeUrlFormatString;

    private final String checkConditionApprovalUrl;

    private final String mobileDoorUrl;

    private final String approveLatestUserAgreement;

    private final Configurations currentConfiguration;

    protected Configuration(final Configurations currentRole,
                            final SystemRoles defaultRole,
                            final String baseUrl,
                            final String getSoftwareVersionUrl,
                            final String installationVersionUrl,
                            final String synchronizationUrl,
                            final String createUserUrl,
                            final String configurationFilename,
                            final String systemRoleUrl,
                            final String upgradeUrlFormatString,
                            final String checkConditionApprovalUrl,
                            final String mobileDoorUrl,
                            final String approveLatestAgreementUrl,
                            final Context context)
    {
        this.properties = new Properties();
        this.currentConfiguration = currentRole;
        this.baseUrl = baseUrl;
        this.getSoftwareVersionUrl = getSoftwareVersionUrl;
        this.installationVersionUrl = installationVersionUrl;
        this.synchronizationUrl = synchronizationUrl;
        this.createUserUrl = createUserUrl;
        this.configurationFilename = configurationFilename;
        this.systemRoleUrl = systemRoleUrl;
        this.upgradeUrlFormatString = upgradeUrlFormatString;
        this.checkConditionApprovalUrl = checkConditionApprovalUrl;
        this.mobileDoorUrl = mobileDoorUrl;
        this.approveLatestUserAgreement = approveLatestAgreementUrl;
        // Defaults go in before the file is read, so any values loaded from the file replace them.
        // Keys missing from the file keep these defaults, which means the later toString calls
        // never see null.
        this.properties.put(UsernameKey, "");
        this.properties.put(PasswordKey, "");
        this.properties.put(RoleKey, defaultRole.getRoleStringRepresentation());
        updateProperties(context);
        // Writing back right away leaves a file on disk even on first start, holding at least the
        // defaults.
        storeProperties(context);
    }

    /**
     * This compares the build configuration passed to the constructor, not the stored user role.
     */
    public final boolean isDebug()
    {
        return currentConfiguration == Configurations.Debug;
    }

    /**
     * Matching is exact and case-sensitive on the string form. No match, including null input,
     * yields Unknown. If two roles shared a string, the last one in declaration order would win.
     */
    private static SystemRoles getRoleFromString(final String roleStringRepresentation)
    {
        SystemRoles theRole = SystemRoles.Unknown;

        for (SystemRoles role : SystemRoles.values())
        {
            if (role.getRoleStringRepresentation().equals(roleStringRepresentation))
            {
                theRole = role;
            }
        }

        return theRole;
    }

    /**
     * On first start the file does not exist yet. The FileNotFoundException is an IOException, so
     * it is only printed and the in-memory values stay as they were. Loading only adds or replaces
     * keys and never removes them.
     */
    private void updateProperties(final Context context)
    {
        try
        {
            final InputStream is = context.getApplicationContext().openFileInput(configurationFilename);
            try
            {
                this.properties.load(is);
            }
            finally
            {
                is.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * This overwrites the whole file with every key held in memory. Failures are printed and
     * ignored, so memory may then differ from disk.
     */
    private void storeProperties(final Context context)
    {
        // Store back the file to disk.
        FileOutputStream fos = null;

        try
        {
            fos = context.openFileOutput(configurationFilename, Context.MODE_PRIVATE);

            try
            {
                this.properties.store(fos, ConfigFileComment);
                fos.flush();
            }
            finally
            {
                fos.close();
            }
        }
        catch (final FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the locally stored role.
     *
     * @param context
     *         Context to be able to read the file
     * @return The current role
     */
    public final SystemRoles getCurrentRole(final Context context)
    {
        // The file is re-read first so the result reflects what is on disk, not only this object's
        // memory.
        updateProperties(context);
        return getRoleFromString(properties.get(RoleKey).toString());
    }

    /**
     * Updates the locally stored role with the role returned from the server.
     */
    public final void updateCurrentRole(final Context context)
    {
        final String roleFromServer = getRoleFromServer(context);
        final SystemRoles theRole = getRoleFromString(roleFromServer);

        /* If an invalid role is returned, don't update role. */
        if(theRole != SystemRoles.Unknown)
        {
            properties.put(RoleKey, theRole.getRoleStringRepresentation());
            storeProperties(context);
        }
        else
        {
            // Don't alter my role
            getLogger().warn("Unknown role from server: '{}'.", roleFromServer);
        }
    }

    /**
     * Stores user credentials in the local property file.
     *
     * @param username
     *         Username to use for the services. Null is stored as empty.
     * @param password
     *         Password to use for the services. Null is stored as empty.
     */
    public final void writeCredentials(final Context context, final String username, final String password)
    {
        // Properties is a Hashtable and throws NullPointerException on null values, so null is
        // stored as an empty string. readCredentials then returns "" rather than null.
        properties.put(UsernameKey, (username == null ? "" : username));
        properties.put(PasswordKey, (password == null ? "" : password));

        // Only the username goes to the log; the password is never passed to it.
        getLogger().debug("Writing credentials. Username is '{}'.", username);

        storeProperties(context);
    }

    /**
     * Reads user credentials from the local property file.
     *
     * @param context
     *         The context for the operation
     * @return Pair of strings containing, left: username and right: password.
     */
    public final Pair<String, String> readCredentials(final Context context)
    {
        // Both keys are always present from the constructor defaults, so toString never runs on
        // null here.
        updateProperties(context);
        final Pair<String, String> retval = new Pair<String, String>(properties.get(UsernameKey).toString(),
                                                                     properties.get(PasswordKey).toString());
        return retval;
    }

    public final String getBaseUrl()
    {
        return baseUrl;
    }

    public final String getGetSoftwareVersionUrl()
    {
        return this.getSoftwareVersionUrl;
    }

    public final String getInstallationVersionUrl()
    {
        return this.installationVersionUrl;
    }

    public final String getSynchronizationUrl()
    {
        return this.synchronizationUrl;
    }

    public final String getCreateUserUrl()
    {
        return this.createUserUrl;
    }

    public final String getSystemRoleUrl()
    {
        return this.systemRoleUrl;
    }

    /**
     * The format string is returned unfilled; callers supply any arguments.
     */
    public final String getUpgradeUrl(final Context context)
    {
        return upgradeUrlFormatString;
    }

    public final String getCheckConditionApprovalUrl()
    {
        return this.checkConditionApprovalUrl;
    }

    public final String getApproveLatestUserAgreementUrl()
    {
        return this.approveLatestUserAgreement;
    }

    public final String getMobileDoorUrl()
    {
        return this.mobileDoorUrl;
    }

    /**
     * Returns the role for the current stored user.
     *
     * @param context
     *         Context
     * @return Role of the user
     */
    protected abstract String getRoleFromServer(final Context context);

    protected abstract Logger getLogger();
}
