/*
 * Receives one TransferTelemetryEvent per transfer step; NOOP drops them. TransferTelemetry.emit
 * swallows whatever a listener throws.
 */
package com.talnotia.skazka.download;

@FunctionalInterface
public interface TransferTelemetryListener {
    TransferTelemetryListener NOOP = event -> {};

    void event(TransferTelemetryEvent event);
}
