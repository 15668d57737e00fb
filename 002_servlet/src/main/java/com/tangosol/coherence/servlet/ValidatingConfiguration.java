package com.tangosol.coherence.servlet;

/**
* Configuration interface that can check compatibility with another
* configuration.
*/
interface ValidatingConfiguration
    {
    /**
    * Return a non-null error message if the passed configuration is not
    * compatible with this configuration, else return null.
    *
    * @param col  the configuration to test for compatibility, or null
    *
    * @return the non-null error message if the passed configuration is not
    *         compatible with this configuration, else return null
    */
    public String checkCompatible(ValidatingConfiguration col);
    }
