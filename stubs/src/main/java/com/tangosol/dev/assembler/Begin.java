/*
* Stand-in for Coherence's com.tangosol.dev.assembler.Begin (not Oracle's code):
* opens a variable scope.
*/
package com.tangosol.dev.assembler;

/**
* Opens a scope: variables declared until the matching End share it.
*/
public class Begin
        extends Op
    {
    public Begin()
        {
        }

    void assemble(CodeAttribute code)
        {
        code.begin();
        }
    }
