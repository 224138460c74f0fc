package com.elrora.configuration;

/**
 * The product variant a build runs as; Standard is the ordinary product.
 */
public enum SystemConfigurations
{
    Standard,
    Minisystem,
    MinisystemClinic,
    ClinicalStudy
}
