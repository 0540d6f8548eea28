/*
 * Runs the device VPN over one of two transports: a native tunnel driven through VpnBackend, or a
 * RealityCore used as the reserve, chosen from the "reality" preference. Every intent, revoke and
 * network callback only queues work onto one single-threaded scheduled executor, so connect, the
 * periodic check, recovery, the reserve switch and stop run one after another on the same thread.
 * Once connected, check runs every CHECK_MS: it probes through the VPN and classifies the link,
 * then LinkHealthState's rules decide whether to rebuild or restart the transport. Static volatile
 * fields publish running, status, revision and the physical network to other screens.
 */
package ru.norvatix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.cynorio.backend.BypassSocket;
import com.cynorio.backend.TunnelBackend;
import com.cynorio.backend.VpnBackend;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The VPN: the main AmneziaWG tunnel or the reserve REALITY core, a periodic check of the link
 * that feeds the health, recovery and reserve rules, and the event history. All tunnel work runs
 * on one worker thread; the state below is what the screens and the internet test read.
 */
public final class NorvaTixService extends VpnService {
    /**
     * onStartCommand routes these two actions; any other action, or none, means connect.
     */
    static final String ACTION_STOP = "ru.norvatix.app.STOP", ACTION_RESERVE = "ru.norvatix.app.RESERVE";
    /**
     * The gap between the end of one check and the start of the next, because the checks use a
     * fixed delay.
     */
    static final long CHECK_MS = 3000;
    private static final String CHANNEL = "vpn";
    private static final String PROBE = "https://www.probe-server.example/connection-test.bin";

    /**
     * Written on the worker thread and read from other threads, hence volatile.
     */
    static volatile boolean running, stopping, reserveTransport, reserveSuggested;
    static volatile String activeServer = "nl", status = "VPN выключен";
    /**
     * Bumped on every connect, stop, recovery and reserve switch, so a reader can tell that the
     * connection it saw has been replaced.
     */
    private static volatile long revision;
    private static volatile Network underlay;
    /**
     * One shared session for all event calls; event is static synchronized around it.
     */
    private static final EventHistory.Session EVENTS = new EventHistory.Session();

    /**
     * The only thread that touches the tunnel fields below, which is why they need no locking.
     */
    private final ScheduledExecutorService work = Executors.newSingleThreadScheduledExecutor();
    private final LinkHealthState link = new LinkHealthState();
    private ScheduledFuture<?> checks;
    private ConnectivityManager.NetworkCallback networks;
    private ParcelFileDescriptor tun;
    private RealityCore core;
    private EnotConfig config;
    /**
     * -1 means no native tunnel handle is held; stopTransport releases the handle only when it is
     * 0 or more.
     */
    private int handle = -1;
    private boolean reserve;
    /**
     * Counts config preparations; switchToReserve compares it with the value it expects before
     * replacing the tunnel.
     */
    private long profiles;

    /** What the periodic check keeps between runs. */
    private static final class LinkHealthState {
        final ReceiveEvidence evidence = new ReceiveEvidence();
        final RecoveryPolicy recovery = new RecoveryPolicy();
        final TunnelRecoveryGuard guard = new TunnelRecoveryGuard();
        final ReserveSuggestion suggestion = new ReserveSuggestion();
        long attempt, rx = -1;
        /**
         * state starts at -1 until the first check stores its classification.
         */
        int state = -1, checks;
    }

    static long connectionRevision() { return revision; }
    static Network currentUnderlay() { return underlay; }

    /**
     * Rebuilt on each call from the stored "rows" string, with the current time in epoch seconds.
     */
    static synchronized EventHistory history(Context context) {
        return new EventHistory(context.getSharedPreferences("events", MODE_PRIVATE).getString("rows", null),
                System.currentTimeMillis() / 1000);
    }

    /** Records an event through the one session, so RecoveryTiming's durations are kept too. */
    static synchronized void event(Context context, String key) {
        // Reads, appends and writes back under the class lock, so two events cannot overwrite each
        // other's rows.
        EventHistory history = history(context);
        boolean reality = context.getSharedPreferences("transport", MODE_PRIVATE).getBoolean("reality", false);
        // While running, the live transport is recorded; otherwise the saved preference is.
        EVENTS.event(history, System.currentTimeMillis() / 1000, SystemClock.elapsedRealtime(), key,
                running ? reserveTransport : reality);
        // commit writes synchronously, so the next history call sees this row.
        context.getSharedPreferences("events", MODE_PRIVATE).edit().putString("rows", history.stored()).commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent, as in a restart by the system, is treated as a connect request.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_STOP.equals(action)) work.execute(() -> stop(null));
        else if (ACTION_RESERVE.equals(action)) work.execute(this::switchToReserve);
        else work.execute(this::connect);
        // After a kill, the system does not recreate the service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // The event is recorded at once on the calling thread, while the stop itself is queued on
        // the worker.
        event(this, "permission_revoked");
        work.execute(() -> stop(null));
    }

    @Override
    public void onDestroy() {
        // Queued before shutdown; shutdown still runs the tasks already queued, so the tunnel is
        // torn down.
        work.execute(() -> {
            if (running) stop(null);
        });
        work.shutdown();
        event(this, "service_stopped");
        super.onDestroy();
    }

    /**
     * Each status change re-posts the foreground notification under the same id 1, replacing the
     * previous text.
     */
    private void state(String text) {
        status = text;
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_enot).setContentTitle("Енот VPN").setContentText(text).setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, HomeActivity.class),
                        PendingIntent.FLAG_IMMUTABLE))
                .build();
        startForeground(1, notification);
    }

    /**
     * Returns the first network that has the VPN transport, or null when there is none.
     */
    static Network vpnNetwork(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        for (Network item : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(item);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return item;
        }
        return null;
    }

    /** Follows the physical network; a change is recorded and resets the recovery deadline. */
    private void underlayChanged() {
        // Skipping an unchanged network keeps callbacks that repeat the same network from logging
        // events or resetting recovery.
        Network next = AccountApi.physical(this);
        if (Objects.equals(next, underlay)) return;
        underlay = next;
        // Tells the system which physical network carries the VPN, or passes null when there is
        // none.
        setUnderlyingNetworks(next == null ? null : new Network[]{next});
        link.recovery.networkChanged();
        NetworkCapabilities caps = next == null ? null
                : getSystemService(ConnectivityManager.class).getNetworkCapabilities(next);
        event(this, caps == null ? "network_lost"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "network_wifi"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "network_mobile" : "network_other");
    }

    private void connect() {
        if (running) return;
        stopping = false;
        reserve = getSharedPreferences("transport", MODE_PRIVATE).getBoolean("reality", false);
        state("Подключаем VPN…");
        // The physical network must be known before turnOn, which resolves the endpoint on it.
        underlayChanged();
        networks = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { work.execute(NorvaTixService.this::underlayChanged); }
            @Override public void onLost(Network network) { work.execute(NorvaTixService.this::underlayChanged); }
        };
        // Removing NOT_VPN makes the request match VPN networks as well. Each callback simply
        // re-reads the physical network through underlayChanged.
        getSystemService(ConnectivityManager.class).registerNetworkCallback(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), networks);
        String text;
        try {
            // Fetches a config only when none is stored. Any failure here is treated as expired
            // access.
            if (!ManagedConfigStore.available(this)) new AccountApi(this, null, true).prepareVpn();
            text = ManagedConfigStore.load(this);
            profiles++;
        } catch (Exception e) {
            event(this, "access_expired");
            stop("Обнови подписку и подключение");
            return;
        }
        try {
            config = EnotConfig.parse(text);
            // establish and transport stop the service themselves before returning false, so a
            // plain return is enough.
            if (!establish() || !transport()) return;
        } catch (Exception e) {
            event(this, "connect_failed");
            stop("Не удалось подключить VPN");
            return;
        }
        // These flags are set only after both steps succeed, so a failed connect leaves running
        // false.
        running = true;
        reserveTransport = reserve;
        revision++;
        event(this, "tunnel_started");
        link.guard.started(SystemClock.elapsedRealtime());
        state("VPN подключён · проверяем интернет…");
        // The first check comes CHECK_MS after the tunnel starts.
        checks = work.scheduleWithFixedDelay(this::check, CHECK_MS, CHECK_MS, TimeUnit.MILLISECONDS);
    }

    /** The VPN interface, built from the config. */
    private boolean establish() throws Exception {
        Builder builder = new Builder().setSession("Енот VPN").setMtu(config.mtu);
        for (String address : config.addresses) {
            String[] parts = address.split("/");
            builder.addAddress(parts[0], Integer.parseInt(parts[1]));
        }
        for (String route : config.allowedIps) {
            String[] parts = route.split("/");
            builder.addRoute(parts[0], Integer.parseInt(parts[1]));
        }
        for (String dns : config.dns) builder.addDnsServer(dns);
        // VpnService.Builder.establish returns null when the app is not prepared as the VPN, which
        // is handled here as a refused permission.
        tun = builder.establish();
        if (tun != null) return true;
        event(this, "connect_failed");
        stop("Android не дал создать VPN. Разреши подключение и повтори.");
        return false;
    }

    /** Starts the chosen transport over the interface. */
    private boolean transport() throws Exception {
        if (reserve) {
            try {
                JSONObject profile;
                try {
                    profile = ManagedConfigStore.reality(this);
                } catch (Exception e) {
                    // Any failure to read the profile becomes the PROFILE_INVALID failure, so it
                    // is logged and shown like the other startup failures.
                    throw new RealityStartupFailure(RealityStartupFailure.PROFILE_INVALID, RealityStartupFailure.PROFILE);
                }
                core = new RealityCore(this, this::protect);
                // RealityCore takes the interface: it closes it with itself.
                ParcelFileDescriptor given = tun;
                // The field is cleared so that stopTransport does not close an interface the core
                // now owns.
                tun = null;
                core.start(given, profile);
            } catch (RealityStartupFailure failure) {
                event(this, failure.id);
                // The stage id is logged only when the failure carries one.
                if (!failure.stageId.isEmpty()) event(this, failure.stageId);
                stop(failure.label);
                return false;
            }
            int protection = core.socketProtectionState();
            event(this, protection == SocketProtectionEvidence.ACCEPTED_ONLY ? "reality_socket_accepted"
                    : protection == SocketProtectionEvidence.REJECTED_ONLY ? "reality_socket_rejected"
                    : protection == SocketProtectionEvidence.MIXED ? "reality_socket_mixed" : "reality_socket_none");
            return true;
        }
        // The native path protects its sockets through protect, so that their traffic bypasses the
        // VPN itself.
        handle = TunnelBackend.allocateTunnelHandle();
        BypassSocket.setSocketProtector(fd -> protect(fd) ? 1 : 0);
        if (turnOn()) return true;
        event(this, "connect_failed");
        stop("Не удалось подключить VPN");
        return false;
    }

    /** Turns the tunnel on, its endpoint resolved on the physical network. */
    private boolean turnOn() throws Exception {
        String v4 = "", v6 = "";
        // Resolved on the physical network rather than through the tunnel. The first IPv4 and the
        // first IPv6 address are kept, and IPv4 is preferred for the settings. For example, [v6a,
        // v4a, v4b] gives v4 = v4a and v6 = v6a, and the settings use v4a.
        for (InetAddress address : underlay.getAllByName(config.endpointHost)) {
            if (address instanceof Inet4Address && v4.isEmpty()) v4 = address.getHostAddress();
            else if (!(address instanceof Inet4Address) && v6.isEmpty()) v6 = address.getHostAddress();
        }
        // A negative result from the backend counts as failure.
        return VpnBackend.turnOn(handle, config.settings(v4.isEmpty() ? v6 : v4), tun.getFd(), v4, v6,
                VpnBackend.version()) >= 0;
    }

    /**
     * Tears down the core, the native tunnel and its handle, then the interface, resetting each
     * field. A second call therefore does nothing.
     */
    private void stopTransport() {
        if (core != null) core.close();
        core = null;
        if (handle >= 0) {
            VpnBackend.turnOff(handle);
            TunnelBackend.releaseTunnelHandle(handle);
        }
        handle = -1;
        try {
            if (tun != null) tun.close();
        } catch (Exception ignored) {
        }
        tun = null;
    }

    /** Ends the tunnel; a message stays on the screen when the stop was not asked for. */
    private void stop(String message) {
        // Stays true during teardown, so a check finishing meanwhile is rejected by
        // LinkHealth.accept.
        stopping = true;
        revision++;
        // false lets a check already in progress finish rather than be interrupted.
        if (checks != null) checks.cancel(false);
        if (networks != null) getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networks);
        networks = null;
        stopTransport();
        running = false;
        reserveSuggested = false;
        // Cleared so that the next connect's underlayChanged sees a change and logs the network.
        underlay = null;
        status = message == null ? "VPN выключен" : message;
        stopping = false;
        // Removes the notification, then ends the service.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** One look at the link: tunnel counters, a probe through the VPN, and the rules. */
    private void check() {
        if (!running) return;
        // The attempt number is compared again in accept after the slow probe, along with running
        // and stopping.
        long attempt = ++link.attempt, now = SystemClock.elapsedRealtime();
        // The receive counter is read before the probe, so the traffic evidence can compare it
        // with the counter after the probe. The reserve path has no counters and uses -1.
        long rxBefore = reserve ? -1 : LinkHealth.receivedBytes(VpnBackend.getConfig(handle));
        Network vpn = vpnNetwork(this);
        boolean dns = false, probe = false;
        try {
            // Resolves the probe host through the VPN network itself, to tell a DNS failure apart
            // from a failed probe.
            dns = vpn != null && vpn.getAllByName(new URL(PROBE).getHost()).length > 0;
            HttpURLConnection c = (HttpURLConnection) vpn.openConnection(new URL(PROBE));
            c.setRequestMethod("HEAD");
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            // Only HTTP 200 on a HEAD request within the 3 s timeouts counts as a working probe.
            probe = c.getResponseCode() == 200;
            c.disconnect();
        } catch (Exception ignored) {
        }
        String stats = reserve ? null : VpnBackend.getConfig(handle);
        boolean handshake = !reserve && LinkHealth.recentHandshake(stats, System.currentTimeMillis() / 1000);
        boolean traffic = !reserve && link.evidence.observe(rxBefore, LinkHealth.receivedBytes(stats));
        // The reserve proves itself by the core being alive. The native tunnel proves itself by a
        // recent handshake or by received traffic.
        boolean proof = reserve ? core != null && core.alive() : handshake || traffic;
        // Drops the result when the service stopped, is stopping, or a newer check has started.
        if (!LinkHealth.accept(running, attempt, link.attempt, stopping)) return;
        NetworkCapabilities caps = underlay == null ? null
                : getSystemService(ConnectivityManager.class).getNetworkCapabilities(underlay);
        boolean validated = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The last two flags mark a DNS failure separately for the native and the reserve
        // transport.
        int state = LinkHealth.classify(underlay != null, probe, validated, proof, !reserve && !dns, reserve && !dns);
        state(LinkHealth.message(state));
        // Events are logged only when the classification changes. Values up to NO_INTERNET are
        // treated as healthy, and higher values as probe failures with a cause.
        if (state != link.state) {
            if (state == LinkHealth.ONLINE) event(this, "probe_ok");
            else if (state == LinkHealth.NO_INTERNET) event(this, "physical_unconfirmed");
            else if (state > LinkHealth.NO_INTERNET) {
                event(this, "probe_failed");
                event(this, state == LinkHealth.VPN_DNS_UNCONFIRMED ? "reality_probe_dns"
                        : state == LinkHealth.DNS ? "probe_dns" : traffic ? "probe_traffic"
                        : handshake ? "probe_handshake" : "probe_no_handshake");
            }
        }
        link.state = state;
        link.suggestion.observe(now, state);
        // A reserve suggestion is offered only while on the main transport.
        reserveSuggested = !reserve && link.suggestion.suggested(now);
        boolean healthy = state <= LinkHealth.NO_INTERNET;
        // The guard's full rebuild takes priority. The recovery policy's lighter restart is
        // consulted only when the guard does not fire.
        if (link.guard.observe(now, state, reserve, probe)) recover(true);
        else if (link.recovery.observe(now, healthy)) recover(false);
        // Every 10th check asks the server whether this device was revoked. Network errors are
        // ignored until the next time.
        if (++link.checks % 10 == 0) {
            try {
                if (new AccountApi(this, null, true).deviceBlocked()) {
                    event(this, "device_revoked");
                    stop("Доступ этого устройства отозван");
                }
            } catch (Exception ignored) {
            }
        }
    }

    /** Restarts the transport, or the whole interface when the guard asks for it. */
    private void recover(boolean rebuild) {
        event(this, "recovery_start");
        revision++;
        try {
            // The reserve always rebuilds the interface. The native tunnel is restarted on the
            // same interface unless a rebuild is asked for.
            if (rebuild || reserve) {
                stopTransport();
                // On false the service has already been stopped, so there is nothing left to
                // recover.
                if (!establish() || !transport()) return;
            } else {
                VpnBackend.turnOff(handle);
                if (!turnOn()) throw new IllegalStateException();
            }
            // Traffic evidence restarts from the new tunnel. The guard's timer restarts only after
            // a full rebuild.
            link.evidence.reset();
            if (rebuild) link.guard.started(SystemClock.elapsedRealtime());
        } catch (Exception e) {
            // A failure is only logged; later checks can trigger another recovery.
            event(this, "recovery_failed");
        }
    }

    /** The reserve, once prepared for this very connection, replaces the main tunnel. */
    private void switchToReserve() {
        if (!running || reserve) return;
        // Snapshots the revision and sets a 30 s deadline, so the switch goes ahead only for this
        // same connection.
        String expected = String.valueOf(revision);
        long deadline = SystemClock.elapsedRealtime() + 30_000;
        try {
            // Clears and refetches the config. reality then throws when no reserve profile came
            // with it.
            ManagedConfigStore.clear(this);
            new AccountApi(this, null, true).prepareVpn();
            ManagedConfigStore.reality(this);
        } catch (Exception e) {
            state("Резервное подключение не подготовлено. Обнови подписку и подключение.");
            return;
        }
        long expectedProfile = ++profiles;
        // Any outcome other than READY from the switch policy ends the switch without touching the
        // running tunnel.
        if (!ReserveSwitchPolicy.preparationMatches(profiles, expectedProfile, String.valueOf(revision), expected)
                || ReserveSwitchPolicy.next(!running, profiles, expectedProfile, String.valueOf(revision), expected,
                stopping, false, SystemClock.elapsedRealtime(), deadline) != ReserveSwitchPolicy.READY) return;
        // The old transport is torn down before the reserve is marked active and the interface is
        // rebuilt.
        stopTransport();
        reserve = reserveTransport = true;
        revision++;
        event(this, "connect_request");
        try {
            if (establish() && transport()) event(this, "tunnel_started");
        } catch (Exception e) {
            event(this, "connect_failed");
            stop("Не удалось подключить VPN");
        }
    }
}
