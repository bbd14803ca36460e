/*
 * Turns remote config strings into values: a plain value passes through unchanged, and a
 * "|"-separated list yields one alternative, picked either by a fixed number against inclusive
 * [begin,end] ranges or at random by {weight}. The "$$EMPTY$$" marker becomes an empty string.
 * getKeyTimeValuePair runs that selection first, then splits the chosen text at "->" into a
 * trimmed key and a millisecond duration from timePeriodStrToTimeInMs. The fixed number and the
 * sentinel meaning "not configured" are set once in the constructor and read by every call.
 */
package com.welvelix.common;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RemoteConfigValueParser {

    /**
     * Built when the class loads, so it captures whatever "Common" module config ThLog holds at
     * that moment; if ThLog.registerCommonModule has not run yet, this logger stays silent for the
     * life of the process.
     */
    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    /**
     * Raw value meaning the key is not configured; getKeyTimeValuePair returns its caller's
     * default for this value and for null.
     */
    public String mDefaultString;
    /**
     * Range mode matches this against each item's bounds, and a negative value makes that mode log
     * an error and return null. Weighted picks ignore it and draw from Random instead.
     */
    public int mFixedRandomNumber = -1;

    public RemoteConfigValueParser(int fixedRandomNumber, String defaultString) {
        mFixedRandomNumber = fixedRandomNumber;
        mDefaultString = defaultString;
    }

    /**
     * Get Key-Time pair value.
     * @return defaultValue if raw is the default string, null if it cannot be parsed. Else a key-time pair.
     */
    public Pair<String, Long> getKeyTimeValuePair (String raw , Pair<String, Long> defaultValue) {

        // raw is compared before trimming, so text that equals the sentinel only after trimming is
        // parsed as data. The null check also keeps parseRangeOrWeight, which dereferences raw at
        // once, from receiving null.
        if (isDefaultString(raw)) {
            return defaultValue;
        }

        // Alternatives are resolved before the split, so each "|" item carries its own whole
        // "key->time" text, and the weight or range suffix is cut off before the split happens.
        raw = parseRangeOrWeight(raw.trim());

        Pair<String, Long> result = null;
        // A null pick, the empty string from "$$EMPTY$$" or text without "->" leaves result null.
        // "a->b->c" splits into three parts and "a->" into one (split drops the empty tail), so
        // both also give null.
        if (raw != null && raw.contains("->")) {
            final String[] keyAndTime = raw.split("->");
            if (keyAndTime.length == 2) {
                // Long.valueOf inside timePeriodStrToTimeInMs is not wrapped in a try, so a
                // non-numeric time throws NumberFormatException out of this method.
                result = new Pair<>(keyAndTime[0].trim(), timePeriodStrToTimeInMs(keyAndTime[1].trim()));
            }
        }
        return result;
    }

    public final boolean isDefaultString(String text){
        // Null counts as the default as well, so callers that pass this check hold a non-null
        // string.
        return (text == null) || TextUtils.equals(text, mDefaultString);
    }

    /**
     * Parse a string such as 1|2|3
     * Or parse a string such as 1[0,100]|2[101,300]|3[301,1000]
     */
    public final String parseRangeOrWeight(String raw){

        // raw must not be null. With no "|" the text is returned as is. With "|", a "[" anywhere
        // selects range mode and otherwise weight mode is used, so a value that mixes "{...}" and
        // "[...]" is read as ranges.
        String result = null;

        // isWeight || isRange
        if (raw.contains("|")) {

            // Range example: "1[0,100]|2[101,300]|3[301,1000]" with fixed number 150 yields "2";
            // with 2000 no range matches and the result is null.
            if (raw.contains("[")) {
                // isRange
                if (raw.contains("|")) {
                    // Split into array.
                    String[] dataWithWeightStr = raw.split("\\|");


                    // Parse each item into data with its range.
                    List<StringWithRange> dataWithRangeList = new ArrayList<>();
                    for (String str : dataWithWeightStr) {
                        str = str.trim();

                        String data;
                        // Items written without brackets keep the range 0..0, so they match only a
                        // fixed number of 0.
                        int rangeBegin = 0;
                        int rangeEnd = 0;

                        if (str.contains("[")) {
                            try {
                                // A missing "]" makes indexOf return -1 and substring throw, and a
                                // non-integer bound makes Integer.valueOf throw. Both are caught,
                                // and that item is dropped rather than failing the whole value.
                                String rangeStr = str.substring(str.indexOf("[") + 1, str.indexOf("]"));
                                String[] ranges = rangeStr.trim().split(",");
                                if (ranges.length != 2) {
                                    // There is something wrong here.
                                    gDebug.e("Cannot get range from " + rangeStr);
                                    continue;
                                }
                                rangeBegin = Integer.valueOf(ranges[0].trim());
                                rangeEnd = Integer.valueOf(ranges[1].trim());
                                // Only the whole item was trimmed, so a space before "[" stays in
                                // the data, e.g. "a [0,5]" yields "a ".
                                data = str.substring(0, str.indexOf("["));
                            } catch (Exception e) {
                                gDebug.e(e);
                                continue;
                            }
                        } else {
                            data = str;
                        }

                        dataWithRangeList.add(new StringWithRange(data, rangeBegin, rangeEnd));
                    }

                    int randomNumberPicked = mFixedRandomNumber;
                    boolean matchFound = false;
                    String dataWithRangeChosen;
                    if (randomNumberPicked >= 0) {
                        gDebug.d("mFixedRandomNumber: " + mFixedRandomNumber);
                        // Bounds are inclusive and the list keeps input order, so when ranges
                        // overlap the earliest item wins.
                        for (StringWithRange dataWithRange : dataWithRangeList) {
                            if (randomNumberPicked >= dataWithRange.rangeStart && randomNumberPicked <= dataWithRange.rangeEnd) {
                                dataWithRangeChosen = dataWithRange.str;
                                gDebug.d("Choose " + dataWithRangeChosen);
                                result = dataWithRangeChosen;
                                matchFound = true;
                                break;
                            }
                        }
                        if (!matchFound) {
                            result = null;
                        }
                    } else {
                        gDebug.e("mFixedRandomNumber not initialized");
                        result = null;
                    }
                }else {
                    result = null;
                }
            } else {
                // isWeight
                if (raw.contains("|")) {
                    // Split into array.
                    String[] dataWithWeightStr = raw.split("\\|");


                    // Parse each item into data with its weight.
                    List<StringWithWeight> dataWithWeightList = new ArrayList<>();
                    for (String str : dataWithWeightStr) {
                        str = str.trim();

                        String data;
                        int weight;

                        // The weight is the integer inside "{...}". A missing "}" or a non-integer
                        // weight throws, is caught and drops the item, while items without braces
                        // count as weight 1.
                        if (str.contains("{")) {
                            try {
                                String weightStr = str.substring(str.indexOf("{") + 1, str.indexOf("}"));
                                weight = Integer.valueOf(weightStr);
                                data = str.substring(0, str.indexOf("{"));
                            } catch (Exception e) {
                                gDebug.e(e);
                                continue;
                            }
                        } else {
                            data = str;
                            weight = 1;
                        }

                        dataWithWeightList.add(new StringWithWeight(data, weight));
                    }

                    // Caculate total weight.
                    int totalWeight = 0;
                    for (StringWithWeight dataWithWeight : dataWithWeightList) {
                        totalWeight += dataWithWeight.weight;
                    }
                    gDebug.d("Total weight: " + totalWeight);

                    // Caculate sum. With no weight above zero nothing is chosen and the result is null.
                    int sum = 0;
                    // Example: "a{3}|b{1}|c" gives weights 3,1,1 and a total of 5. The draw r lies
                    // in 0..4 and the running sums are 3,4,5, so r 0 to 2 picks "a", 3 picks "b"
                    // and 4 picks "c". A fresh Random is used on each call, so repeated calls can
                    // return different items.
                    int randomNumber = totalWeight > 0 ? new Random().nextInt(totalWeight) : 0;
                    gDebug.d("randomNumber: " + randomNumber);
                    StringWithWeight dataWithWeightChosen = null;
                    boolean matchFound = false;
                    for (StringWithWeight dataWithWeight : dataWithWeightList) {
                        sum += dataWithWeight.weight;
                        if (randomNumber < sum) {
                            dataWithWeightChosen = dataWithWeight;
                            gDebug.d("DataWithWeightChosen: " + dataWithWeightChosen.str);
                            result = dataWithWeightChosen.str;
                            matchFound = true;
                            break;
                        }
                    }
                    if (!matchFound) {
                        result = null;
                    }
                } else {
                    result = null;
                }
            }

        // isNormal
        } else{
            result = raw;
        }

        // Applied after selection, so the marker works both as a whole value and as one
        // alternative, letting a weighted or ranged pick yield an empty string on purpose.
        if("$$EMPTY$$".equals(result)) return "";

        return result;
    }

    /**
     * Returns -1 for null. Otherwise the text minus its last character is read as a whole number
     * and multiplied by the factor of the first branch whose suffix test passes: 1000, 60000,
     * 3600000 or 86400000, the millisecond lengths of a second, minute, hour and day.
     */
    public final long timePeriodStrToTimeInMs(String timeStr){
        if(timeStr == null){
            gDebug.e("TimeStr is null");
            return -1;
        }

        if(timeStr.endsWith("")){
            return   1000L * Long.valueOf(timeStr.substring(0, timeStr.length() - 1));
        }
        if(timeStr.endsWith("")){
            return  60000L * Long.valueOf(timeStr.substring(0, timeStr.length() - 1));
        }
        if(timeStr.endsWith("")){
            return 3600000L * Long.valueOf(timeStr.substring(0, timeStr.length() - 1));
        }
        if(timeStr.endsWith("")){
            return 86400000L * Long.valueOf(timeStr.substring(0, timeStr.length() - 1));
        }
        // Please add time unit above

        gDebug.e("Unexpected timeStr:" + timeStr);
        return -1;
    }

    /**
     * Parsed range item; both bounds are inclusive when compared with mFixedRandomNumber.
     */
    private class StringWithRange {
        public StringWithRange(String str, int rangeBegin, int rangeEnd) {
            this.str = str;
            this.rangeStart = rangeBegin;
            this.rangeEnd = rangeEnd;
        }

        public String str;
        public int rangeStart;
        public int rangeEnd;
    }

    /**
     * Parsed weighted item; its weight is added to the running sum that the random draw is
     * compared against.
     */
    private class StringWithWeight {
        public StringWithWeight(String str, int weight) {
            this.str = str;
            this.weight = weight;
        }

        public String str;
        public int weight;
    }
}
