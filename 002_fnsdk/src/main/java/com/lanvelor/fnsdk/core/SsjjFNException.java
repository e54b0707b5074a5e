/*
 * Defines the SDK's checked exception, which wraps a message or cause and an optional integer
 * status code that callers read with getStatusCode.
 */
package com.lanvelor.fnsdk.core;

public class SsjjFNException extends Exception
{
    /**
     * Stays -1 unless a constructor that takes a status code is used or setStatusCode is called.
     */
    private int statusCode = -1;

    public SsjjFNException(String msg)
    {
        super(msg);
    }

    public SsjjFNException(Exception causingException)
    {
        super(causingException);
    }

    public SsjjFNException(String msg, int statusCode)
    {
        super(msg);
        this.statusCode = statusCode;
    }

    public SsjjFNException(String msg, Exception causingException)
    {
        super(msg, causingException);
    }

    public SsjjFNException(String msg, Exception causingException, int statusCode)
    {
        super(msg, causingException);
        this.statusCode = statusCode;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public SsjjFNException()
    {
    }

    public SsjjFNException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public SsjjFNException(Throwable cause)
    {
        super(cause);
    }

    public SsjjFNException(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }
}
