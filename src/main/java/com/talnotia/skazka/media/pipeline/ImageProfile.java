/*
 * Enumerates the four image profiles that plans, cache keys and policies are keyed by.
 */
package com.talnotia.skazka.media.pipeline;

public enum ImageProfile {
    PREVIEW,
    READER,
    HQ,
    HQ_ON_ZOOM
}
