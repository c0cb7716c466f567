package com.lordara.core.e2e;

import com.lordara.license.crypto.E2ERandom;

/** The E2E table's seeded generator: the same sequence as the keypad's E2ERandom for the same seed. */
public class IniPluginE2ERandom extends E2ERandom {
}
