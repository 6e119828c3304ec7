/*
 * Turns a Range header and a known file size into the whole file, one inclusive byte span, or an
 * unsatisfiable marker. Missing, blank, non-bytes and multi-range headers fall back to the full
 * body, and a single span is clamped to the last byte.
 */
package com.prilerix.hmi;

/** Conservative RFC 7233 byte-range parser used by the Workplace JAR download. */
final class HmiWorkplaceByteRange {
    final long start;
    final long end;
    final boolean partial;
    final boolean unsatisfiable;
    private HmiWorkplaceByteRange(long start, long end, boolean partial, boolean unsatisfiable) {
        this.start = start; this.end = end; this.partial = partial;
        this.unsatisfiable = unsatisfiable;
    }

    static HmiWorkplaceByteRange resolve(String header, long size) {
        if (size < 0) throw new IllegalArgumentException("Unknown JAR length");
        if (header == null || header.trim().isEmpty()
                || !header.trim().startsWith("bytes=")) {
            return new HmiWorkplaceByteRange(0, Math.max(0, size - 1), false, false);
        }
        String spec = header.trim().substring(6).trim();
        if (spec.indexOf(',') >= 0) {
            // Multi-range needs multipart/byteranges. Serving a bounded full
            // representation is a valid fallback under RFC 7233.
            return new HmiWorkplaceByteRange(0, Math.max(0, size - 1), false, false);
        }
        if (!spec.matches("[0-9]*-[0-9]*") || "-".equals(spec)) return invalid();
        int dash = spec.indexOf('-');
        String firstValue = spec.substring(0, dash);
        String lastValue = spec.substring(dash + 1);
        try {
            // An empty file cannot satisfy any range.
            if (size == 0) return invalid();
            // Suffix form: bytes=-500 on a 1200-byte file gives 700..1199. A suffix larger than
            // the file starts at 0.
            if (firstValue.isEmpty()) {
                long suffix = Long.parseLong(lastValue);
                if (suffix <= 0) return invalid();
                return new HmiWorkplaceByteRange(
                        Math.max(0, size - suffix), size - 1, true, false);
            }
            long first = Long.parseLong(firstValue);
            if (first >= size) return invalid();
            // An open end or one past the file stops at size-1; e.g. bytes=100-5000 on 1200 bytes
            // gives 100..1199.
            long last = lastValue.isEmpty() ? size - 1
                    : Math.min(Long.parseLong(lastValue), size - 1);
            if (first > last) return invalid();
            return new HmiWorkplaceByteRange(first, last, true, false);
        } catch (NumberFormatException ignored) {
            return invalid();
        }
    }

    private static HmiWorkplaceByteRange invalid() {
        return new HmiWorkplaceByteRange(0, 0, false, true);
    }

    /**
     * For a full response the caller's total is returned. A partial span of 100..1199 has length
     * 1100.
     */
    long length(long total) { return partial ? (end - start + 1) : total; }
}
