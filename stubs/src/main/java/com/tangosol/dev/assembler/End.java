/*
* Stand-in for Coherence's com.tangosol.dev.assembler.End (not Oracle's code):
* closes the variable scope the last Begin opened.
*/
package com.tangosol.dev.assembler;

/**
* Closes the current scope; its variables' slots become free again.
*/
public class End
        extends Op
    {
    public End()
        {
        }

    void assemble(CodeAttribute code)
        {
        code.end();
        }
    }
