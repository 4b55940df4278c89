package com.ralvono.net.packet;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * One packet: a type code and a body. The body is raw bytes ({@link #data}, {@link #length}) or
 * JSON ({@link #json}): put fills json, and SocketThread.sendPacket encodes it when no data was
 * set; parse decodes a received body into json. Framing: see {@link PacketType}.
 */
public class Packet {
    public static final byte[] HEADER = PacketType.HEADER;

    public short type;
    public short length;
    public int dataLength;
    public byte[] data = new byte[0];
    public JSONObject json;

    /** Not on the wire: the protocol version this client speaks. */
    public int version = 10;

    // Local bookkeeping, never sent.
    public int messageId;
    public int chatId;
    public int requestId;
    public int rowId;
    public int fromId;
    public int toId;

    public Packet() {
    }

    public Packet(short type) {
        this.type = type;
    }

    public Packet(PacketType type) {
        this.type = type.code;
    }

    public Packet(Packet other) {
        type = other.type;
        version = other.version;
        setData(other.data);
        if (other.json != null) {
            try {
                json = new JSONObject(other.json.toString());
            } catch (JSONException e) {
                json = new JSONObject();
            }
        }
    }

    public final void setData(byte[] data) {
        this.data = data;
        this.length = (short) data.length;
        this.dataLength = data.length;
    }

    /** Decodes the UTF-8 body into json once; a body that is not a JSON object gives an empty one. */
    public final void parse() {
        if (json != null) {
            return;
        }
        try {
            json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            json = new JSONObject();
        }
    }

    public final void decode() {
        parse();
    }

    public final void begin() {
        parse();
    }

    public final void reset() {
        parse();
    }

    public final void put(String key, Object value) {
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public final void addParam(String key, Object value) {
        put(key, value);
    }

    public final Integer getInt(String key) throws JSONException {
        return json.getInt(key);
    }

    public final Integer getInteger(String key) throws JSONException {
        return getInt(key);
    }

    public final Integer getInteger(String key, int defaultValue) {
        return get(key, defaultValue);
    }

    public final String getString(String key) throws JSONException {
        return json.getString(key);
    }

    public final boolean getBoolean(String key) throws JSONException {
        return json.getBoolean(key);
    }

    /** The raw value (Integer, Long, Double, String, JSONArray, JSONObject), or null. */
    public final Object get(String key) {
        return json == null || json.isNull(key) ? null : json.opt(key);
    }

    /** The value coerced to the type of defaultValue, or defaultValue when absent or null. */
    @SuppressWarnings("unchecked")
    public final <T> T get(String key, T defaultValue) {
        Object value = get(key);
        if (value == null) {
            return defaultValue;
        } else if (defaultValue instanceof Integer) {
            value = json.optInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            value = json.optLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Double) {
            value = json.optDouble(key, (Double) defaultValue);
        } else if (defaultValue instanceof String) {
            value = json.optString(key, (String) defaultValue);
        }
        return (T) value;
    }

    public final Object getValue(String key) {
        return get(key);
    }

    public final <T> T getValue(String key, T defaultValue) {
        return get(key, defaultValue);
    }

    public final Object getObject(String key) {
        return get(key);
    }

    public final Object getOptional(String key) throws JSONException {
        return get(key);
    }

    public final <T> T getOptional(String key, T defaultValue) throws JSONException {
        return get(key, defaultValue);
    }

    public final <T> T opt(String key, T defaultValue) {
        return get(key, defaultValue);
    }

    public final Integer optInt(String key, Integer defaultValue) {
        return get(key, defaultValue);
    }

    public final Integer optInteger(String key, int defaultValue) {
        return get(key, defaultValue);
    }

    public final String optString(String key, String defaultValue) {
        return get(key) == null ? defaultValue : json.optString(key);
    }

    public final Double optDouble(String key, Double defaultValue) {
        return get(key, defaultValue);
    }
}
