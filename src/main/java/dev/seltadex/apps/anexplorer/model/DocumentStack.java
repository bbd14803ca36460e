package dev.seltadex.apps.anexplorer.model;

import java.util.LinkedList;

/**
 * The directories walked into, newest on top: push, pop, peek (null when empty), size.
 */
public class DocumentStack extends LinkedList<DocumentInfo> {
}
