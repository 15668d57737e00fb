/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Avar (not Oracle's code):
* a declaration of a local variable of one slot.
*/
package com.tangosol.dev.assembler;

/**
* Declares a local variable (one slot) in the current scope.
*/
public class Avar
        extends Var
    {
    public Avar(String sName)
        {
        super(sName, 1);
        }
    }
