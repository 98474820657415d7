package com.evlaria.ble.obfuscated;

import android.text.TextUtils;

import com.evlaria.ble.shine.ShineProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Decides per firmware build whether a request kind can be sent and compares version strings. Only
 * classes 3, 5 and 8 in the device family checks get special treatment.
 */
public class FirmwareVersions {
    public static boolean isRequestSupported(String fw, String sn, BleRequest request) {
        // An empty firmware string, empty serial number or null request is always reported as
        // unsupported.
        if (!TextUtils.isEmpty(fw) && !TextUtils.isEmpty(sn) && request != null) {
            String ver = null;
            if (request instanceof DeviceInfoRequest) {
                ver = "0.0.50r";
            } else if (request instanceof ButtonConfigRequest) {
                ver = "0.0.28x.almost_press2.2";
            } else if (request instanceof TripleTapConfig) {
                ver = "0.0.28x.almost_press2.2";
            } else if (request instanceof ClockRequest) {
                ClockRequest req = (ClockRequest) request;
                if (req.mClockState == 2) {
                    ver = "0.0.43r";
                } else {
                    ver = "0.0.28x.almost_press2.2";
                }
            } else if (request instanceof LedRequest) {
                ver = "0.0.28x.almost_press2.2";
            } else if (request instanceof FlRequest || request instanceof SecureFlashRequest) {
                // Flash requests are gated per firmware line. Any firmware not starting with "FL"
                // or "SV" is refused outright.
                if (fw.startsWith("FL")) {
                    ver = "FL2.1.4r";
                } else if (fw.startsWith("SV")) {
                    ver = "SV0.1.11r";
                } else {
                    return false;
                }
            } else if (request instanceof SerialNumberGetRequest || request instanceof SerialNumberCheckRequest) {
                return true;
            }

            // Request kinds with no minimum version listed here fall through as supported.
            if (ver != null) {
                int result = compareVersions(fw, ver);
                if (result < 0) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Returns negative, zero or positive like compareTo. Example: "0.0.43r" vs "0.0.50r" gives 43
     * - 50 = -7 at the third token. Throws if either string has no tokens or a token has no
     * digits.
     */
    public static int compareVersions(String fwversion, String otherVersion) {
        // The two boot2 builds share the 0.0.28x prefix with almost_press2.2 but must rank below
        // it. The numeric rule alone would call them equal.
        if ((fwversion.equalsIgnoreCase("0.0.28x.boot2_prod") || fwversion.equalsIgnoreCase("0.0.28x.boot2_prod_ota")) && otherVersion.equalsIgnoreCase("0.0.28x.almost_press2.2")) {
            return -1;
        }
        if (fwversion.equalsIgnoreCase("0.0.28x.almost_press2.2") && (otherVersion.equalsIgnoreCase("0.0.28x.boot2_prod") || otherVersion.equalsIgnoreCase("0.0.28x.boot2_prod_ota"))) {
            return 1;
        }

        List<String> fwTokens = new ArrayList<>();
        StringTokenizer fwTokenizer = new StringTokenizer(fwversion, ".");
        while (fwTokenizer.hasMoreElements()) {
            fwTokens.add(fwTokenizer.nextElement().toString());
        }

        List<String> sTokens = new ArrayList<>();
        StringTokenizer sTokenizer = new StringTokenizer(otherVersion, ".");
        while (sTokenizer.hasMoreElements()) {
            sTokens.add(sTokenizer.nextElement().toString());
        }

        // Compare the non-numeric prefixes of the first parts.
        int result = stripDigits(fwTokens.get(0)).compareToIgnoreCase(stripDigits(sTokens.get(0)));
        if (result == 0) {
            // Prefixes are the same. Compare each version number.
            int sizeFw = fwTokens.size();
            int sizeS = sTokens.size();
            int size = Math.min(sizeFw, sizeS);

            // Compare versions in both lists.
            for (int i = 0; i < size; i++) {
                // Letters inside a token are ignored here, so "28x" and "28r" both count as 28.
                result = parseDigits(fwTokens.get(i)) - parseDigits(sTokens.get(i));
                if (result != 0) {
                    return result;
                }
            }
            // Versions are the exact same. Check to see if one is longer
            // and if one is containing just extra zeros.
            // Examples:   0.0.28r is the same as 0.0.28r.0.0.0.0.0 but
            //             0.0.28r is less than 0.0.28r.1.0.0.0
            if (sizeFw > size) {
                for (int i = size; i < sizeFw; i++) {
                    if (parseDigits(fwTokens.get(i)) > 0) {
                        return 1;
                    }
                }
            } else if (sizeS > size) {
                for (int i = size; i < sizeS; i++) {
                    if (parseDigits(sTokens.get(i)) > 0) {
                        return -1;
                    }
                }
            }
            result = 0;
        }
        return result;
    }

    private static String stripDigits(String s) {
        return s.replaceAll("\\d", "");
    }

    private static int parseDigits(String s) {
        return Integer.parseInt(s.replaceAll("[^\\d]", ""));
    }

    /**
     * Family 3 firmware at FL2.2.8r or later gets 0x8EF1 and older family 3 firmware gets 0x8EF0.
     * Every other family gets 0x8E00.
     */
    public static short getVersionMarker(final int deviceFamily, final String fw) {
        if (3 == deviceFamily) {
            if (compareVersions(fw, "FL2.2.8r") >= 0) {
                return (short) 0x8EF1;
            } else {
                return (short) 0x8EF0;
            }
        }
        return (short) 0x8E00;
    }

    /**
     * The flag only matters for family 3. All other families always get true. fw is not read.
     */
    public static boolean resolveFlag(boolean flag, final int deviceFamily, final String fw) {
        if (3 != deviceFamily) {
            return true;
        } else {
            return flag;
        }
    }

    /**
     * Only an OtaCompleteRequest on families 5 or 8 needs extra handling. fw is not read.
     */
    public static boolean requiresSpecialHandling(final BleRequest request, final ShineProfile profile, final String fw) {
        if (request instanceof OtaCompleteRequest) {
            final int deviceFamily = profile.getDeviceFamily();
            if (5 == deviceFamily || 8 == deviceFamily) {
                return true;
            }
        }
        return false;
    }
}
