/*
 * Fetches this node's private release descriptor, capped at MAX_BYTES, and reads the node
 * reference before and after each request. On a change between the two readings, the descriptor is
 * neither stored nor used. Statuses 204, 401, 403 and 404 mean no descriptor: they are recorded in
 * PrivateReleaseStore and return null, while other HTTP errors propagate. refresh() validates and
 * saves the descriptor. externalInstall() requests a fresh handoff descriptor and checks it
 * against the existing private release without saving anything.
 */
package com.talnotia.steamcardfarmer.update;

import android.content.Context;

import com.talnotia.skazka.nodeidentity.NodeIdentityCore;
import com.talnotia.skazka.update.android.UpdateAdapter;
import com.talnotia.skazka.update.android.UpdateHttpException;
import com.talnotia.skazka.update.android.UpdateIo;

import java.io.IOException;
import java.net.URI;

/** Private descriptor fetch for this node. Stored state only changes after the node reference is rechecked. */
public final class PrivateReleaseClient {
    /**
     * Passed to io.read() and checked again on the returned body.
     */
    private static final int MAX_BYTES = 32 * 1024;
    private PrivateReleaseClient() {}

    /**
     * Returns null when the server denies or has no descriptor. The descriptor is saved only after
     * the node recheck and the policy check both pass.
     */
    static ReleaseChannel refresh(Context context, UpdateIo io) throws Exception {
        String observingNode = NodeIdentityCore.nodeRef(context);
        byte[] body = fetch(context, false, io, observingNode);
        if (body == null) return null;
        if (!observingNode.equals(NodeIdentityCore.nodeRef(context))) throw new IOException("private_update_node_changed");
        ReleaseChannel channel = ReleaseChannel.parse(body);
        // Check the descriptor against the update policy before saving it.
        CardsUpdatePolicy.metadata(channel);
        PrivateReleaseStore.save(context, body, observingNode);
        return channel;
    }

    /**
     * Requires that the current release already came from the private channel. The fresh
     * descriptor must describe the same artifact, and its currentUrl must parse as a URI that
     * passes the policy's private check. Parse errors are reported as SecurityException.
     */
    static ReleaseChannel externalInstall(Context context, ReleaseChannel previous, UpdateIo io) throws Exception {
        if (previous == null || !previous.privateChannel) throw new SecurityException("private_release_required");
        byte[] body = fetch(context, true, io, NodeIdentityCore.nodeRef(context));
        if (body == null) throw new IOException("private_update_unavailable");
        ReleaseChannel channel = ReleaseChannel.parse(body);
        CardsUpdatePolicy.sameArtifact(previous, channel);
        URI handoff;
        try { handoff = URI.create(channel.currentUrl); } catch (RuntimeException bad) { throw new SecurityException("private_handoff_invalid"); }
        if (!CardsUpdatePolicy.privateTicket(handoff)) throw new SecurityException("private_handoff_invalid");
        io.check();
        return channel;
    }

    /**
     * Returns the raw bytes. Callers parse them again after this method has confirmed the
     * descriptor is private.
     */
    private static byte[] fetch(Context context, boolean fresh, UpdateIo io, String observingNode) throws Exception {
        byte[] body;
        try {
            body = io.read(URI.create(CardsUpdatePolicy.PRIVATE_ENDPOINT.toString()
                    + (fresh ? "?handoff=external" : "")),
                    UpdateAdapter.Purpose.EXTERNAL_HANDOFF_METADATA, MAX_BYTES);
        } catch (UpdateHttpException denied) {
            // Only these four statuses count as an expected answer; any other status is rethrown
            // unchanged.
            if (denied.status() != 204 && denied.status() != 401 && denied.status() != 403 && denied.status() != 404) {
                throw denied;
            }
            io.check();
            if (!observingNode.equals(NodeIdentityCore.nodeRef(context))) throw new IOException("private_update_node_changed");
            // Only 204 records this node as observed on the private channel. All four statuses are
            // recorded as denied.
            if (denied.status() == 204) {
                PrivateReleaseStore.observePrivate(context, observingNode);
            }
            PrivateReleaseStore.denied(context, denied.status());
            return null;
        }
        io.check();
        if (body == null || body.length > MAX_BYTES) throw new IOException("private_descriptor_size");
        if (!observingNode.equals(NodeIdentityCore.nodeRef(context))) throw new IOException("private_update_node_changed");
        // A fresh handoff fetch does not record the observation; only the plain fetch does.
        if (!fresh) PrivateReleaseStore.observePrivate(context, observingNode);
        ReleaseChannel channel = ReleaseChannel.parse(body);
        // The descriptor must both be flagged private and name the "private" channel.
        if (!channel.privateChannel || !"private".equals(channel.channel)) {
            throw new SecurityException("private_update_descriptor_invalid");
        }
        return body;
    }
}
