package com.dranelix.LaguSlankMp3Offline;

/**
 * How the player gets its audio.
 */
public enum PlayerType
{
    STREAM
}
