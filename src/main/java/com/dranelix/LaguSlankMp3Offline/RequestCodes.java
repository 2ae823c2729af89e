package com.dranelix.LaguSlankMp3Offline;

/**
 * Hands out request codes, a new one on each call, so PendingIntents do not replace each other.
 */
public final class RequestCodes
{
    private static int lastCode = 0;

    private RequestCodes()
    {
    }

    public static synchronized int next()
    {
        lastCode++;
        return lastCode;
    }
}
