/*
 * Converts slot lists to and from a JSON array of strings, each element in the "<index>:<name>"
 * form that Slot parses and prints. A Gson instance with a custom adapter for Slot[] handles the
 * array. deserialize and serialize convert between that array and a List.
 */
package ru.prinoto.stickman.editor2.skeleton.slots;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class SlotsSerializer {

    private final Gson mGson;

    public SlotsSerializer() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Slot[].class, new SlotsGsonAdapter());
        mGson = builder.create();
    }

    private static class SlotsGsonAdapter extends TypeAdapter<Slot[]> {

        @Override
        public Slot[] read(JsonReader in) throws IOException {
            in.beginArray();

            List<Slot> list = new ArrayList<>();
            while (in.hasNext()) {
                // Each element goes through Slot's parser, so one malformed entry throws and the
                // whole read fails.
                String raw = in.nextString();
                Slot s = new Slot(raw);
                list.add(s);
            }

            in.endArray();
            Slot[] ret = list.toArray(new Slot[0]);
            return ret;
        }

        @Override
        public void write(JsonWriter out, Slot[] value) throws IOException {
            out.beginArray();
            for (Slot r: value) {
                out.value(r.toString());
            }
            out.endArray();
        }

    }

    public List<Slot> deserialize(String str) {
        List<Slot> slots = new LinkedList<>();
        // Null or empty input returns an empty list without calling Gson.
        if (TextUtils.isEmpty(str)) {
            return slots;
        }

        // For ["0:head","2:-"] this yields two slots, the second empty.
        Slot[] buf = mGson.fromJson(str, Slot[].class);
        slots.addAll(Arrays.asList(buf));
        return slots;
    }

    public String serialize(List<Slot> slots) {
        Slot[] buf = slots.toArray(new Slot[0]);
        // Serializing through Slot[] makes Gson use the custom adapter; an empty list gives "[]".
        String ret = mGson.toJson(buf, Slot[].class);
        return ret;
    }
}
