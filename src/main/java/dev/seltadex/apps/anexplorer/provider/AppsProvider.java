package dev.seltadex.apps.anexplorer.provider;
// TEMP-SCREEN: compile-only until the providers branch lands
public class AppsProvider { public static String getPackageForDocId(String docId) { return docId; } }
