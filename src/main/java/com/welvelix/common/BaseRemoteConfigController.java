/*
 * Reads remote config values as booleans, longs, strings, string arrays, time periods and integer
 * ranges, each falling back to the caller's default. init wires a fetcher, a value parser and a
 * key finder. Every getter first checks isReady, then asks the key finder for the concrete key
 * string, reads the raw string from the fetcher and lets the parser reject it as a default string.
 * The surviving text is trimmed and either passed through parseRangeOrWeight or split and parsed
 * here. Parse failures here are logged and yield the default value.
 */
package com.welvelix.common;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class BaseRemoteConfigController extends RemoteConfigController {
    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));
    /**
     * Lets the key finder ask whether a key exists; it reads this controller's mFetcher at each
     * call rather than a copy taken when the callback was created.
     */
    public final RemoteConfigKeyFinder.RemoteConfigKeyParserCallback mKeyCallback = new RemoteConfigKeyFinder.RemoteConfigKeyParserCallback() {
        @Override
        public boolean doesStringKeyExist(String key) {
            return mFetcher.doesStringKeyExist(key);
        }
    };
    /**
     * Volatile so a thread calling the getters sees instances that init set on another thread; the
     * three fields are written one at a time, which is why isReady checks each for null.
     */
    public volatile RemoteConfigFetcher mFetcher;
    public volatile RemoteConfigKeyFinder mKeyFinder;
    public volatile RemoteConfigValueParser mValueParser;

    /**
     * The new key finder answers existence checks through mKeyCallback, which consults the fetcher
     * assigned on the line above.
     */
    public void init(RemoteConfigFetcher fetcher, RemoteConfigValueParser valueParser) {
        this.mFetcher = fetcher;
        this.mValueParser = valueParser;
        this.mKeyFinder = new RemoteConfigKeyFinder(this.mKeyCallback);
    }

    /**
     * Shares the other controller's instances instead of building new ones; the shared key finder
     * keeps querying the other controller's fetcher through that controller's callback.
     */
    public void init(BaseRemoteConfigController controller) {
        this.mFetcher = controller.mFetcher;
        this.mValueParser = controller.mValueParser;
        this.mKeyFinder = controller.mKeyFinder;
    }

    /**
     * Readiness also depends on the fetcher's own isReady, so a fully wired controller can still
     * report false and make every getter return its default.
     */
    public boolean isReady() {
        return this.mFetcher != null && this.mFetcher.isReady() && this.mValueParser != null && this.mKeyFinder != null;
    }

    /**
     * Only a parsed value of "YES", in any case, gives true and only an empty parsed string gives
     * false; any other text is logged and defaultValue is returned.
     */
    public boolean getBooleanWithYesOrNo(RemoteConfigKey remoteConfigKey, boolean defaultValue) {
        if (isReady()) {
            boolean result = defaultValue;
            String keyStr = this.mKeyFinder.findProperKeyStr(remoteConfigKey);
            if (TextUtils.isEmpty(keyStr)) {
                return defaultValue;
            }
            String value = this.mFetcher.getString(keyStr);
            RemoteConfigValueParser remoteConfigValueParser = this.mValueParser;
            if (!remoteConfigValueParser.isDefaultString(value)) {
                String boolString = remoteConfigValueParser.parseRangeOrWeight(value.trim());
                if ("YES".equalsIgnoreCase(boolString)) {
                    result = true;
                } else if ("".equalsIgnoreCase(boolString)) {
                    result = false;
                } else {
                    RemoteConfigValueParser.gDebug.e("Boolean string " + boolString + ", return default value");
                }
                return result;
            }
            return defaultValue;
        }
        gDebug.w("getBooleanWithYesOrNo. RemoteConfigController is not ready, return default. Key: " + remoteConfigKey + ", defaultValue: " + defaultValue);
        return defaultValue;
    }

    // Items are separated by '|'; an item may carry a "[start,end]" range that must contain the user's fixed random number.
    @Override
    public String[] getStringArray(RemoteConfigKey remoteConfigKey, String[] defaultValue) {
        String[] result = defaultValue;
        if (!isReady()) {
            gDebug.w("getStringArray. RemoteConfigController is not ready, return default. Key: " + remoteConfigKey);
            return defaultValue;
        }
        String keyStr = this.mKeyFinder.findProperKeyStr(remoteConfigKey);
        if (TextUtils.isEmpty(keyStr)) {
            gDebug.d("KeyStr is empty");
            return defaultValue;
        }
        String valueStr = this.mFetcher.getString(keyStr);
        RemoteConfigValueParser remoteConfigValueParser = this.mValueParser;
        if (!remoteConfigValueParser.isDefaultString(valueStr)) {
            String str = valueStr.trim();
            List<String> strList = new ArrayList<>();
            // Example with fixed random number 30: "a|b[0,49]|c[50,99]" yields {"a", "b"}, since
            // "a" has no range, 30 lies in 0..49, and 30 is outside 50..99.
            for (String item : str.split("\\|")) {
                item = item.trim();
                if (!TextUtils.isEmpty(item)) {
                    // Only the first '[' and first ']' are used; a missing ']' or one placed
                    // before '[' makes substring throw, and the catch below drops that item.
                    if (item.contains("[")) {
                        try {
                            String percentageStr = item.substring(item.indexOf("[") + 1, item.indexOf("]"));
                            String[] percentageArray = percentageStr.trim().split(",");
                            boolean isInRange = false;
                            // A range without exactly two comma-separated parts, such as "[5]", is
                            // logged and its item dropped.
                            if (percentageArray.length != 2) {
                                RemoteConfigValueParser.gDebug.e("Cannot get range from " + percentageStr);
                            } else {
                                int start = Integer.valueOf(percentageArray[0].trim()).intValue();
                                int end = Integer.valueOf(percentageArray[1].trim()).intValue();
                                // Both bounds are inclusive, so with number 49 the range "[0,49]"
                                // still matches.
                                if (start <= remoteConfigValueParser.mFixedRandomNumber && end >= remoteConfigValueParser.mFixedRandomNumber) {
                                    isInRange = true;
                                }
                                if (isInRange) {
                                    // Only the text before '[' is kept and it is not trimmed
                                    // again, so "b [0,9]" yields "b ".
                                    strList.add(item.substring(0, item.indexOf("[")));
                                } else {
                                    RemoteConfigValueParser.gDebug.d("User random number doesn't hit. FixedRandomNumber: " + remoteConfigValueParser.mFixedRandomNumber + ", Range: " + percentageStr);
                                }
                            }
                        } catch (Exception ex) {
                            RemoteConfigValueParser.gDebug.e(ex);
                        }
                    } else {
                        strList.add(item);
                    }
                }
            }
            // If every item is filtered out, this returns an empty array, not defaultValue.
            result = strList.toArray(new String[strList.size()]);
        }
        return result;
    }

    @Override
    public long getLong(RemoteConfigKey remoteConfigKey, long defaultValue) {
        long number;
        if (isReady()) {
            // Starting from defaultValue means a failed Long.parseLong below returns the caller's
            // default.
            number = defaultValue;
            String keyStr = this.mKeyFinder.findProperKeyStr(remoteConfigKey);
            // With no matching key string, the raw mKey is read directly as a long from the
            // fetcher, skipping range parsing.
            if (TextUtils.isEmpty(keyStr)) {
                gDebug.d("KeyStr is empty for get long. key: " + remoteConfigKey.toString());
                String directKey = remoteConfigKey.mKey;
                if (!TextUtils.isEmpty(directKey)) {
                    number = this.mFetcher.getLong(directKey);
                    // The fetcher's own default long marks a missing value, so that case falls
                    // through to the caller's defaultValue.
                    if (!(number == this.mFetcher.getDefaultLong())) {
                        return number;
                    }
                }
                return defaultValue;
            }
            String str = this.mFetcher.getString(keyStr);
            RemoteConfigValueParser remoteConfigValueParser = this.mValueParser;
            if (remoteConfigValueParser.isDefaultString(str)) {
                return defaultValue;
            }
            // The parsed text must be a plain decimal long; "10.5" or "5k" throws
            // NumberFormatException and the default is kept.
            String numberStr = remoteConfigValueParser.parseRangeOrWeight(str.trim());
            try {
                number = Long.parseLong(numberStr);
            } catch (NumberFormatException ex) {
                RemoteConfigValueParser.gDebug.e(ex);
            }
            return number;
        }
        gDebug.w("getLong. RemoteConfigController is not ready, return default. Key: " + remoteConfigKey + ", defaultValue:" + defaultValue);
        return defaultValue;
    }

    @Override
    public String getString(RemoteConfigKey remoteConfigKey, String defaultValue) {
        if (isReady()) {
            String keyStr = this.mKeyFinder.findProperKeyStr(remoteConfigKey);
            if (TextUtils.isEmpty(keyStr)) {
                return defaultValue;
            }
            String valueStr = this.mFetcher.getString(keyStr);
            RemoteConfigValueParser remoteConfigValueParser = this.mValueParser;
            if (remoteConfigValueParser.isDefaultString(valueStr)) {
                return defaultValue;
            }
            return remoteConfigValueParser.parseRangeOrWeight(valueStr.trim());
        }
        gDebug.w("getString. RemoteConfigController is not ready, return default. Key: " + remoteConfigKey + ", defaultValue:" + defaultValue);
        return defaultValue;
    }

    public long getTimePeriod(RemoteConfigKey remoteConfigKey, long defaultValue) {
        if (isReady()) {
            String keyStr = this.mKeyFinder.findProperKeyStr(remoteConfigKey);
            if (TextUtils.isEmpty(keyStr)) {
                return defaultValue;
            }
            String valueStr = this.mFetcher.getString(keyStr);
            RemoteConfigValueParser remoteConfigValueParser = this.mValueParser;
            if (remoteConfigValueParser.isDefaultString(valueStr)) {
                return defaultValue;
            }
            String timeStr = remoteConfigValueParser.parseRangeOrWeight(valueStr.trim());
            // A negative result signals a string the parser could not convert, so it is rejected
            // in favour of defaultValue.
            long timeInMs = remoteConfigValueParser.timePeriodStrToTimeInMs(timeStr);
            if (timeInMs < 0) {
                RemoteConfigValueParser.gDebug.e("Time string is in wrong format: " + timeStr + ", return default value");
                return defaultValue;
            }
            return timeInMs;
        }
        gDebug.w("getTime. RemoteConfigController is not ready, return default. Key: " + remoteConfigKey + ", defaultValue: " + defaultValue);
        return defaultValue;
    }

    public Pair<Integer, Integer> getRange(RemoteConfigKey remoteConfigKey, Pair<Integer, Integer> defaultValue) {
        Pair<Integer, Integer> result = defaultValue;
        if (!isReady()) {
            gDebug.w("getRange. RemoteConfigController is not ready, return default. Key: " + remoteConfigKey + ", defaultValue: " + defaultValue);
            return defaultValue;
        }
        String keyStr = this.mKeyFinder.findProperKeyStr(remoteConfigKey);
        if (TextUtils.isEmpty(keyStr)) {
            gDebug.d("KeyStr is empty");
            return defaultValue;
        }
        String rangeStr = this.mFetcher.getString(keyStr);
        RemoteConfigValueParser remoteConfigValueParser = this.mValueParser;
        if (remoteConfigValueParser.isDefaultString(rangeStr)) {
            return defaultValue;
        }
        String str = rangeStr.trim();
        // Example: "[10, 20]" strips the brackets to "10, 20", splits into "10" and " 20", and
        // after trimming yields the pair (10, 20).
        if (str.startsWith("[") && str.endsWith("]") && str.contains(",")) {
            String[] percentageArray = str.substring(1, str.length() - 1).split(",");
            // String.split drops trailing empty parts, so "[5,]" gives one part and is rejected
            // here, while "[1,2,3]" gives three.
            if (percentageArray.length != 2) {
                RemoteConfigValueParser.gDebug.e("Percentage string in wrong format: " + str + ", return default value");
            } else {
                try {
                    // "[,5]" splits into "" and "5", so Integer.valueOf("") throws and result
                    // stays defaultValue.
                    result = new Pair<>(Integer.valueOf(percentageArray[0].trim()), Integer.valueOf(percentageArray[1].trim()));
                } catch (Exception ex) {
                    RemoteConfigValueParser.gDebug.e(ex);
                }
            }
        } else {
            RemoteConfigValueParser.gDebug.e("Range string is in wrong format: " + str + ", return default value");
            return defaultValue;
        }
        return result;
    }
}
