/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Lvar (not Oracle's code):
* a declaration of a local variable of two slots.
*/
package com.tangosol.dev.assembler;

/**
* Declares a local variable (two slots) in the current scope.
*/
public class Lvar
        extends Var
    {
    public Lvar(String sName)
        {
        super(sName, 2);
        }
    }
