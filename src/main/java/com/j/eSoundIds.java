/*
 * Keys under which SoundSystem stores and plays its loaded samples.
 */
package com.j;

public enum eSoundIds {
	eSound_Tick,
	eSound_Bleep
};
