/*
 * Base class whose plain-string overloads wrap the key in a RemoteConfigKey and pass it on to the
 * abstract overloads that subclasses implement. It also offers a static random test that hits with
 * a given percent chance.
 */
package com.welvelix.common;

import java.util.Random;

public abstract class RemoteConfigController {
    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    public String getString(String key, String defaultValue) {
        RemoteConfigKey remoteConfigKey = new RemoteConfigKey(key);
        return getString(remoteConfigKey, defaultValue);
    }

    public abstract String getString(RemoteConfigKey remoteConfigKey, String defaultValue);

    public String[] getStringArray(String key, String[] defaultValue) {
        RemoteConfigKey remoteConfigKey = new RemoteConfigKey(key);
        return getStringArray(remoteConfigKey, defaultValue);
    }

    public abstract String[] getStringArray(RemoteConfigKey remoteConfigKey, String[] defaultValue);

    public long getLong(String key, long defaultValue) {
        RemoteConfigKey remoteConfigKey = new RemoteConfigKey(key);
        return getLong(remoteConfigKey, defaultValue);
    }

    public abstract long getLong(RemoteConfigKey remoteConfigKey, long defaultValue);

    /**
     * The percentage is out of 100. Values of 0 or less never hit, and values of 100 or more
     * always hit.
     */
    public static boolean hitOrNotByPercentage(float percentage) {
        if (percentage <= 0) {
            return false;
        }

        // Small percentages get a larger denominator so they keep precision. For 0.05, log10 gives
        // -1.301, so number is -130 and the offset is ceil(1.30) = 2. The denominator is then 10^2
        // * 100 = 10000 and the numerator is (int)(0.05 * 100) = 5, so 5 in 10000 draws hit, which
        // is 0.05%.
        if (percentage < 0.1) {
            // 1. Format the input to 2 digits
            // 2. Get its most significant decimal offset
            double number = (int) (Math.log10(percentage) * 100);
            int offsetOfMostSignificantDecimal = (int) Math.ceil(Math.abs(number / 100));

            //  3. Compute the denominator
            int denominator = (int) Math.pow(10, offsetOfMostSignificantDecimal) * 100;
            Random generator = new Random();
            // 4. Generate a random number in range of 1 to denominator
            int instantRandomNumber = generator.nextInt(denominator) + 1;
            gDebug.d("Instant random number is: " + instantRandomNumber + "/" + denominator);
            // 5. Compute the numerator
            int numerator = (int) (percentage * (int) Math.pow(10, offsetOfMostSignificantDecimal));
            gDebug.d("NumberOfPercentage is: " + numerator);
            // 6. Compare instantRandomNumber with numerator(numberOfPercentage)
            if (instantRandomNumber > numerator) {
                return false;
            }
        } else if (percentage < 100) {
            Random generator = new Random();
            // Setup the denominator
            int denominator = 1000;
            int instantRandomNumber = generator.nextInt(denominator) + 1;
            gDebug.d("Instant random number is: " + instantRandomNumber + "/1000");
            if (instantRandomNumber > (percentage * 10)) {
                return false;
            }
        }

        return true;
    }

}
