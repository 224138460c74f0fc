package com.elrora.configuration;

/**
 * The roles a user can have. The string form is stored in the properties file and matched
 * exactly against the role the server returns, so each must be unique.
 */
public enum SystemRoles
{
    EMRPatient("EMRPatient"),
    LimitedPatient("LimitedPatient"),
    Patient("Patient"),
    Unknown("Unknown");

    private final String roleStringRepresentation;

    SystemRoles(final String roleStringRepresentation)
    {
        this.roleStringRepresentation = roleStringRepresentation;
    }

    public String getRoleStringRepresentation()
    {
        return roleStringRepresentation;
    }
}
