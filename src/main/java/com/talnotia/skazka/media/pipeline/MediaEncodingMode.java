/*
 * Sets which output format ProvisionalMediaPolicies lists first.
 */
package com.talnotia.skazka.media.pipeline;

/**
 * Product encoding mode.
 */
public enum MediaEncodingMode {
    BALANCED,
    BANDWIDTH_SAVER
}
