/*
 * Runs a connection quality test over either the VPN network or the active direct network, and
 * returns a plain-text report. run first captures a Route snapshot from the service's static
 * connection state. It then issues an unrecorded HTTPS HEAD probe and eight timed ones, and, if
 * any probe succeeded, does three rounds of two parallel ranged downloads. Between nearly every
 * step, check compares the live state against the snapshot and aborts with a user message if
 * anything changed. Downloads run on a two-thread pool, while the calling thread polls them so
 * that cancellation and route changes are noticed within about 200 ms.
 */
package ru.norvatix.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

final class InternetTestBackend implements InternetTestSession.Backend {

    private final Context app;
    /**
     * Two threads, one for each half of the 16,000,000-byte file that download fetches in
     * parallel; close interrupts them with shutdownNow.
     */
    private final ExecutorService transfers = Executors.newFixedThreadPool(2);

    InternetTestBackend(Context context) {
        // Keeps the application context, so the backend does not hold on to a shorter-lived
        // context passed in.
        app = context.getApplicationContext();
    }

    @Override
    public void close() {
        transfers.shutdownNow();
    }

    /**
     * Builds the snapshot that every later check compares against, and reads the service's
     * revision and flags before looking up networks.
     */
    private Route route() throws Exception {
        var connectivity = app.getSystemService(ConnectivityManager.class);
        if (connectivity == null) throw new InternetTestSession.UserMessage("Сеть недоступна.");
        if (NorvaTixService.stopping) throw new InternetTestSession.UserMessage(
            "VPN ещё отключается. Дождись завершения и повтори проверку."
        );
        long revision = NorvaTixService.connectionRevision();
        boolean vpn = NorvaTixService.running;
        boolean reality = NorvaTixService.reserveTransport;
        String country = NorvaTixService.activeServer;
        Network selected = null;
        if (vpn) {
            // With the VPN on, the first network that reports VPN transport is used, and traffic
            // is bound to it explicitly.
            for (Network candidate : connectivity.getAllNetworks()) {
                var caps = connectivity.getNetworkCapabilities(candidate);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    selected = candidate;
                    break;
                }
            }
        } else {
            selected = connectivity.getActiveNetwork();
        }
        var firstCaps = selected == null ? null : connectivity.getNetworkCapabilities(selected);
        if (firstCaps == null) {
            throw new InternetTestSession.UserMessage(vpn
                ? "VPN ещё не создал подключение. Дождись подключения или проверь без VPN."
                : "Нет подключённой сети. Включи Wi-Fi или мобильный интернет.");
        }
        // In direct mode an active network with VPN transport means a different VPN owns the
        // default route. In VPN mode the selected network always has VPN transport, so this cannot
        // fire.
        if (firstCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) != vpn) {
            throw new InternetTestSession.UserMessage(
                "Работает другой VPN. Выключи его перед тестом обычного интернета.");
        }
        // The physical network is the VPN's underlay when tunnelled; its transport decides whether
        // kind is Wi-Fi, cellular or the fallback.
        Network physical = vpn ? NorvaTixService.currentUnderlay() : selected;
        var caps = physical == null ? null : connectivity.getNetworkCapabilities(physical);
        String kind = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            ? "Wi-Fi"
            : caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                ? "мобильный интернет"
                : "другая сеть";
        String mode = vpn ? reality ? "reality" : "awg" : "direct";
        // Example: direct over Wi-Fi gives the label "Без VPN · Wi-Fi" with mode "direct".
        return new Route(selected, physical, vpn, country, (vpn
            ? "Через VPN · " + (reality ? "REALITY TCP/443" : "AmneziaWG") + " · "
                + ConfigStore.label(country)
            : "Без VPN") + " · " + kind, mode, kind, revision);
    }

    /**
     * Throws if the route snapshot no longer matches reality. It compares the VPN flag, the
     * revision, the transport, the server and the underlay in VPN mode, and checks that the bound
     * network still exists. In direct mode it also checks that the network is still the default.
     */
    private void check(Route route, RequestCancellation cancellation) throws Exception {
        cancellation.check();
        var connectivity = app.getSystemService(ConnectivityManager.class);
        if (NorvaTixService.running != route.vpn
            || NorvaTixService.connectionRevision() != route.revision
            || route.vpn && (NorvaTixService.reserveTransport != route.mode.equals("reality")
                || !route.country.equals(NorvaTixService.activeServer)
                || !Objects.equals(route.physical, NorvaTixService.currentUnderlay()))
            || connectivity.getNetworkCapabilities(route.network) == null
            || !route.vpn && !route.network.equals(connectivity.getActiveNetwork())) {
            throw new InternetTestSession.UserMessage(
                "Подключение изменилось во время теста. Результат не используется — запусти проверку снова.");
        }
    }

    /**
     * A fresh random query value on each request, together with setUseCaches(false), keeps
     * responses from being served from a cache. Redirects and compression are disabled so that
     * timings reflect this single response.
     */
    private HttpsURLConnection open(Route route, long offset, RequestCancellation cancellation)
        throws Exception {
        var connection = (HttpsURLConnection) route.network.openConnection(new URL(
            "https://www.probe-server.example/connection-test.bin?enot=" + UUID.randomUUID()));
        cancellation.attach(connection::disconnect);
        // probe always passes 0, so it always sends HEAD.
        connection.setRequestMethod(offset == 0 ? "HEAD" : "GET");
        connection.setConnectTimeout(3_000);
        connection.setReadTimeout(3_000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    /**
     * Returns the round-trip time in whole milliseconds, from opening the connection to reading
     * the end of the empty body, or -1 on any non-200 status, a body byte or an I/O failure.
     */
    private long probe(Route route, RequestCancellation cancellation) throws Exception {
        check(route, cancellation);
        long started = System.nanoTime();
        HttpsURLConnection connection = null;
        try {
            connection = open(route, 0, cancellation);
            if (connection.getResponseCode() != 200) return -1;
            // A HEAD response must come without a body.
            try (var body = connection.getInputStream()) {
                if (body.read() != -1) return -1;
            }
            return (System.nanoTime() - started) / 1_000_000;
        } catch (UnknownHostException error) {
            return -1;
        } catch (InterruptedIOException error) {
            // A timeout here may come from cancellation disconnecting the socket, so cancellation
            // is checked before the probe is counted as a failure.
            cancellation.check();
            return -1;
        } catch (IOException error) {
            return -1;
        } finally {
            // Detaching before disconnecting means the cancellation hook never refers to a
            // connection that is already closed.
            cancellation.detach();
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Downloads one 8,000,000-byte half of the file starting at start. It returns total bytes,
     * bytes after warm-up, warm-up start and last-read times, time to headers, and whether the
     * stream counts.
     */
    private DownloadStats.Stream transfer(Route route, long start, RequestCancellation cancellation)
        throws Exception {
        check(route, cancellation);
        long requestStarted = System.nanoTime();
        HttpsURLConnection connection = null;
        long responseMs = -1;
        long bytes = 0;
        try {
            connection = (HttpsURLConnection) route.network.openConnection(new URL(
                "https://www.probe-server.example/connection-speed.bin?enot=" + UUID.randomUUID()));
            cancellation.attach(connection::disconnect);
            connection.setConnectTimeout(3_000);
            connection.setReadTimeout(5_000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept-Encoding", "identity");
            // For start 8_000_000, end is 15_999_999, and the expected Content-Range below is
            // "bytes 8000000-15999999/16000000".
            long end = start + 8_000_000L - 1L;
            connection.setRequestProperty("Range", "bytes=" + start + "-" + end);
            int status = connection.getResponseCode();
            responseMs = (System.nanoTime() - requestStarted) / 1_000_000;
            String expected = "bytes " + start + "-" + end + "/16000000";
            // Any answer other than the exact requested partial range counts as a failed stream
            // with zero bytes, so a full-file 200 response cannot inflate the speed.
            if (status != 206
                || connection.getContentLengthLong() != 8_000_000L
                || !expected.equals(connection.getHeaderField("Content-Range"))) {
                return new DownloadStats.Stream(0, 0, 0, 0, responseMs, false);
            }
            var encoding = connection.getHeaderField("Content-Encoding");
            if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
                return new DownloadStats.Stream(0, 0, 0, 0, responseMs, false);
            }
            // The body is read for at most 15 seconds. Hitting this window still counts the
            // stream, whereas a read timeout lands in the IOException branch as unfinished.
            long readDeadline = System.nanoTime() + 15_000_000_000L;
            long warmBytes = 0;
            long warmStarted = 0;
            long warmCompleted = 0;
            // The stream counts when the whole range arrived or the read window ran out.
            boolean finished = false;
            try (InputStream body = connection.getInputStream()) {
                byte[] buffer = new byte[65_536];
                int read;
                while ((read = body.read(buffer)) != -1) {
                    // Checked after each buffer, so a route change stops a transfer mid-body
                    // rather than after it ends.
                    check(route, cancellation);
                    bytes += read;
                    long now = System.nanoTime();
                    warmCompleted = now;
                    // More bytes than the range means the server ignored Content-Range; those
                    // bytes are reported, but the stream does not count.
                    if (bytes > 8_000_000L)
                        return new DownloadStats.Stream(bytes, 0, 0, 0, responseMs, false);
                    // The first megabyte is warm-up. Example with full 65,536-byte reads: the 16th
                    // read brings bytes to 1,048,576, which becomes warmBytes, leaving 6,951,424
                    // measured bytes if the whole range arrives.
                    if (warmStarted == 0 && bytes >= 1_000_000L) {
                        warmStarted = now;
                        warmBytes = bytes;
                    }
                    if (now >= readDeadline) {
                        finished = true;
                        break;
                    }
                }
            }
            finished = finished || bytes == 8_000_000L;
            // If fewer than 1,000,000 bytes arrived, warmStarted stays 0 and all bytes are
            // reported as measured.
            return new DownloadStats.Stream(bytes, Math.max(0, bytes - warmBytes),
                warmStarted, warmCompleted, responseMs, finished);
        } catch (IOException error) {
            cancellation.check();
            return new DownloadStats.Stream(bytes, 0, 0, 0, responseMs, false);
        } finally {
            cancellation.detach();
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Waits for one download in 200 ms slices, running check between slices. It throws a user
     * message once the shared deadline passes, and unwraps task failures.
     */
    private DownloadStats.Stream await(Future<DownloadStats.Stream> pending, Route route,
                                       RequestCancellation cancellation, long deadline)
        throws Exception {
        while (true) {
            check(route, cancellation);
            if (System.nanoTime() >= deadline) {
                throw new InternetTestSession.UserMessage(
                    "Загрузка не отвечает. Проверь подключение и повтори тест.");
            }
            try {
                return pending.get(200, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ignored) {
            } catch (ExecutionException error) {
                var cause = error.getCause();
                if (cause instanceof Exception exception) throw exception;
                // A non-Exception cause, such as an Error, is reported as a plain IOException.
                throw new IOException();
            }
        }
    }

    /**
     * Runs three rounds, each with two parallel streams covering both halves of the file, and adds
     * each pair to the stats.
     */
    private DownloadStats download(Route route, RequestCancellation cancellation,
                                   InternetTestSession.Progress progress) throws Exception {
        var stats = new DownloadStats();
        for (int attempt = 0; attempt < 3; attempt++) {
            check(route, cancellation);
            progress.update(route.label + "\nЗамер скорости "
                + (attempt + 1) + " из 3 · два потока…");
            var transfer = new DownloadCancellation();
            // Attaching the pair's cancel to the outer cancellation lets a user cancel reach both
            // worker connections.
            cancellation.attach(transfer::cancel);
            long first = 0L;
            long second = 8_000_000L;
            Future<DownloadStats.Stream> one = null;
            Future<DownloadStats.Stream> two = null;
            try {
                one = transfers.submit(() -> transfer(route, first, transfer.first));
                two = transfers.submit(() -> transfer(route, second, transfer.second));
                // One 25-second deadline covers both awaits, so a slow first stream shortens the
                // wait for the second.
                long deadline = System.nanoTime() + 25_000_000_000L;
                stats.add(await(one, route, cancellation, deadline),
                    await(two, route, cancellation, deadline));
            } finally {
                cancellation.detach();
                transfer.cancel();
                if (one != null && !one.isDone()) one.cancel(true);
                if (two != null && !two.isDone()) two.cancel(true);
            }
            check(route, cancellation);
            // Pauses 300 ms between rounds only: two pauses for three rounds.
            if (attempt < 2) Thread.sleep(300L);
        }
        return stats;
    }
    @Override
    public String run(RequestCancellation cancellation, InternetTestSession.Progress progress)
        throws Exception {
        cancellation.check();
        long started = SystemClock.elapsedRealtime();
        Route route = route();
        var sample = new InternetSample();
        progress.update(route.label + "\nПодготавливаем HTTPS-проверку…");
        // Its result is discarded; only the eight probes that follow are recorded in the sample.
        probe(route, cancellation);
        for (int index = 0; index < 8; index++) {
            check(route, cancellation);
            progress.update(route.label + "\nПроверка отклика " + (index + 1) + " из 8…");
            sample.response(probe(route, cancellation));
            check(route, cancellation);
            // Seven 250 ms gaps separate the eight probes.
            if (index < 7) Thread.sleep(250L);
        }
        // When no probe succeeded, the download is skipped and empty stats go into the report.
        var speed = sample.successes() > 0
            ? download(route, cancellation, progress)
            : new DownloadStats();
        // A final check keeps a report from being produced for a connection that changed during
        // the last step.
        check(route, cancellation);
        return "Енот VPN · проверка интернета\n" +
            "Способ подключения: " + SavedInternetResults.modeLabel(route.mode)
            + "\nТип сети: " + route.kind
            + "\nМетодика: 8 HTTPS-проверок, 3 замера по 2 потока; прогрев исключён\n" +
            "Версия " + app.getPackageManager().getPackageInfo(
                app.getPackageName(), 0).versionName + "\n" +
            "Android: " + Build.VERSION.SDK_INT + "\n" +
            "Время UTC: " + Instant.now().toString() + "\n" +
            "Длительность: " + Math.max(0,
                (SystemClock.elapsedRealtime() - started) / 1_000L) + " с\n" +
            sample.report(route.label, speed);
    }

    /**
     * Immutable snapshot of the connection taken once per run. network carries all requests,
     * physical is the underlay in VPN mode, and mode is one of "reality", "awg" or "direct".
     */
    private static final class Route {
        final Network network;
        final Network physical;
        final boolean vpn;
        final String country;
        final String label;
        final String mode;
        final String kind;
        /**
         * Service connection revision at snapshot time; any change after that invalidates the run.
         */
        final long revision;

        Route(Network network, Network physical, boolean vpn, String country, String label,
              String mode, String kind, long revision) {
            this.network = network;
            this.physical = physical;
            this.vpn = vpn;
            this.country = country;
            this.label = label;
            this.mode = mode;
            this.kind = kind;
            this.revision = revision;
        }
    }
}
