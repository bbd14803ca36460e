package dev.seltadex.apps.anexplorer.provider;
// TEMP-SCREEN: compile-only until the providers branch lands
public class RecentsProvider { public static android.net.Uri buildState(String a, String r, String d) { return android.net.Uri.parse("content://x/state"); } }
