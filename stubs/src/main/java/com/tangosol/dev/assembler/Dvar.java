/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Dvar (not Oracle's code):
* a declaration of a local variable of two slots.
*/
package com.tangosol.dev.assembler;

/**
* Declares a local variable (two slots) in the current scope.
*/
public class Dvar
        extends Var
    {
    public Dvar(String sName)
        {
        super(sName, 2);
        }
    }
