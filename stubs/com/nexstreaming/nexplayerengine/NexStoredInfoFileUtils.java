// Stand-in for the NexPlayer engine's stored-stream info reader (com.nexstreaming.nexplayerengine).
package com.nexstreaming.nexplayerengine;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

public class NexStoredInfoFileUtils {
    public static JSONObject parseJSONObject(File file) {
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
