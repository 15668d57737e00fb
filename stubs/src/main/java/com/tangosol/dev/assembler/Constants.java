/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Constants (not Oracle's code):
* the constants interface the installer's patches implement; the
* installer itself names none of its members.
*/
package com.tangosol.dev.assembler;

/**
* Constants of the class file format.
*/
public interface Constants
    {
    }
