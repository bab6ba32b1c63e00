package com.belbetec.bestkaraokenewpllapa;

// How podcast episodes are played.
public enum PlayerType {
    STREAM
}
