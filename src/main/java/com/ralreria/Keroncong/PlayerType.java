package com.ralreria.Keroncong;

/**
 * Kind of player; the ordinal travels in the PLAYER_TYPE extras (always 0).
 */
public enum PlayerType {
	STREAM
}
