/*
 * Scheduling priority a requester declares for a transfer through TransferQoS.
 */
package com.talnotia.skazka.download;

public enum DownloadPriority {
    NORMAL
}
