package com.sylalor.sahih16;

/** How the player reaches a track. */
public enum PlayerType {
	STREAM
}
