/*
 * Gson factory that writes Date values as ISO 8601 strings with milliseconds and parses them back.
 * Unparseable strings are logged and read as null instead of failing the whole parse.
 */
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

class DateTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
        // Returning null tells Gson this factory does not handle the type, so lookup moves on to
        // other factories; only exact Date matches, not subclasses.
        if (type.getRawType() != Date.class) {
            return null;
        }
        TypeAdapter<Date> typeAdapter = new TypeAdapter<Date>() {
            @Override
            public void write(JsonWriter out, Date value) throws IOException {
                if (value != null) {
                    out.value(ISO8601Utils.format(value, true));
                } else {
                    out.nullValue();
                }
            }

            @Override
            public Date read(JsonReader in) throws IOException {
                try {
                    ParsePosition pp = new ParsePosition(0);
                    // Parsing starts at offset 0 of the whole JSON string value.
                    return ISO8601Utils.parse(in.nextString(), pp);
                } catch (ParseException p) {
                    Logger.warn("Failed to parse date: %s", Logger.stackTrace(p));
                    return null;
                }
            }
        };
        // nullSafe wraps the adapter so a JSON null reads as null and a null Date writes as null
        // before read or write is reached.
        return (TypeAdapter<T>) typeAdapter.nullSafe();
    }
}
