package com.evsaria.telsiz;

import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.MediaBindingServer;
import standin.RadioServer;
import standin.SipServer;

/**
 * The run command: mvn -q test -Dtest=RunScript -Dscript=path/to/script.txt. Starts MainActivity and runs the
 * script one line at a time, printing every reply and event as one line. Without a script it does nothing.
 * ${sipServer} (realm telsiz.test, user alice / alice-secret) and ${bindingServer} (Bearer app-token) in a line are
 * the URLs of the stand-in SIP peer and media binding server; ${radioServer} (Bearer radio-token, leases of 5 s) that of
 * the radio server, whose channels the script declares with `radio channel` lines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RunScript {
    @Test
    public void run() throws Exception {
        // A value still starting with "${" is an unfilled placeholder, so that case is treated
        // like no script.
        String script = System.getProperty("script", "");
        if (script.isBlank() || script.startsWith("${")) {
            return;
        }
        PhoneSystem phone = new PhoneSystem();
        WebLayer web = null; // started by the first line that needs the activity, so `device` lines can come first
        // Stand-in servers on loopback; scripts name them as ${name}.
        Map<String, String> servers = new LinkedHashMap<>();
        servers.put("${sipServer}", new SipServer("telsiz.test").user("alice", "alice-secret").start());
        servers.put("${bindingServer}", new MediaBindingServer("app-token").start());
        RadioServer radioServer = new RadioServer("radio-token", 5000);
        servers.put("${radioServer}", radioServer.start());
        // For each log tag, the number of entries already printed.
        Map<String, Long> logged = new LinkedHashMap<>();
        VehicleHost vehicle = new VehicleHost(phone.app);
        servers.put("${media}", vehicle.baseUrl());
        for (String line : Files.readAllLines(Paths.get(script))) {
            // Placeholders are replaced before the line is trimmed and checked for "#", so they
            // may stand anywhere in a line. Keys are replaced in insertion order.
            for (Map.Entry<String, String> server : servers.entrySet()) {
                line = line.replace(server.getKey(), server.getValue());
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // At most three parts: the command, its first argument, and the rest left whole,
            // because JSON options may contain spaces.
            String[] words = line.split("\\s+", 3);
            String argument = words.length > 1 ? words[1] : "";
            // The activity and web layer are created at the first command that needs them. The
            // vehicle reads its streams only at this point, once per run.
            if (web == null && PhoneSystem.needsActivity(words[0])) {
                web = new WebLayer();
                HostEvents.setUpDevice(web.activity);
                vehicle.readStreams(); // one reading of media for the whole run: http sources as the vehicle serves them
            }
            // Commands that use web.activity rely on an earlier line having started the web layer.
            switch (words[0]) {
                case "call": // call Plugin.method {json options}
                    // "Plugin.method" is split at the first dot only.
                    String[] target = argument.split("\\.", 2);
                    print(web.call(target[0], target[1], words.length > 2 ? words[2] : "{}"));
                    break;
                case "wait": // wait <ms>
                    print(web.idle(Long.parseLong(argument)));
                    break;
                case "grant": // grant android.permission.X: the user allows it when asked
                    shadowOf(web.activity.getApplication()).grantPermissions(argument);
                    break;
                case "deny": // deny android.permission.X
                    shadowOf(web.activity.getApplication()).denyPermissions(argument);
                    break;
                case "key": // key down|up <KEYCODE> [scanCode], through MainActivity.dispatchKeyEvent
                    String[] key = words[2].split("\\s+");
                    System.out.println("key " + argument + " " + key[0] + " consumed=" + HostEvents.key(web.activity,
                            argument, key[0], key.length > 1 ? Integer.parseInt(key[1]) : 0));
                    print(web.take());
                    break;
                case "audiodevice": // audiodevice add|remove <AudioDeviceInfo type, e.g. BLUETOOTH_SCO>
                    System.out.println("audiodevice " + argument + " " + words[2] + ("add".equals(argument)
                            ? " id=" + HostEvents.addAudioDevice(web.activity, words[2])
                            : " found=" + HostEvents.removeAudioDevice(web.activity, words[2])));
                    print(web.take());
                    break;
                case "audio": // what the app has set on the AudioManager
                    System.out.println("audio " + HostEvents.audioState(web.activity));
                    break;
                case "broadcast": // broadcast [sticky] <ACTION> [{extras}]
                    boolean sticky = "sticky".equals(argument);
                    // Without "sticky", the action is the argument and the extras are the rest.
                    // With it, both are in the rest. Either way, the text is split again at the
                    // first whitespace into action and extras.
                    String[] intent = (sticky ? words[2] : argument + " " + (words.length > 2 ? words[2] : ""))
                            .trim().split("\\s+", 2);
                    HostEvents.broadcast(web.activity, sticky, intent[0],
                            new org.json.JSONObject(intent.length > 1 ? intent[1] : "{}"));
                    print(web.take());
                    break;
                case "pause": // the activity leaves the foreground
                case "resume":
                    HostEvents.lifecycle(web.activity, "resume".equals(words[0]));
                    print(web.take());
                    break;
                case "auto": // auto browse <parentId> | auto play <mediaId> | auto action <name> | auto state (Android Auto)
                    print(vehicle.auto(argument, words.length > 2 ? words[2] : ""));
                    print(web.take());
                    break;
                case "mediabutton": // mediabutton <KEYCODE>: a media button pressed and released (MEDIA_BUTTON broadcast)
                    print(vehicle.mediaButton(argument));
                    print(web.take());
                    break;
                case "artwork": // artwork <channelId>: the car reads the channel icon from the artwork provider
                    print(vehicle.artwork(argument));
                    break;
                case "capture": // capture: the audio effect engine delivers one visualizer frame of the radio
                    print(vehicle.capture());
                    print(web.take());
                    break;
                case "spp": // spp bond <address> <name> | spp send <hex>: the paired radio ("spp wrote": what the app sent it)
                    if ("bond".equals(argument)) {
                        String[] radio = words[2].split("\\s+", 2);
                        phone.bond(radio[0], radio[1]);
                    } else {
                        phone.sppSend(words[2]);
                        print(web.idle(150));
                    }
                    break;
                case "push": // push {data}: an FCM data message for ArtekTalkMessagingService
                    print(phone.push(line.substring("push".length()).trim()));
                    break;
                case "service": // service <ACTION>: START, STOP, PREVIOUS, PTT, NEXT or AUDIO_TOGGLE to the channel service
                    print(phone.service(argument));
                    break;
                case "crash": // crash <message>: an uncaught exception on an app thread
                    phone.crash(line.substring("crash".length()).trim());
                    break;
                case "taskremoved": // the user swipes the task away; the next line that needs the activity starts it anew
                case "restart": // restart [REASON]: a new process; REASON (e.g. ANR) is how the system recorded the last end
                    // Both end the current web layer. Setting web to null makes the next line that
                    // needs the activity start a fresh one.
                    if ("restart".equals(words[0])) {
                        phone.restart(web, argument.isEmpty() ? null : argument);
                    } else {
                        print(phone.taskRemoved(web));
                    }
                    print(web == null ? List.of() : web.take());
                    web = null;
                    break;
                case "notifications": // what is posted
                    print(phone.notifications());
                    break;
                case "window": // the activity window's system UI flags and soft-input mode
                    System.out.println(PhoneSystem.window(web.activity));
                    break;
                case "radio": // radio channel <id> [talk|listen] [takeover] | radio press <holder> <channelId> [takeover]
                    String[] radioArgs = words[2].split("\\s+");
                    if ("channel".equals(argument)) {
                        // A channel is talk unless " listen" appears anywhere in the line.
                        // Takeover applies only when it is the last word.
                        radioServer.channel(radioArgs[0], !line.contains(" listen"), line.endsWith(" takeover"));
                    } else {
                        System.out.println("radio press " + words[2] + " -> "
                                + radioServer.pressAs(radioArgs[0], radioArgs[1], line.endsWith(" takeover")));
                    }
                    break;
                case "log": // log <TAG>: what the app logged under TAG since the last log line for it
                    // Entries printed by earlier "log" lines for this tag are skipped. The new
                    // total is then stored, so the next "log" line shows only newer entries.
                    org.robolectric.shadows.ShadowLog.getLogsForTag(argument).stream()
                            .skip(logged.getOrDefault(argument, 0L)).forEach(item -> System.out.println("log "
                                    + argument + " " + item.msg + (item.throwable == null ? "" : " " + item.throwable)));
                    logged.put(argument, (long) org.robolectric.shadows.ShadowLog.getLogsForTag(argument).size());
                    break;
                case "toast": // the text of the last toast shown
                    System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
                    break;
                case "location": // location <lat> <lon> <accuracy m> [age s]: a GPS fix reaches the location manager
                    String[] fix = words[2].split("\\s+");
                    HostEvents.location(web.activity, Double.parseDouble(argument), Double.parseDouble(fix[0]),
                            Float.parseFloat(fix[1]), fix.length > 2 ? Long.parseLong(fix[2]) : 0);
                    print(web.take());
                    break;
                case "device": // device <name>: Build.DEVICE and MODEL from now on (m3_h keys)
                    org.robolectric.shadows.ShadowBuild.setDevice(argument);
                    org.robolectric.shadows.ShadowBuild.setModel(argument);
                    break;
                default:
                    System.out.println("unknown command: " + line);
            }
            // Runs after every executed line, unknown commands included. Blank and "#" lines skip
            // it.
            print(phone.afterLine(words[0]));
        }
        // Events still pending after the last line are printed before the servers close.
        if (web != null) {
            print(web.take());
        }
        vehicle.close();
        radioServer.close();
    }

    private static void print(List<String> lines) {
        lines.forEach(System.out::println);
    }
}
