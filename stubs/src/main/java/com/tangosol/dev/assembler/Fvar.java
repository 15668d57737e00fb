/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Fvar (not Oracle's code):
* a declaration of a local variable of one slot.
*/
package com.tangosol.dev.assembler;

/**
* Declares a local variable (one slot) in the current scope.
*/
public class Fvar
        extends Var
    {
    public Fvar(String sName)
        {
        super(sName, 1);
        }
    }
