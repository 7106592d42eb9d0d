package com.selratia.assil_new;

/** How a screen's tracks are played: streamed from where they are. */
public enum PlayerType {
    STREAM
}
