/*
 * Whether a plan serves the source as is or produces a derivative.
 */
package com.talnotia.skazka.media.pipeline;

public enum ProcessingAction {
    PASS_THROUGH,
    TRANSFORM
}
