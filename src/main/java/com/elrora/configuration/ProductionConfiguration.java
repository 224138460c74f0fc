/*
 * Builds the configuration the application runs with: every service endpoint is the server address
 * from system properties plus a fixed path. The public constructor reads the properties and hands
 * them to the private one, which derives the endpoints and passes them to the base Configuration.
 * The role is later fetched from the server with the stored credentials.
 */
package com.elrora.configuration;

import android.content.Context;
import android.util.Pair;

import com.elrora.data.ServerCommunication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configuration the application runs with. Every service URL is built from one server
 * address, the system property "mmm.server.url", which defaults to this machine. The properties
 * "mmm.configuration" and "mmm.system.configuration" name the build and the product variant,
 * Production and Standard unless given.
 */
public class ProductionConfiguration extends Configuration
{
    public static final String ServerUrlProperty = "mmm.server.url";

    public static final String DefaultServerUrl = "http://127.0.0.1:8765";

    public static final String ConfigurationProperty = "mmm.configuration";

    public static final String SystemConfigurationProperty = "mmm.system.configuration";

    /**
     * Read once per instance when it is constructed; a property value that names no constant makes
     * Enum.valueOf throw IllegalArgumentException, so construction fails.
     */
    private final SystemConfigurations systemConfiguration =
        SystemConfigurations.valueOf(System.getProperty(SystemConfigurationProperty, SystemConfigurations.Standard.name()));

    private static final String ConfigurationFilename = "mmm.properties";

    private static final Logger LOG = LoggerFactory.getLogger(ProductionConfiguration.class);

    public ProductionConfiguration(final Context context)
    {
        // An unknown build name fails the same way, through Configurations.valueOf.
        this(System.getProperty(ServerUrlProperty, DefaultServerUrl),
             Configurations.valueOf(System.getProperty(ConfigurationProperty, Configurations.Production.name())),
             context);
    }

    private ProductionConfiguration(final String server, final Configurations configuration, final Context context)
    {
        super(configuration,
              SystemRoles.LimitedPatient,
              server,
              server + "/version",
              server + "/installation",
              server + "/sync",
              server + "/createuser",
              ConfigurationFilename,
              server + "/role",
              server + "/upgrade",
              server + "/conditions",
              server + "/mobiledoor",
              server + "/approve",
              context);
    }

    @Override
    public SystemConfigurations getSystemConfiguration()
    {
        return systemConfiguration;
    }

    @Override
    protected String getRoleFromServer(final Context context)
    {
        final Pair<String, String> credentials = readCredentials(context);
        // The stored credential pair's first and second values go to the server call together with
        // this configuration.
        return ServerCommunication.getSystemRole(credentials.first, credentials.second, this);
    }

    @Override
    protected Logger getLogger()
    {
        return LOG;
    }
}
