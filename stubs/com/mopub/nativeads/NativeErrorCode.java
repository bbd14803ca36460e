// Stand-in for MoPub's NativeErrorCode (the real SDK is not served here): the stand-in requests never fail, so no code is ever given.
package com.mopub.nativeads;

/**
 * Empty here, where MoPub's enum lists its failure codes.
 */
public enum NativeErrorCode {
}
