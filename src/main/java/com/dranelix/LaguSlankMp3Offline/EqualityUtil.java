package com.dranelix.LaguSlankMp3Offline;

public final class EqualityUtil
{
    private EqualityUtil()
    {
    }

    /**
     * Two nulls are equal; a null and a non-null are not.
     */
    public static boolean areEqual(Object a, Object b)
    {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
