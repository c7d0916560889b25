/*
 * Parses the anchors.json resource into validated anchor specs, a class-name map and per-version
 * profiles, throwing IllegalArgumentException at the first broken rule. The constructor reads the
 * document in a fixed order: header fields, then anchors, then classes, then profiles. Profiles
 * are resolved last because each mounted key is looked up in the already-built anchors map. Each
 * profile flattens its base chain into an ordered list of ProfileSpec copies, wrapped in a
 * VersionConfig and a VersionProfile and indexed by code and by name. load() finds the resource,
 * reads it as UTF-8 and turns any failure into a null result.
 */
package app.anchors;

import app.galnelio.ProfileSpec;
import app.galnelio.VersionConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从类路径资源 anchors.json 读取的锚点配置。
 */
public final class AnchorsConfig {
    /**
     * Top-level version name; the final check requires a profile with this exact versionName.
     */
    public final String appVersion;
    /**
     * Positive top-level versionCode that must equal the versionCode of the profile named by
     * appVersion.
     */
    public final long versionCode;
    /**
     * AnchorSpec by full anchor key, in document order; kept as a mutable map, unlike classes and
     * profiles, which are exposed as unmodifiable views.
     */
    public final LinkedHashMap anchors;
    /**
     * Class id to non-empty class name, in document order.
     */
    public final Map classes;
    /**
     * VersionProfile entries in the order their versionName first appears in the profiles array.
     */
    public final List profiles;
    /**
     * VersionProfile keyed by Long versionCode; a second profile with the same code is rejected.
     */
    public final LinkedHashMap profilesByCode;
    public final LinkedHashMap profilesByName;

    public AnchorsConfig(JSONObject jsonObject) {
        profilesByCode = new LinkedHashMap();
        profilesByName = new LinkedHashMap();

        if (!jsonObject.has("schemaVersion") || jsonObject.isNull("schemaVersion")) {
            throw new IllegalArgumentException("missing schemaVersion");
        }
        // optInt falls back to -1 when the value cannot be read as an int, so such values are
        // reported as a bad schemaVersion rather than an unsupported one.
        int schemaVersion = jsonObject.optInt("schemaVersion", -1);
        if (schemaVersion < 0) {
            throw new IllegalArgumentException("bad schemaVersion: " + schemaVersion);
        }
        if (schemaVersion != 1) {
            throw new IllegalArgumentException("unsupported schemaVersion: " + schemaVersion);
        }

        requireString(jsonObject, "generatedBy");
        requireString(jsonObject, "app");
        this.appVersion = requireString(jsonObject, "appVersion");
        this.versionCode = parseVersionCode(jsonObject);

        JSONObject anchorsObject = jsonObject.optJSONObject("anchors");
        if (anchorsObject == null || anchorsObject.length() == 0) {
            throw new IllegalArgumentException("missing or empty anchors section");
        }
        LinkedHashMap anchorMap = new LinkedHashMap();
        Iterator anchorKeys = anchorsObject.keys();
        while (anchorKeys.hasNext()) {
            String key = (String) anchorKeys.next();
            JSONObject anchorJson = anchorsObject.optJSONObject(key);
            if (anchorJson == null) {
                throw new IllegalArgumentException("anchor is not an object: " + key);
            }
            String feature = requireString(anchorJson, "feature");
            String logicalName = optNonEmptyString(anchorJson, "logicalName");
            // Without logicalName the key itself must be feature/name with no variant, e.g.
            // feature "chat" and key "chat/send" give logicalName "send"; "chat/send@2" is
            // rejected here because the variant would end up inside the name.
            if (logicalName == null) {
                String prefix = feature + "/";
                if (!key.startsWith(prefix) || key.length() == prefix.length()) {
                    throw new IllegalArgumentException("anchor key must be feature/logicalName: " + key);
                }
                if (key.indexOf("@") >= 0) {
                    throw new IllegalArgumentException("variant anchor key needs logicalName: " + key);
                }
                logicalName = key.substring(prefix.length());
            } else {
                // With an explicit logicalName the key may be the bare base or base@variant:
                // logicalName "send" accepts "chat/send" and "chat/send@2" but not "chat/other" or
                // "chat/send@".
                if (logicalName.indexOf("@") >= 0) {
                    throw new IllegalArgumentException("logicalName must not contain @: " + key);
                }
                String base = feature + "/" + logicalName;
                if (!key.equals(base) && !key.startsWith(base + "@")) {
                    throw new IllegalArgumentException("anchor key is not " + base + " or " + base
                            + "@version: " + key);
                }
                if (key.startsWith(base + "@")
                        && key.length() == base.length() + 1) {
                    throw new IllegalArgumentException("empty anchor variant: " + key);
                }
            }

            if (!anchorJson.has("critical") || anchorJson.isNull("critical")) {
                throw new IllegalArgumentException("missing critical: " + key);
            }
            // Only a JSON boolean is accepted; strings such as "true" or numbers fail the
            // instanceof check.
            Object criticalValue = anchorJson.opt("critical");
            if (!(criticalValue instanceof Boolean)) {
                throw new IllegalArgumentException("critical must be boolean: " + key);
            }
            boolean critical = (Boolean) criticalValue;

            requireString(anchorJson, "note");

            String classCandidate = requireString(anchorJson, "c");
            if (classCandidate.isEmpty()) {
                throw new IllegalArgumentException("empty class candidate: " + key);
            }
            // Without a candidates array the single "c" value is the only candidate; with one, it
            // needs at least two entries and must start with "c".
            JSONArray candidates = anchorJson.optJSONArray("candidates");
            String[] classCandidates;
            if (candidates == null) {
                classCandidates = new String[]{classCandidate};
            } else {
                classCandidates = parseStringArray(candidates, key, "candidates");
                if (classCandidates.length < 2) {
                    throw new IllegalArgumentException("candidates needs at least two entries: " + key);
                }
                if (!classCandidate.equals(classCandidates[0])) {
                    throw new IllegalArgumentException("c != candidates[0]: " + key);
                }
            }

            String methodName = optNonEmptyString(anchorJson, "m");
            if (methodName == null) {
                throw new IllegalArgumentException("anchor has no method: " + key);
            }
            String signature = requireString(anchorJson, "s");
            if (!signature.startsWith("(")) {
                throw new IllegalArgumentException("bad signature: " + signature);
            }
            int close = signature.indexOf(')');
            if (close < 0) {
                throw new IllegalArgumentException("bad signature: " + signature);
            }
            // Splits the descriptor list between "(" and the first ")" with typeEnd, e.g.
            // "(I[Ljava/lang/String;)Z" yields params "I" and "[Ljava/lang/String;".
            ArrayList parsedParams = new ArrayList();
            int cursor = 1;
            while (cursor < close) {
                int end = typeEnd(signature, cursor, close);
                if (end < 0) {
                    throw new IllegalArgumentException("bad signature: " + signature);
                }
                parsedParams.add(signature.substring(cursor, end));
                cursor = end;
            }
            String[] paramTypes = (String[]) parsedParams.toArray(new String[0]);
            int returnStart = signature.indexOf(')');
            // Requires at least one character after ")" so there is a return type to read.
            if (returnStart < 0 || returnStart + 1 >= signature.length()) {
                throw new IllegalArgumentException("bad signature: " + signature);
            }
            String returnType = signature.substring(returnStart + 1);
            // "V" is allowed as a special case because typeEnd accepts no void; any other return
            // type must be exactly one descriptor ending at the end of the string.
            if (!"V".equals(returnType)
                    && typeEnd(signature, returnStart + 1, signature.length()) != signature.length()) {
                throw new IllegalArgumentException("bad return type: " + signature);
            }
            // An optional params array is only a cross-check and must match the params parsed from
            // "s" element for element.
            JSONArray paramsJson = anchorJson.optJSONArray("params");
            if (paramsJson != null) {
                String[] itemParams = parseStringArray(paramsJson, key, "params");
                if (!Arrays.equals(itemParams, paramTypes)) {
                    throw new IllegalArgumentException("params != s params: " + key);
                }
            }

            JSONArray dexkitJson = anchorJson.optJSONArray("dexkit");
            String[] dexkitStrings;
            // An absent or JSON-null dexkit means no anchor strings; a dexkit value that is
            // present but not an array, or an empty array, is rejected.
            if (dexkitJson == null) {
                if (anchorJson.has("dexkit") && !anchorJson.isNull("dexkit")) {
                    throw new IllegalArgumentException("dexkit must be an array of anchor strings: " + key);
                }
                dexkitStrings = new String[0];
            } else {
                dexkitStrings = parseStringArray(dexkitJson, key, "dexkit");
                if (dexkitStrings.length == 0) {
                    throw new IllegalArgumentException("empty dexkit: " + key);
                }
            }

            AnchorSpec previous = (AnchorSpec) anchorMap.put(key, new AnchorSpec(
                    feature, logicalName, classCandidates, methodName, returnType, paramTypes, dexkitStrings, critical));
            if (previous != null) {
                throw new IllegalArgumentException("duplicate anchor key: " + key);
            }
        }
        // Must be assigned before the profiles loop, which resolves mount keys through this field.
        this.anchors = anchorMap;

        JSONObject classesObject = jsonObject.optJSONObject("classes");
        if (classesObject == null) {
            throw new IllegalArgumentException("missing classes section");
        }
        LinkedHashMap classes = new LinkedHashMap();
        Iterator classIds = classesObject.keys();
        while (classIds.hasNext()) {
            String classId = (String) classIds.next();
            // optString with default "" makes a missing or empty name fail the same check.
            String className = classesObject.optString(classId, "");
            if (className.isEmpty()) {
                throw new IllegalArgumentException("empty class anchor: " + classId);
            }
            classes.put(classId, className);
        }
        this.classes = Collections.unmodifiableMap(classes);

        JSONArray profilesJson = jsonObject.optJSONArray("profiles");
        if (profilesJson == null || profilesJson.length() == 0) {
            throw new IllegalArgumentException("anchors.json has no profiles");
        }
        // First pass indexes every profile by versionName so base references can point forward or
        // backward in the array.
        LinkedHashMap profileJsonByName = new LinkedHashMap();
        for (int profileIndex = 0; profileIndex < profilesJson.length(); profileIndex++) {
            JSONObject profileJson = profilesJson.optJSONObject(profileIndex);
            if (profileJson == null) {
                throw new IllegalArgumentException("profile[" + profileIndex + "] is not an object");
            }
            String versionName = requireString(profileJson, "versionName");
            JSONObject previous = (JSONObject) profileJsonByName.put(versionName, profileJson);
            if (previous != null) {
                throw new IllegalArgumentException("duplicate profile versionName: " + versionName);
            }
        }

        ArrayList profileList = new ArrayList();
        Iterator profileNames = profileJsonByName.keySet().iterator();
        while (profileNames.hasNext()) {
            String versionName = (String) profileNames.next();
            JSONObject profileJson = (JSONObject) profileJsonByName.get(versionName);
            // The versionCode is always read from the profile itself, never inherited from its
            // base.
            long code = parseVersionCode(profileJson);

            // Follows base links from this profile upward; e.g. C base B, B base A gives chain [C,
            // B, A]. A repeat such as A base A or A↔B is reported as a cycle, and a base naming no
            // profile is an error.
            ArrayList baseChain = new ArrayList();
            Set seenBases = new LinkedHashSet();
            String current = versionName;
            while (current != null) {
                if (!seenBases.add(current)) {
                    throw new IllegalArgumentException("profile base cycle at: " + current);
                }
                JSONObject currentJson = (JSONObject) profileJsonByName.get(current);
                if (currentJson == null) {
                    throw new IllegalArgumentException("profile base not found: " + current);
                }
                baseChain.add(currentJson);
                current = optNonEmptyString(currentJson, "base");
                if (current != null && current.isEmpty()) {
                    current = null;
                }
            }

            // Reversing applies the root first so each descendant can remove or override what its
            // ancestors mounted.
            ArrayList orderedChain = new ArrayList(baseChain);
            Collections.reverse(orderedChain);
            LinkedHashMap mountById = new LinkedHashMap();
            Iterator chainIterator = orderedChain.iterator();
            while (chainIterator.hasNext()) {
                JSONObject currentJson = (JSONObject) chainIterator.next();
                String currentVersion = requireString(currentJson, "versionName");

                // Removals run before this profile's own mounts, and each removed id must already
                // be mounted by an ancestor; a remove naming an id this same profile mounts fails,
                // since that mount has not been added yet.
                if (currentJson.has("remove") && !currentJson.isNull("remove")) {
                    JSONArray removeJson = currentJson.optJSONArray("remove");
                    if (removeJson == null) {
                        throw new IllegalArgumentException("profile remove must be an array: " + currentVersion);
                    }
                    Set removeIds = new LinkedHashSet();
                    for (int removeIndex = 0; removeIndex < removeJson.length(); removeIndex++) {
                        String mountId = removeJson.optString(removeIndex, "");
                        if (mountId.isEmpty()) {
                            throw new IllegalArgumentException("empty remove mount id in profile " + currentVersion);
                        }
                        if (mountId.indexOf('/') < 0) {
                            throw new IllegalArgumentException("remove needs feature/logicalName: " + mountId
                                    + " in profile " + currentVersion);
                        }
                        if (!removeIds.add(mountId)) {
                            throw new IllegalArgumentException("duplicate remove mount id in profile " + currentVersion
                                    + ": " + mountId);
                        }
                        if (mountById.remove(mountId) == null) {
                            throw new IllegalArgumentException("profile " + currentVersion
                                    + " removes unknown mount id: " + mountId);
                        }
                    }
                }

                JSONArray mountsJson = currentJson.optJSONArray("mounts");
                if (mountsJson == null) {
                    throw new IllegalArgumentException("profile has no mounts: " + currentVersion);
                }
                Set explicitMountKeys = new LinkedHashSet();
                // Despite its name, this set only holds mount ids added by the current profile, so
                // two keys in one profile mapping to the same id are rejected, while a key whose
                // id an ancestor already mounted replaces that entry.
                Set inheritedMountIds = new LinkedHashSet();
                for (int mountIndex = 0; mountIndex < mountsJson.length(); mountIndex++) {
                    String mountKey = mountsJson.optString(mountIndex, "");
                    if (mountKey.isEmpty()) {
                        throw new IllegalArgumentException("empty mount key in profile " + currentVersion);
                    }
                    if (!explicitMountKeys.add(mountKey)) {
                        throw new IllegalArgumentException("duplicate mount key in profile " + currentVersion
                                + ": " + mountKey);
                    }

                    AnchorSpec anchor = (AnchorSpec) anchors.get(mountKey);
                    if (anchor == null) {
                        throw new IllegalArgumentException("profile " + currentVersion
                                + " references unknown anchor: " + mountKey);
                    }
                    // Each mount gets its own array copies, so profiles sharing an anchor do not
                    // share candidate, param or dex string arrays.
                    ProfileSpec mountedSpec = new ProfileSpec(
                            anchor.feature,
                            anchor.logicalName,
                            Arrays.copyOf(anchor.candidates, anchor.candidates.length),
                            anchor.methodName,
                            anchor.returnType,
                            Arrays.copyOf(anchor.paramTypes, anchor.paramTypes.length),
                            Arrays.copyOf(anchor.dexStrings, anchor.dexStrings.length),
                            anchor.critical);
                    if (!inheritedMountIds.add(mountedSpec.key)) {
                        throw new IllegalArgumentException("profile " + currentVersion
                                + " has two keys for mount id " + mountedSpec.key + ": " + mountKey);
                    }
                    // Replacing an existing id keeps its original LinkedHashMap position, so
                    // overrides do not move a spec to the end of the list; e.g. A mounts x,y and B
                    // removes x and mounts z, so B's specs are y then z.
                    mountById.put(mountedSpec.key, mountedSpec);
                }
            }

            ArrayList specs = new ArrayList(mountById.values());
            VersionConfig config = new VersionConfig(code, versionName, specs);
            VersionProfile versionProfile = new VersionProfile(code, versionName, config);

            // Both indexes are filled per profile; a repeated versionCode across different names
            // is caught here.
            VersionProfile previous = (VersionProfile) profilesByCode.put(Long.valueOf(code), versionProfile);
            if (previous != null) {
                throw new IllegalArgumentException("duplicate versionCode: " + code);
            }
            previous = (VersionProfile) profilesByName.put(versionName, versionProfile);
            if (previous != null) {
                throw new IllegalArgumentException("duplicate versionName: " + versionName);
            }
            profileList.add(versionProfile);
        }
        this.profiles = Collections.unmodifiableList(profileList);

        // Runs only after every profile is built, tying the header's appVersion and versionCode to
        // a real profile.
        VersionProfile appProfile = (VersionProfile) profilesByName.get(this.appVersion);
        if (appProfile == null) {
            throw new IllegalArgumentException("appVersion is not a profile: " + this.appVersion);
        }
        if (appProfile.versionCode != this.versionCode) {
            throw new IllegalArgumentException("top-level versionCode " + this.versionCode + " != "
                    + this.appVersion + " versionCode " + appProfile.versionCode);
        }
    }

    /**
     * 返回从 start 开始的 JVM 类型描述符的结束位置，无效时返回 -1。
     */
    public static int typeEnd(String signature, int start, int limit) {
        // Skips any number of "[" array prefixes, then reads one element type; e.g. "[[I" from 0
        // returns 3.
        int index = start;
        while (index < limit && signature.charAt(index) == '[') {
            index++;
        }
        if (index >= limit) {
            return -1;
        }
        char type = signature.charAt(index);
        if (type == 'L') {
            // indexOf may find a ";" beyond limit, which is rejected so a class type cannot run
            // past ")".
            int semicolon = signature.indexOf(';', index);
            return semicolon >= 0 && semicolon < limit ? semicolon + 1 : -1;
        }
        // Only the eight primitive letters count; "V" is not accepted here, so callers handle void
        // themselves.
        return "ZBCSIJFD".indexOf(type) >= 0 ? index + 1 : -1;
    }

    public static AnchorsConfig load(ClassLoader classLoader) {
        // A null loader falls back to this class's own loader; if that is also null there is
        // nothing to read from.
        if (classLoader == null) {
            classLoader = AnchorsConfig.class.getClassLoader();
        }
        if (classLoader == null) {
            return null;
        }
        try {
            // A missing resource yields null rather than an exception.
            InputStream input = classLoader.getResourceAsStream("anchors.json");
            if (input == null) {
                if (input != null) {
                    input.close();
                    return null;
                }
                return null;
            }
            AnchorsConfig config;
            try {
                StringBuilder text = new StringBuilder();
                // Text is decoded as UTF-8 and read in 4096-char chunks until read returns -1.
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
                try {
                    char[] buffer = new char[4096];
                    while (true) {
                        int count = reader.read(buffer);
                        if (count < 0) {
                            break;
                        }
                        text.append(buffer, 0, count);
                    }
                } catch (Throwable readerFailure) {
                    // The reader is closed before rethrowing, with any close failure attached as
                    // suppressed so the read failure stays primary.
                    try {
                        reader.close();
                    } catch (Throwable closeFailure) {
                        readerFailure.addSuppressed(closeFailure);
                    }
                    throw readerFailure;
                }
                reader.close();
                // Validation errors from the constructor also travel through the catch blocks
                // below and end as a null return.
                config = new AnchorsConfig(new JSONObject(text.toString()));
            } catch (Throwable inputFailure) {
                try {
                    input.close();
                } catch (Throwable closeFailure) {
                    inputFailure.addSuppressed(closeFailure);
                }
                throw inputFailure;
            }
            input.close();
            return config;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String optNonEmptyString(JSONObject jsonObject, String key) {
        // Absent, JSON null and empty values all come back as null, so callers need only one
        // check.
        if (!jsonObject.has(key) || jsonObject.isNull(key)) {
            return null;
        }
        String value = jsonObject.optString(key, "");
        return value.isEmpty() ? null : value;
    }

    public static long parseVersionCode(JSONObject jsonObject) {
        if (!jsonObject.has("versionCode") || jsonObject.isNull("versionCode")) {
            throw new IllegalArgumentException("missing versionCode");
        }
        // Non-numeric values fall back to -1 and, like 0 or negatives, are rejected as bad.
        long value = jsonObject.optLong("versionCode", -1L);
        if (value <= 0L) {
            throw new IllegalArgumentException("bad versionCode: " + value);
        }
        return value;
    }

    public static String requireString(JSONObject jsonObject, String key) {
        // Same absent, null and empty rules as optNonEmptyString, turned into an exception naming
        // the key.
        String value = optNonEmptyString(jsonObject, key);
        if (value == null) {
            throw new IllegalArgumentException("missing " + key);
        }
        return value;
    }

    public static String[] parseStringArray(JSONArray jsonArray, String anchorKey, String fieldName) {
        // Every element must read as a non-empty string; the error message names the field and the
        // anchor key.
        String[] values = new String[jsonArray.length()];
        for (int index = 0; index < jsonArray.length(); index++) {
            String value = jsonArray.optString(index, "");
            if (value.isEmpty()) {
                throw new IllegalArgumentException("empty " + fieldName + " in " + anchorKey);
            }
            values[index] = value;
        }
        return values;
    }
}
