/*
 * Cuts a byte stream into typed frames. GAIA frames start with ff 01 00 and have an 8-byte header
 * whose fourth byte adds that many payload bytes. ZELLO frames are exactly one of the listed ASCII
 * commands. RAW chunks carry the bytes between them. feed keeps state in pendingBytes, so a frame
 * split across calls is held back and completed by the next call. parseButtonCommand turns a ZELLO
 * payload into a name and an action. splitByPatterns is a separate, stateless splitter on byte
 * patterns.
 */
package com.evsaria.telsiz;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class GaiaFrameParser {
    /**
     * Each entry is 7 or 8 ASCII bytes. feed matches them as prefixes and takes the frame length
     * from the matched entry. parseButtonCommand needs the whole payload to match.
     */
    private static final String[] zelloCommands = new String[] {
        "+PTTS=P", "+PTTS=R", "+PTTB1=P", "+PTTB1=R",
        "+PTTB2=P", "+PTTB2=R", "+PTTE=P",  "+PTTE=R",
    };

    enum FrameType { GAIA, ZELLO, RAW }

    static final class Frame {
        final FrameType type;
        final byte[] payload;

        Frame(FrameType type, byte[] payload) {
            this.type = type;
            this.payload = payload;
        }
    }

    static final class ParsedCommand {
        final String name;
        final String action;

        ParsedCommand(String name, String action) {
            this.name = name;
            this.action = action;
        }
    }

    /**
     * Holds unconsumed bytes between feed calls. It is empty unless the last call left a frame
     * incomplete.
     */
    private byte[] pendingBytes = new byte[0];

    /**
     * Returns copies: each full pattern match is its own chunk, and each run of unmatched bytes
     * between matches is one chunk. Empty patterns are skipped, and a pattern cut off at the end
     * of data never matches. Example: data "xABy" with patterns "A" and "AB" gives "x", "AB", "y".
     */
    static List<byte[]> splitByPatterns(byte[] data, List<byte[]> patterns) {
        List<byte[]> chunks = new ArrayList<>();
        int offset = 0;
        int tailStart = 0;
        while (offset < data.length) {
            // Longest pattern wins for overlapping magic prefixes.
            byte[] match = null;
            for (byte[] pattern : patterns) {
                if (pattern.length == 0 || pattern.length > data.length - offset) {
                    continue;
                }
                boolean hits = true;
                for (int i = 0; i < pattern.length; i++) {
                    if (data[offset + i] != pattern[i]) {
                        hits = false;
                        break;
                    }
                }
                if (hits && (match == null || pattern.length > match.length)) {
                    match = pattern;
                }
            }
            if (match == null) {
                offset++;
                continue;
            }
            if (offset > tailStart) {
                chunks.add(Arrays.copyOfRange(data, tailStart, offset));
            }
            chunks.add(Arrays.copyOfRange(data, offset, offset + match.length));
            tailStart = offset + match.length;
            offset = tailStart;
        }
        if (offset > tailStart) {
            chunks.add(Arrays.copyOfRange(data, tailStart, offset));
        }
        return chunks;
    }

    /**
     * Example: "+PTTB2=P" gives channel_up with click, and "+PTTS=R" gives ptt1 with release. A
     * payload that does not equal a listed command gives null.
     */
    static ParsedCommand parseButtonCommand(byte[] payload) {
        String command = new String(payload, StandardCharsets.US_ASCII);
        boolean matched = false;
        for (String knownCommand : zelloCommands) {
            if (knownCommand.equals(command)) {
                matched = true;
                break;
            }
        }
        if (!matched) {
            return null;
        }
        boolean pressed = command.endsWith("P");
        // Index 4 is the letter after "+PTT"; for B commands, index 5 holds the digit.
        switch (command.charAt(4)) {
            case 'S':
                return new ParsedCommand("ptt1", pressed ? "press" : "release");
            case 'B':
                String channel = command.charAt(5) == '1'
                    ? "channel_down"
                    : "channel_up";
                return new ParsedCommand(channel, pressed ? "click" : "release");
            case 'E':
                return new ParsedCommand("sos", pressed ? "click" : "release");
            default:
                return null;
        }
    }

    List<Frame> feed(byte[] data, int length) {
        // Appends the first length bytes of data to the carried-over bytes; length must not exceed
        // data.length.
        pendingBytes = Arrays.copyOf(pendingBytes, pendingBytes.length + length);
        System.arraycopy(data, 0, pendingBytes, pendingBytes.length - length, length);
        List<Frame> emitted = new ArrayList<>();
        int offset = 0;
        int chunkStart = 0;
        while (offset < pendingBytes.length) {
            int remaining = pendingBytes.length - offset;
            FrameType type = null;
            int frameLength = 0;

            // Only the bytes present are checked, so a tail of ff or ff 01 still counts as a frame
            // start and is held back rather than emitted as RAW.
            if ((pendingBytes[offset] & 0xff) == 0xff
                && (remaining < 2 || pendingBytes[offset + 1] == 0x01)
                && (remaining < 3 || pendingBytes[offset + 2] == 0x00)) {
                type = FrameType.GAIA;
                frameLength = 8;
                // The length byte is read only once the whole 8-byte header has arrived; until
                // then, 8 just forces a wait. Example: 41 ff 01 00 02 followed by six more bytes
                // gives RAW [41] and a 10-byte GAIA frame. With only five more, the 9 GAIA bytes
                // are held.
                if (remaining >= 8) {
                    frameLength += pendingBytes[offset + 3] & 0xff;
                }
            } else if (pendingBytes[offset] == '+') {
                // Compares only as many bytes as are present, and the first listed command that
                // agrees wins. So a tail such as "+PT" is held until the rest arrives, then either
                // matches or becomes RAW.
                for (String knownCommand : zelloCommands) {
                    byte[] expected = knownCommand.getBytes(StandardCharsets.US_ASCII);
                    int compareLength = Math.min(remaining, expected.length);
                    boolean matches = true;
                    for (int i = 0; i < compareLength; i++) {
                        if (pendingBytes[offset + i] != expected[i]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        type = FrameType.ZELLO;
                        frameLength = expected.length;
                        break;
                    }
                }
            }

            // Bytes that start no frame are stepped over and later emitted together as one RAW
            // chunk.
            if (type == null) {
                offset++;
                continue;
            }
            // Pending RAW bytes are flushed before any frame, even an incomplete one, so the
            // output keeps stream order.
            if (offset > chunkStart) {
                emitted.add(new Frame(
                    FrameType.RAW,
                    Arrays.copyOfRange(pendingBytes, chunkStart, offset)
                ));
            }
            if (remaining >= frameLength) {
                emitted.add(new Frame(
                    type,
                    Arrays.copyOfRange(pendingBytes, offset, offset + frameLength)
                ));
                offset += frameLength;
                chunkStart = offset;
            } else {
                // Incomplete frame: keep it for the next call.
                chunkStart = offset;
                break;
            }
        }
        // RAW bytes are never carried over, so a RAW run split across two calls comes out as two
        // RAW frames.
        if (offset > chunkStart) {
            emitted.add(new Frame(
                FrameType.RAW,
                Arrays.copyOfRange(pendingBytes, chunkStart, offset)
            ));
        }
        // After a break this keeps the bytes from the incomplete frame onward; after a full scan
        // it leaves an empty array.
        pendingBytes = Arrays.copyOfRange(pendingBytes, offset, pendingBytes.length);
        return emitted;
    }
}
