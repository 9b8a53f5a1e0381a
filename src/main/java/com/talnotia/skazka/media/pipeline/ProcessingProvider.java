/*
 * Maps an image processing plan to a request for the provider identified by id.
 */
package com.talnotia.skazka.media.pipeline;

public interface ProcessingProvider {

    String id();

    ProviderRequest requestFor(ImageProcessingPlan plan);
}
