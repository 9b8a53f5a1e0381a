/*
 * OfflinePlanner selects no chapters, the latest few, or all of them.
 */
package com.talnotia.skazka.media.pipeline;

/**
 * Offline automation mode.
 */
public enum OfflineMode {
    MANUAL,
    LATEST,
    ALL
}
