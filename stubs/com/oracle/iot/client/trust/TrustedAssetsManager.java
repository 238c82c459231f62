/*
 * Stand-in for the IoT device client library's trusted assets manager: reads the provisioning
 * file and says whether the device is activated, its endpoint id and its server.
 *
 * The provisioning file is this stand-in's own plain text, UTF-8, one key=value per line (blank
 * lines ignored), all six keys required, for example:
 *
 *   scheme=https
 *   host=iot.example.com
 *   port=443
 *   endpointId=CW-DEVICE-1
 *   activated=false
 *   passwordSha256=<lower-case hex SHA-256 of the provisioning password's UTF-8 bytes>
 *
 * An unreadable file, a line without '=', a missing key, a port that is not a number or a
 * password whose SHA-256 differs throws GeneralSecurityException. activated is true only when it
 * reads "true". setActivated writes the same lines back, in the same order, with the new flag.
 */
package com.oracle.iot.client.trust;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TrustedAssetsManager implements Closeable {

    private static final String[] KEYS = {"scheme", "host", "port", "endpointId", "activated", "passwordSha256"};

    private final String path;
    private final Map<String, String> values;

    private TrustedAssetsManager(String path, Map<String, String> values) {
        this.path = path;
        this.values = values;
    }

    public static final class Factory {

        private Factory() {
        }

        /**
         * The context is not used.
         */
        public static TrustedAssetsManager getTrustedAssetsManager(String path, String password, Object context)
                throws GeneralSecurityException {
            final Map<String, String> values = new LinkedHashMap<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    final int separator = line.indexOf('=');
                    if (separator < 0) {
                        throw new GeneralSecurityException("Malformed provisioning file line: " + line);
                    }
                    values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
                }
            } catch (IOException e) {
                throw new GeneralSecurityException("Cannot read provisioning file " + path, e);
            }
            for (String key : KEYS) {
                if (!values.containsKey(key)) {
                    throw new GeneralSecurityException("Provisioning file lacks " + key);
                }
            }
            try {
                Integer.parseInt(values.get("port"));
            } catch (NumberFormatException e) {
                throw new GeneralSecurityException("Bad port in provisioning file", e);
            }
            // Here the password is only compared with a digest, whereas the library's trusted
            // assets store is encrypted with the password.
            if (password == null || !sha256Hex(password).equalsIgnoreCase(values.get("passwordSha256"))) {
                throw new GeneralSecurityException("Wrong provisioning password");
            }
            return new TrustedAssetsManager(path, values);
        }
    }

    public boolean isActivated() {
        return "true".equals(values.get("activated"));
    }

    public String getEndpointId() {
        return values.get("endpointId");
    }

    public String getServerScheme() {
        return values.get("scheme");
    }

    public String getServerHost() {
        return values.get("host");
    }

    public int getServerPort() {
        return Integer.parseInt(values.get("port"));
    }

    /**
     * Used by DirectlyConnectedDevice.activate: rewrites the provisioning file with the flag.
     */
    public void setActivated(boolean activated) throws IOException {
        values.put("activated", Boolean.toString(activated));
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
            }
        }
    }

    /**
     * Everything is read on opening, so there is nothing to release.
     */
    @Override
    public void close() throws IOException {
    }

    private static String sha256Hex(String text) throws GeneralSecurityException {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        final StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
