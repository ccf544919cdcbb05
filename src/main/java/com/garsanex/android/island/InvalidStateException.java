/*
 * Unchecked exception for an invalid state; each constructor passes its message and cause straight
 * to RuntimeException.
 */
package com.garsanex.android.island;

public class InvalidStateException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public InvalidStateException()
    {
        super();
    }
    
    public InvalidStateException(String msg)
    {
        super(msg);
    }
    
    public InvalidStateException(Throwable tr)
    {
        super(tr);
    }
    
    public InvalidStateException(String msg, Throwable tr)
    {
        super(msg, tr);
    }
}
