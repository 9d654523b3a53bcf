/*
 * Checks that GaiaFrameParser.feed holds partial GAIA headers, Zello text commands and a trailing
 * 0xff across calls, and emits complete frames in input order with the bytes around them as RAW
 * chunks. It also checks how parseButtonCommand maps ASCII commands to a name and an action, and
 * how splitByPatterns cuts a byte array at signatures.
 */
package com.evsaria.telsiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;

public class GaiaFrameParserTest {
    /**
     * Parses the hex and hands the whole array to feed. Each frame becomes "TYPE HEX", with the
     * payload in upper case, so expected strings must use upper-case hex.
     */
    private static List<String> feed(GaiaFrameParser parser, String hex) {
        byte[] bytes = HexFormat.of().parseHex(hex);
        List<String> frames = new ArrayList<>();
        for (GaiaFrameParser.Frame frame : parser.feed(bytes, bytes.length)) {
            frames.add(frame.type + " " + HexFormat.of().withUpperCase().formatHex(frame.payload));
        }
        return frames;
    }

    private static String ascii(String text) {
        return HexFormat.of().formatHex(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void feedKeepsSplitFramesAndCutsRawBytesAroundThem() {
        GaiaFrameParser parser = new GaiaFrameParser();
        // A header cut after 5 bytes and a Zello command cut after "+PT" both wait for the rest.
        assertEquals(List.of("RAW 0102"), feed(parser, "0102ff01000300"));
        // The five held header bytes plus the new bytes complete one frame. The "+PT" after the
        // RAW byte is held back rather than emitted.
        assertEquals(List.of("GAIA FF010003000A40030B403C", "RAW 7A"),
                feed(parser, "0a40030b403c7a" + ascii("+PT")));
        // The held "+PT" and this call's "TB1=R" form one Zello frame whose payload is the whole
        // command; the bytes after it come out as RAW.
        assertEquals(List.of("ZELLO " + ascii("+PTTB1=R").toUpperCase(), "RAW 2B58"),
                feed(parser, ascii("TB1=R") + "2b58"));
        // An empty GAIA payload makes an 8-byte frame; a lone 0xff at the end waits.
        assertEquals(List.of("GAIA FF010000000A0F0A"), feed(parser, "ff010000000a0f0aff"));
        // The 0xff held from the previous call is placed before this call's byte, so the RAW chunk
        // carries both.
        assertEquals(List.of("RAW FF02"), feed(parser, "02"));
    }

    @Test
    public void zelloCommandsAndRawSignatures() {
        String[][] cases = {{"+PTTS=P", "ptt1 press"}, {"+PTTS=R", "ptt1 release"}, {"+PTTB1=P", "channel_down click"},
            {"+PTTB2=R", "channel_up release"}, {"+PTTE=P", "sos click"}};
        for (String[] command : cases) {
            GaiaFrameParser.ParsedCommand parsed =
                    GaiaFrameParser.parseButtonCommand(command[0].getBytes(StandardCharsets.US_ASCII));
            assertEquals(command[1], parsed.name + " " + parsed.action);
        }
        // An action letter outside the mapped set yields null rather than a command.
        assertNull(GaiaFrameParser.parseButtonCommand("+PTTS=X".getBytes(StandardCharsets.US_ASCII)));

        // The longest signature wins where two start at the same byte; the gaps stay in order.
        List<String> chunks = new ArrayList<>();
        // The empty pattern in the list produces no empty chunks, as the expected list shows.
        for (byte[] chunk : GaiaFrameParser.splitByPatterns(HexFormat.of().parseHex("00a1a1b2a1ff"),
                List.of(HexFormat.of().parseHex("a1"), HexFormat.of().parseHex("a1b2"), new byte[0]))) {
            chunks.add(HexFormat.of().formatHex(chunk));
        }
        assertEquals(List.of("00", "a1", "a1b2", "a1", "ff"), chunks);
    }
}
