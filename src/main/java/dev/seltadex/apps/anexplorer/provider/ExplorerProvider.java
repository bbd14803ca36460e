package dev.seltadex.apps.anexplorer.provider;
// TEMP-SCREEN: compile-only until the providers branch lands
public class ExplorerProvider { public static android.net.Uri buildBookmark() { return android.net.Uri.parse("content://x/bookmark"); } }
