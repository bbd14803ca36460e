package com.welvelix.common.log;

import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;

/**
 * Rolls the log file by time and by size.
 */
public class ThSizeAndTimeBasedFNATP<E> extends SizeAndTimeBasedFNATP<E> {
}
