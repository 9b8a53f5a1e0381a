/*
 * Builds update snapshots for the shared updater from one of two sources: a private assignment
 * held for this node, or a signed public release pack checked against a published registry. Every
 * later step is guarded against state that changed in the meantime. refresh and restore produce a
 * Snapshot and record an Admission, which holds the selection plus the pack, assignment and
 * preferences-restore generations it was computed against; checkCurrent, handoff and the APK URI
 * policy all compare against it. handoff stores a short-lived Pending location, which
 * consumeExternal accepts at most once. transportAccess builds per-purpose URI rules, headers and
 * an auth gate that fails once the restore generation or the foreground generation has moved.
 */
package com.talnotia.steamcardfarmer.update;

import android.content.Context;
import android.content.pm.PackageManager;

import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.nodeidentity.NodeIdentityCore;
import com.talnotia.skazka.update.UpdateManifest;
import com.talnotia.skazka.update.android.UpdateAdapter;
import com.talnotia.skazka.update.android.UpdateIo;
import com.talnotia.skazka.update.android.UpdatePresentation;
import com.talnotia.skazka.update.android.UpdateTransportAccess;
import com.talnotia.steamcardfarmer.core.BuildInfo;
import com.talnotia.steamcardfarmer.core.SignedPackVerifier;
import com.talnotia.steamcardfarmer.data.CardsBackupManager;
import com.talnotia.steamcardfarmer.net.AuthRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CardsUpdateAdapter implements UpdateAdapter {
    private final Context context;
    /**
     * Set by foreground(); handoff and the external transport refuse to proceed while it is false.
     */
    private volatile boolean foreground;
    /**
     * Incremented each time the screen leaves the foreground, so a captured value exposes a stop
     * and restart in between even if foreground is true again.
     */
    private volatile long foregroundGeneration;
    /**
     * Last admitted selection with its generations; null while refresh or restore runs and
     * whenever no selection exists, which makes checkCurrent and the APK policy fail.
     */
    private volatile Admission admission;
    /**
     * Set before the network work in refresh, so a refresh that fails later still leaves the last
     * channel it reached.
     */
    private volatile String displayedChannel="unknown";
    /**
     * At most one handoff location waiting for consumeExternal; any newer handoff replaces it.
     */
    private final AtomicReference<Pending> pending=new AtomicReference<>();
    /**
     * Auth of the transport currently holding the external ticket; claimed by compare-and-set in
     * beforeOpen and closed by cancelExternal.
     */
    private final AtomicReference<AuthRequest> ticketRequest=new AtomicReference<>();
    public CardsUpdateAdapter(Context context){this.context=context;}
    public String channelSnapshot(){return displayedChannel;}

    /**
     * Checks only the in-memory readiness flag and, when the context is an UpdatePresentation, its
     * updatesEnabled switch; ready adds the preferences check against the context.
     */
    private void memoryReady() throws IOException {
        if(!CardsBackupManager.preferencesReadySnapshot()||context instanceof UpdatePresentation p&&!p.updatesEnabled()) {
            throw new IOException("update_recovery_pending");
        }
    }
    private void ready() throws IOException {
        memoryReady();
        CardsBackupManager.requirePreferencesReady(context);
    }
    /**
     * Used after network calls to reject results computed before a preferences restore happened in
     * between.
     */
    private void currentRestore(long generation) throws IOException {
        ready();
        if(generation!=CardsBackupManager.preferencesGeneration()) throw new IOException("update_restore_obsolete");
    }
    // Ties evidence to the current preferences restore generation.
    private String binding(String node){return node+":restore:"+CardsBackupManager.preferencesGeneration();}

    /**
     * Only leaving the foreground has side effects; returning sets the flag but does not restore
     * an earlier generation or pending request.
     */
    public void foreground(boolean value){
        foreground=value;
        if(!value){foregroundGeneration++;cancelExternal();}
    }
    /**
     * getAndSet hands the request to exactly one caller, so concurrent cancels close it once.
     */
    public void cancelExternal(){
        pending.set(null);
        AuthRequest r=ticketRequest.getAndSet(null);
        if(r!=null)r.close();
    }
    /**
     * The pending entry is removed before any check, so it can be consumed at most once and a
     * mismatched or late call also discards it.
     */
    public boolean consumeExternal(URI uri){
        Pending p=pending.getAndSet(null);
        if(p==null||!p.uri().equals(uri)||!foreground||System.currentTimeMillis()>=p.expiresAt()) return false;
        try{checkCurrent(p.selection());return true;}catch(IOException ignored){return false;}
    }
    // Records the admitted selection together with the generations it was computed against.
    private Snapshot remember(Snapshot s){
        // A missing selection clears admission so nothing stays authorised from an earlier
        // snapshot.
        if (s == null || s.selected() == null) {
            admission = null;
            return s;
        }
        // Generations are read at admission time; a later pack update, assignment change or
        // restore makes checkCurrent reject this selection.
        admission = new Admission(s.selected(), DynamicPackManager.generation(), PrivateReleaseStore.generation(), CardsBackupManager.preferencesGeneration());
        return s;
    }

    /**
     * Compares against the stored Admission without any network call; every mismatch, expiry or
     * moved generation raises the same update_selection_obsolete error.
     */
    public void checkCurrent(UpdateAdapter.Selection expected) throws IOException {
        memoryReady();
        Admission authority=admission;
        var s=authority==null?null:authority.selection();
        // The || chain rejects a null authority before s is dereferenced.
        if(!CardsBackupManager.preferencesReadySnapshot()||authority==null||authority.packs()!=DynamicPackManager.generation()||authority.assignments()!=PrivateReleaseStore.generation()||authority.restore()!=CardsBackupManager.preferencesGeneration()||
                s.access()!=Access.ALLOWED||!s.rolloutAllowed()||System.currentTimeMillis()>=s.evidence().expiresAt()||
                !s.identity().equals(expected.identity())||!s.channel().equals(expected.channel())||s.mode()!=expected.mode()||
                s.evidence().revision()!=expected.evidence().revision()||
                !s.evidence().bindingId().equals(expected.evidence().bindingId())) throw new IOException("update_selection_obsolete");
    }

    @Override public Snapshot refresh(UpdateIo io) throws Exception {
        // Pending handoffs are cancelled and admission cleared first, so a refresh that throws
        // leaves nothing admitted; restore records the generation to recheck after network reads.
        ready();io.check();cancelExternal();admission=null;long restore=CardsBackupManager.preferencesGeneration();
        displayedChannel=PrivateReleaseStore.assignment(context)==null?"unknown":"private";
        RuntimeControl runtime=new RuntimeControl(context);
        // With dynamicUpdates disabled (enabled by default) the snapshot is rebuilt from stored
        // data only.
        if(!runtime.config().feature("dynamicUpdates",true)) return restore(io);
        boolean hasPrivateAssignment=false;
        // Failures of the private fetch are ignored; hasPrivateAssignment is true only when this
        // call returned an assignment.
        try{hasPrivateAssignment=PrivateReleaseClient.refresh(context,io)!=null;}catch(Exception ignored){}
        io.check();currentRestore(restore);
        PrivateReleaseStore.Assignment display=PrivateReleaseStore.assignment(context);
        if(display!=null){
            displayedChannel="private";
            ReleaseChannel storedChannel=PrivateReleaseStore.load(context);
            // ALLOWED needs both a fresh assignment from this refresh and a loadable stored
            // channel; otherwise the stored denial decides.
            Access effectiveAccess=hasPrivateAssignment&&storedChannel!=null?Access.ALLOWED:deniedAccess(display.denial());
            return remember(privateSnapshot(display,effectiveAccess));
        }
        displayedChannel="public";
        DynamicPackManager pack=new DynamicPackManager(context,new ControlPlaneClient((u,limit)->io.read(URI.create(u),Purpose.METADATA,limit)));
        // The same 97 is passed to verifiedRelease below; no verified release at that value yields
        // an empty snapshot.
        pack.update("RELEASE",97,runtime.registry(),s->CardsUpdatePolicy.metadata(ReleaseChannel.parse(s)));
        DynamicPackManager.VerifiedRelease publicRelease=pack.verifiedRelease(97);
        if(publicRelease==null){
            return remember(new Snapshot(null,List.of()));
        }
        // Registry read is capped at 2*1024*1024 = 2,097,152 bytes.
        byte[] registry=io.read(CardsUpdatePolicy.REGISTRY,Purpose.METADATA,2*1024*1024);
        // The parse result is discarded; a registry that fails it throws before anything is
        // stored.
        CardsUpdateCatalog.parse(registry,installedSigner());
        Snapshot snapshot=publicSnapshot(publicRelease,new JSONObject(new String(registry,StandardCharsets.UTF_8)),runtime);
        // A private assignment that appeared during the public fetch aborts the refresh, and the
        // registry is persisted only after these checks pass.
        io.check();currentRestore(restore);if(PrivateReleaseStore.assignment(context)!=null) throw new SecurityException("update_channel_changed");
        // commit writes synchronously, so restore can read the registry immediately afterwards.
        context.getSharedPreferences("cards-public-updater-v1",Context.MODE_PRIVATE).edit().putString("registry",new String(registry,StandardCharsets.UTF_8)).commit();
        return remember(snapshot);
    }

    /**
     * Offline rebuild from stored state; it never reaches the network.
     */
    @Override public Snapshot restore(UpdateIo io) throws Exception {
        ready();io.check();cancelExternal();admission=null;PrivateReleaseStore.Assignment display=PrivateReleaseStore.assignment(context);
        if(display!=null){
            displayedChannel="private";
            PrivateReleaseStore.load(context);
            // deniedAccess never yields ALLOWED, so a private selection rebuilt here cannot pass
            // checkCurrent or handoff.
            return remember(privateSnapshot(display,deniedAccess(display.denial())));
        }
        displayedChannel="public";
        DynamicPackManager.VerifiedRelease publicRelease=new DynamicPackManager(context).verifiedRelease(97);
        if(publicRelease==null){
            return remember(null);
        }
        String registry=context.getSharedPreferences("cards-public-updater-v1",Context.MODE_PRIVATE).getString("registry","");
        // The 2*1024*1024 limit here counts characters, not the encoded bytes used by refresh.
        if(registry==null||registry.isBlank()||registry.length()>2*1024*1024) return remember(null);
        CardsUpdateCatalog.parse(registry.getBytes(StandardCharsets.UTF_8),installedSigner());
        return remember(publicSnapshot(publicRelease,new JSONObject(registry),new RuntimeControl(context)));
    }

    /**
     * Maps a stored denial to an Access; any unrecognised value becomes UNKNOWN, and a null denial
     * throws NullPointerException from the switch.
     */
    private static Access deniedAccess(String denial){
        return switch(denial){
            case "REVOKED" -> Access.REVOKED;
            case "AUTH_REQUIRED" -> Access.AUTH_REQUIRED;
            default -> Access.UNKNOWN;
        };
    }

    /**
     * Performs a full refresh, which also replaces admission and cancels pending external
     * requests, then requires the fresh selection to match; failures raise SecurityException, not
     * IOException.
     */
    @Override public void assertCurrent(Selection selected,UpdateIo io) throws Exception {
        ready();
        io.check();
        Snapshot fresh=refresh(io);
        Selection current=fresh==null?null:fresh.selected();
        if(current==null
                || !current.identity().equals(selected.identity())
                || !current.channel().equals(selected.channel())
                || current.mode()!=selected.mode()
                || current.access()!=Access.ALLOWED
                || !current.rolloutAllowed()
                || current.evidence().revision()!=selected.evidence().revision()
                || !current.evidence().bindingId().equals(selected.evidence().bindingId())) {
            throw new SecurityException("update_selection_obsolete");
        }
        io.check();
        ready();
    }
    @Override public Location handoff(Selection selected,UpdateIo io) throws Exception {
        // The selection must still match the Admission and the screen must be in front before any
        // network work starts.
        ready();io.check();checkCurrent(selected);if(!foreground)throw new IOException("update_screen_not_foreground");
        // Captured so a screen stop during externalInstall is detected afterwards.
        long generation=foregroundGeneration;
        if(selected.mode()!=InstallMode.EXTERNAL_HANDOFF||!"private".equals(selected.channel()))throw new SecurityException("private_handoff_required");
        // binding includes the current restore generation, so a restore since the evidence was
        // built also fails here, not only a node change.
        if(!binding(NodeIdentityCore.nodeRef(context)).equals(selected.evidence().bindingId()))throw new SecurityException("update_node_changed");
        ReleaseChannel channel=PrivateReleaseStore.load(context);
        if(channel==null||!identity(channel).equals(selected.identity()))throw new SecurityException("update_assignment_changed");
        long startedAt=System.currentTimeMillis();
        // Network call; everything checked before it is checked again afterwards.
        ReleaseChannel handoffChannel=PrivateReleaseClient.externalInstall(context,channel,io);
        ready();io.check();
        // The bucket must stay below the new canaryPercent; bucket 30 against 25 rejects, bucket
        // 10 passes.
        if(new RuntimeControl(context).canaryBucket()>=handoffChannel.canaryPercent)throw new SecurityException("update_rollout_changed");
        if(!binding(NodeIdentityCore.nodeRef(context)).equals(selected.evidence().bindingId()))throw new SecurityException("update_node_changed");
        checkCurrent(selected);
        if(!foreground||generation!=foregroundGeneration)throw new IOException("update_screen_stopped");
        URI uri=URI.create(handoffChannel.currentUrl);
        // Expiry is whichever comes first: 120 s after start or evidence expiry; start 1,000,000
        // with evidence expiry 1,050,000 gives 1,050,000.
        long expiry=Math.min(startedAt+120_000L,selected.evidence().expiresAt());
        pending.set(new Pending(uri,selected,expiry));
        return new Location(selected.identity(),uri,expiry);
    }

    /**
     * Assignment without a display channel gives an empty snapshot, which remember turns into no
     * admission.
     */
    private Snapshot privateSnapshot(PrivateReleaseStore.Assignment value,Access access) throws Exception {
        ReleaseChannel channel=value.display();
        if(channel==null)return new Snapshot(null,List.of());
        CardsUpdatePolicy.metadata(channel);
        String node=NodeIdentityCore.nodeRef(context);
        // An empty or different node id demotes access to UNKNOWN even if the caller passed
        // ALLOWED.
        if(value.nodeId().isEmpty()||!value.nodeId().equals(node))access=Access.UNKNOWN;
        // Clamp so that adding the one-day validity cannot overflow.
        long observed=value.observedAt()>=1&&value.observedAt()<=Long.MAX_VALUE-86_400_000L?value.observedAt():1L;
        // A stored digest that is not 64 lowercase hex characters is replaced by the SHA-256 of
        // "version:code:sha256" of the displayed channel.
        String digest=value.digest().matches("[a-f0-9]{64}")?value.digest():SignedPackVerifier.sha256((channel.currentVersion+":"+channel.currentCode+":"+channel.currentSha256).getBytes(StandardCharsets.UTF_8));
        // Evidence is valid for one day after observedAt and bound to the node id, or to "legacy"
        // when the id is empty.
        Evidence evidence=new Evidence(access==Access.ALLOWED?"cards-private-node-https-v1":"cards-private-assignment-display-v1",digest,channel.currentCode,observed,observed+86_400_000L,binding(value.nodeId().isEmpty()?"legacy":value.nodeId()));
        // No native manifest is attached, so the APK URI policy never admits a private selection.
        Selection selected=new Selection(identity(channel),"private",access,new RuntimeControl(context).canaryBucket()<channel.canaryPercent,InstallMode.EXTERNAL_HANDOFF,null,"v"+channel.currentVersion,new Notes("",""),"",List.of(),evidence);
        // History holds only the channel's previous release, if any.
        return new Snapshot(selected,previous(channel));
    }
    /**
     * The selected release must appear in the signer-checked registry history with equal version
     * code, name and SHA-256; its notes, publish time and media are copied into the selection.
     */
    private Snapshot publicSnapshot(DynamicPackManager.VerifiedRelease pack,JSONObject registry,RuntimeControl runtime) throws Exception {
        String signer=installedSigner();
        List<History> history=CardsUpdateCatalog.parse(registry.toString().getBytes(StandardCharsets.UTF_8),signer);
        Selection selected=publicSelection(pack,registry,runtime);
        boolean matched=false;
        for(History entry:history){
            if(entry.versionCode()==selected.identity().versionCode()
                    &&entry.versionName().equals(selected.identity().versionName())
                    &&entry.artifactSha256().equals(selected.identity().sha256())){
                selected=new Selection(selected.identity(),selected.channel(),selected.access(),selected.rolloutAllowed(),selected.mode(),selected.nativeManifest(),selected.assetTag(),entry.notes(),entry.publishedAt(),entry.media(),selected.evidence());
                matched=true;
                break;
            }
        }
        if(!matched) throw new SecurityException("public_installed_signer_identity_unavailable");
        return new Snapshot(selected,history);
    }
    /**
     * Requires exactly one APK signer; none or several throw. Returns the SHA-256 of that
     * certificate's encoding.
     */
    private String installedSigner() throws Exception {
        var info=context.getPackageManager().getPackageInfo("com.talnotia.steamcardfarmer",PackageManager.GET_SIGNING_CERTIFICATES);
        var signers=info.signingInfo==null?null:info.signingInfo.getApkContentsSigners();
        if(signers==null||signers.length!=1)throw new SecurityException("installed_signer_unavailable");
        return SignedPackVerifier.sha256(signers[0].toByteArray());
    }
    private Selection publicSelection(DynamicPackManager.VerifiedRelease pack,JSONObject registry,RuntimeControl runtime) throws Exception {
        // Registry must declare audience "public" and configured true.
        if(!"public".equals(registry.optString("audience"))||!registry.optBoolean("configured"))throw new SecurityException("public_registry_unavailable");
        ReleaseChannel channel=ReleaseChannel.parse(pack.payload());
        // A pack channel marked private cannot be served as a public release.
        CardsUpdatePolicy.metadata(channel);if(channel.privateChannel)throw new SecurityException("public_signed_release_required");
        JSONObject published=null;
        JSONArray products=registry.getJSONArray("products");
        // The loop visits every product so a second entry with the same appId is rejected rather
        // than shadowed.
        for(int index=0;index<products.length();index++){
            JSONObject product=products.getJSONObject(index);
            if(CardsUpdatePolicy.APP_ID.equals(product.optString("appId"))){
                if(published!=null||!CardsUpdatePolicy.PACKAGE_ID.equals(product.optString("packageId")))throw new SecurityException("public_package_mismatch");
                published=product.getJSONObject("channels").getJSONObject("public");
            }
        }
        // The published entry must be available, verified, gated "pass", neither expired nor
        // stale, and agree with the signed pack on version code, name, SHA-256 and artifact URL.
        if(published==null||!published.optBoolean("available")||!published.optBoolean("artifactVerified")||!"pass".equals(published.optString("releaseGate"))||published.optBoolean("expired")||published.optBoolean("stale")||!CardsUpdatePolicy.PACKAGE_ID.equals(published.optString("packageId"))
                ||channel.currentCode!=published.optLong("versionCode")||!channel.currentVersion.equals(published.optString("versionName"))||!channel.currentSha256.equals(published.optString("sha256"))||!channel.currentUrl.equals(published.optString("artifactUrl")))throw new SecurityException("public_registry_signed_identity_mismatch");
        long artifactSize=published.optLong("artifactSize");
        // Missing fields fall back to minSdk 33 and artifactSize 0.
        int minSdk=published.optInt("minSdk",33);
        UpdateManifest evidence=new UpdateManifest(1,CardsUpdatePolicy.PACKAGE_ID,channel.currentCode,channel.currentVersion,minSdk,artifactSize,channel.currentSha256,channel.currentUrl,"");
        Identity identity=identity(channel);
        long now=System.currentTimeMillis();
        // Evidence runs from now until the pack manifest expiry and is bound to "release" at the
        // current restore generation.
        Evidence proof=new Evidence("cards-release-p256-registry-v1",pack.metadataSha256(),pack.manifest().packVersion,now,pack.manifest().expiresAt.toEpochMilli(),binding("release"));
        return new Selection(identity,"public",Access.ALLOWED,runtime.canaryBucket()<channel.canaryPercent,InstallMode.SYSTEM_INSTALLER,evidence,"v"+channel.currentVersion,new Notes("",""),"",List.of(),proof);
    }
    private static Identity identity(ReleaseChannel c){return new Identity(CardsUpdatePolicy.APP_ID,CardsUpdatePolicy.PACKAGE_ID,c.currentVersion,c.currentCode,c.currentSha256);}
    /**
     * previousCode below 1 means no history; an IllegalArgumentException while building the entry
     * also yields an empty list.
     */
    private static List<History> previous(ReleaseChannel c){try{return c.previousCode<1?List.of():List.of(new History(c.previousVersion,c.previousCode,c.previousSha256,new Notes("",""),""));}catch(IllegalArgumentException ignored){return List.of();}}
    /**
     * Collects the allowed release-pack URIs: bootstrap routes first, then registry routes
     * overriding them by name, three files per usable route, with a slash inserted when the base
     * URL lacks one; non-canonical or query-bearing URIs are dropped.
     */
    private Set<URI> packMetadata(){
        Map<String,RouteEndpoint> routes=new LinkedHashMap<>();
        for(RouteEndpoint r:ControlPlaneClient.bootstrapRoutes())routes.put(r.name,r);
        for(RouteEndpoint r:new RuntimeControl(context).registry().routes)routes.put(r.name,r);
        var result=new HashSet<URI>();
        for(RouteEndpoint r:routes.values())if(r.usable())for(String part:List.of("manifest.properties","manifest.p256.sig","payload.bin")){
            URI uri=URI.create(r.baseUrl+(r.baseUrl.endsWith("/")?"":"/")+"packs/release/current/"+part);
            if(CardsUpdatePolicy.canonical(uri)&&uri.getRawQuery()==null)result.add(uri);
        }
        return Set.copyOf(result);
    }

    @Override
    public UpdateTransportAccess transportAccess(Purpose purpose)throws Exception{
        memoryReady();
        // Ticket URI is the private endpoint with handoff=external; opening it marks the transport
        // as external.
        URI ticket=URI.create(CardsUpdatePolicy.PRIVATE_ENDPOINT+"?handoff=external");
        // Captured once; the auth gate fails for the rest of this transport's life once either
        // value moves.
        long restore=CardsBackupManager.preferencesGeneration();long screen=foregroundGeneration;
        return new UpdateTransportAccess(){
            // Starts true only for EXTERNAL_HANDOFF and also flips true when the ticket URI is
            // opened, which switches on the foreground checks below.
            private volatile boolean external=purpose==Purpose.EXTERNAL_HANDOFF;
            private final AuthRequest auth=new AuthRequest(()->{
                memoryReady();
                if(restore!=CardsBackupManager.preferencesGeneration())throw new IOException("update_restore_obsolete");
                if(external&&(!foreground||screen!=foregroundGeneration))throw new IOException("update_screen_stopped");
            });
            public HttpTransferClient.UriPolicy uriPolicy(){return uri->switch(purpose){
                case METADATA->packMetadata().contains(uri)||CardsUpdatePolicy.REGISTRY.equals(uri);
                case IMAGE->CardsUpdateUris.publicMedia(uri);
                // Reads admission on every call, so a refresh that clears it blocks further APK
                // downloads; the URI must equal the admitted manifest apkUrl exactly.
                case APK->{
                    Admission current=admission;
                    yield current!=null&&current.selection().mode()==InstallMode.SYSTEM_INSTALLER&&"public".equals(current.selection().channel())&&CardsUpdatePolicy.publicArtifact(uri)&&current.selection().nativeManifest().apkUrl().equals(uri.toString());
                }
                case EXTERNAL_HANDOFF_METADATA->CardsUpdatePolicy.PRIVATE_ENDPOINT.equals(uri)||ticket.equals(uri);
                case EXTERNAL_HANDOFF->CardsUpdatePolicy.privateTicket(uri);
            };}
            // Credentials are allowed only for handoff metadata requests; every other purpose gets
            // no origins.
            public Set<URI> credentialOrigins(){return purpose==Purpose.EXTERNAL_HANDOFF_METADATA?Set.of(URI.create("https://updates.example")):Set.of();}
            public HttpTransferClient.HeaderProvider headers(){return uri->Map.of("Accept","application/octet-stream","Cache-Control","no-store");}
            public HttpTransferClient.ConnectionLifecycle lifecycle(){return new HttpTransferClient.ConnectionLifecycle(){
                // Order matters: gate, then URI policy, then ticket claim, so a rejected URI never
                // claims the ticket slot.
                public void beforeOpen(URI uri)throws IOException{auth.check();if(!uriPolicy().allowed(uri))throw new IOException("update_uri_rejected");
                    // Only one external handoff ticket request may be active at a time.
                    if(ticket.equals(uri)){external=true;auth.check();if(!ticketRequest.compareAndSet(null,auth))throw new IOException("handoff_already_active");
                        // If the gate fails after claiming, the slot is released only if this auth
                        // still holds it, then the auth is closed and the error rethrown.
                        try{auth.check();}catch(IOException e){ticketRequest.compareAndSet(auth,null);auth.close();throw e;}}
                    auth.beforeOpen(uri);}
                public void opened(URI uri,HttpURLConnection connection){auth.opened(uri,connection);}
                public void closed(URI uri,HttpURLConnection connection){auth.closed(uri,connection);}
            };}
            public HttpTransferClient.Gate gate(){return auth::check;}
            // Identifying headers and node authorisation are added only for private metadata under
            // handoff metadata; any IOException closes the auth and becomes a SecurityException.
            public void authorize(URI uri,HttpURLConnection c){
                if(purpose==Purpose.EXTERNAL_HANDOFF_METADATA&&CardsUpdateUris.privateMetadata(uri))try{
                    auth.check();
                    c.setRequestProperty("X-Skazka-Client","steam-card-farmer");
                    c.setRequestProperty("X-Skazka-Package","com.talnotia.steamcardfarmer");
                    c.setRequestProperty("X-Skazka-App-Version",BuildInfo.VERSION_NAME);
                    c.setRequestProperty("X-Skazka-App-Code",Integer.toString(BuildInfo.VERSION_CODE));
                    NodeIdentityCore.authorizeConnection(context,c);
                    auth.check();
                }catch(IOException e){auth.close();throw new SecurityException("private_authorization_unavailable");}
            }
            // Releases the ticket slot only if this transport holds it, so closing one transport
            // cannot free another's claim.
            public void close(){ticketRequest.compareAndSet(auth,null);auth.close();}
        };
    }

    /**
     * Selection plus the pack, assignment and restore generations read when it was admitted.
     */
    private record Admission(
            UpdateAdapter.Selection selection,
            long packs,
            long assignments,
            long restore
    ) {}

    /**
     * Handoff location awaiting consumeExternal, valid until expiresAt in epoch milliseconds.
     */
    private record Pending(URI uri,Selection selection,long expiresAt){}
}
