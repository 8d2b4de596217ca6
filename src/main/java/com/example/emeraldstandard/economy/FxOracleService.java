/*
 * Keeps a table of exchange rates quoted against one base currency and converts amounts into that
 * base. start schedules refreshSafe on a repeating async timer. Each run calls refresh, which
 * fetches the endpoint for the base code, pulls the rates out with regular expressions and swaps
 * them into latestRates. refreshSafe turns any failure into lastError and a log warning, and the
 * previous rates stay in place. Readers such as convertToBase run while refreshes happen, so the
 * map is concurrent and the status fields are volatile.
 */
package com.example.emeraldstandard.economy;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

/**
 * Fetches and caches external FX rates and converts amounts into the base currency.
 */
public final class FxOracleService {

    public enum Provider { FRANKFURTER }

    /**
     * Lazily captures up to the first closing brace, so it expects a flat map of currency codes to
     * numbers.
     */
    private static final Pattern RATES_OBJECT = Pattern.compile("\\\"rates\\\"\\s*:\\s*\\{(.*?)\\}", Pattern.DOTALL);
    /**
     * The lookahead rejects a number followed by a digit, dot or exponent, so 1.2e3 yields no pair
     * rather than a truncated 1.2.
     */
    private static final Pattern RATE_PAIR = Pattern.compile("\\\"([A-Za-z]{3})\\\"\\s*:\\s*(-?[0-9]+(?:\\.[0-9]+)?)(?![0-9.eE])");

    private final Plugin plugin;
    private final boolean enabled;
    private final Provider provider;
    private final String endpoint;
    private final String baseCurrency;
    private final int refreshSeconds;
    private final int timeoutMillis;

    private final HttpClient httpClient;
    private final Map<String, Double> latestRates = new ConcurrentHashMap<>();
    private volatile long lastUpdatedMillis = 0L;
    private volatile String lastError = null;

    public FxOracleService(
            Plugin plugin,
            boolean enabled,
            Provider provider,
            String endpoint,
            String baseCurrency,
            int refreshSeconds,
            int timeoutMillis
    ) {
        this.plugin = plugin;
        this.enabled = enabled;
        this.provider = provider;
        // Refreshes are clamped to at least 30 seconds apart and timeouts to at least one second,
        // and the clamped timeout is used for both connect and request.
        this.endpoint = endpoint == null || endpoint.isBlank()
                ? "https://api.frankfurter.dev/v1/latest"
                : endpoint.trim();
        this.baseCurrency = normalizeCurrency(baseCurrency, "USD");
        this.refreshSeconds = Math.max(30, refreshSeconds);
        this.timeoutMillis = Math.max(1_000, timeoutMillis);

        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(this.timeoutMillis))
                .build();

        this.latestRates.put(this.baseCurrency, 1.0);
    }

    public boolean enabled() {
        return enabled;
    }

    public String baseCurrency() {
        return baseCurrency;
    }

    public long lastUpdatedMillis() {
        return lastUpdatedMillis;
    }

    public String lastError() {
        return lastError;
    }

    public void start() {
        if (!enabled) {
            return;
        }
        // Bukkit runs 20 ticks per second, so the 30-second minimum gives a 600-tick period, and
        // the first run waits 40 ticks.
        long ticks = refreshSeconds * 20L;
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                plugin,
                this::refreshSafe,
                40L,
                ticks
        );
    }

    public void refreshSafe() {
        try {
            refresh();
        } catch (Exception e) {
            lastError = e.getClass().getSimpleName() + ": " + e.getMessage();
            plugin.getLogger().warning("FX oracle refresh failed: " + lastError);
        }
    }

    public synchronized void refresh() throws IOException, InterruptedException {
        if (!enabled) {
            return;
        }

        if (provider != Provider.FRANKFURTER) {
            return;
        }

        String url = endpoint;
        // Picks the separator so that an endpoint which already has a query string keeps it.
        String sep = url.contains("?") ? "&" : "?";
        url = url + sep + "base=" + URLEncoder.encode(baseCurrency, StandardCharsets.UTF_8);

        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .GET()
                .timeout(Duration.ofMillis(timeoutMillis))
                .header("Accept", "application/json")
                .header("User-Agent", "EmeraldStandard/1.0.2")
                .build();

        HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Throwing here happens before any state changes, so latestRates keeps the last good
        // table.
        if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
            throw new IOException("HTTP " + resp.statusCode());
        }

        Map<String, Double> parsed = parseFrankfurterLatest(resp.body());
        // Adding the base when it is absent keeps the base mapped to 1.0.
        if (!parsed.containsKey(baseCurrency)) {
            parsed.put(baseCurrency, 1.0);
        }
        latestRates.clear();
        latestRates.putAll(parsed);
        lastUpdatedMillis = System.currentTimeMillis();
        lastError = null;
    }

    private Map<String, Double> parseFrankfurterLatest(String json) throws IOException {
        Matcher m = RATES_OBJECT.matcher(json);
        if (!m.find()) {
            throw new IOException("No rates object in FX response");
        }

        String ratesObject = m.group(1);
        Map<String, Double> out = new HashMap<>();

        Matcher pair = RATE_PAIR.matcher(ratesObject);
        while (pair.find()) {
            String code = pair.group(1).toUpperCase(Locale.ROOT);
            double val = Double.parseDouble(pair.group(2));
            // Zero and negative rates are dropped, so convertToBase never divides by them.
            if (val > 0.0) {
                out.put(code, val);
            }
        }
        return out;
    }

    /**
     * Divides because rates are per one base unit: with base USD and EUR at 0.9, 90 EUR gives 100
     * USD. An unknown or malformed code normalizes to the base and returns the amount unchanged. A
     * negative amount or a missing rate gives an empty result.
     */
    public OptionalDouble convertToBase(String sourceCurrency, double amount) {
        String code = normalizeCurrency(sourceCurrency, baseCurrency);
        if (amount < 0.0) {
            return OptionalDouble.empty();
        }
        if (code.equals(baseCurrency)) {
            return OptionalDouble.of(amount);
        }
        Double rate = latestRates.get(code);
        if (rate == null || rate <= 0.0) {
            return OptionalDouble.empty();
        }
        return OptionalDouble.of(amount / rate);
    }

    public Map<String, Double> snapshotRates() {
        // The copy means later refreshes do not change what the caller holds.
        return Collections.unmodifiableMap(new HashMap<>(latestRates));
    }

    /**
     * Trims and upper-cases, so " eur " becomes EUR, and anything that is not exactly three
     * letters yields the fallback.
     */
    private static String normalizeCurrency(String v, String fallback) {
        if (v == null || v.isBlank()) {
            return fallback;
        }
        String s = v.trim().toUpperCase(Locale.ROOT);
        return s.matches("[A-Z]{3}") ? s : fallback;
    }
}
