/*
 * Holds only an empty nested base class with a public no-argument constructor.
 */
package com.welvelix.common.util.roms;

/**
 * Holds the base of the per-ROM utilities such as HuaweiUtils.
 */
public class RomUtilsController {

    public static class BaseRomUtils {
        public BaseRomUtils() {
        }
    }
}
