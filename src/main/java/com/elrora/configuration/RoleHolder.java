package com.elrora.configuration;

public class RoleHolder
{
    /**
     * Integer.MAX_VALUE marks "no limit". Adding it to a day count overflows int, so compare
     * against it rather than computing with it.
     */
    public static final int InfiniteDayLimitation = Integer.MAX_VALUE;

    private final SystemRoles systemRole;

    private final int dayLimitation;

    /**
     * Without a day count, the role has the feature with no time limit.
     */
    public RoleHolder(final SystemRoles systemRole)
    {
        this(systemRole, InfiniteDayLimitation);
    }

    /**
     * Creates an object holding a role for an available feature that is bound to a limitation
     * in days compared to current date.
     *
     * @param systemRole
     *         The role for which the available feature has to be used in this context (only)
     * @param dayLimitation
     *         Number of days the feature is limited to for the role. If
     *         no limit, RoleHolder.InfiniteDayLimitation should be used.
     */
    public RoleHolder(final SystemRoles systemRole, final int dayLimitation)
    {
        this.systemRole = systemRole;
        this.dayLimitation = dayLimitation;
    }

    public SystemRoles getRole()
    {
        return systemRole;
    }

    public int getDayLimitation()
    {
        return this.dayLimitation;
    }

}
