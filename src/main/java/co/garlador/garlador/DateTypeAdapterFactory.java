package co.garlador.garlador;

import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

class DateTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(final Json gson, TypeToken<T> type) {
        // Only the exact Date type gets this adapter; any other type, including subclasses, gets
        // null.
        if (type.getRawType() != Date.class) {
            return null;
        }
        TypeAdapter<Date> typeAdapter = new TypeAdapter<Date>() {
            @Override
            public void write(JsonWriter out, Date value) throws IOException {
                if (value != null) {
                    out.value(DateUtil.format(value, true));
                } else {
                    out.nullValue();
                }
            }

            @Override
            public Date read(JsonReader in) {
                try {
                    ParsePosition pp = new ParsePosition(0);
                    // A string that fails to parse becomes a null date with a logged warning, so
                    // one bad value does not fail the whole read.
                    return DateUtil.parse(in.nextString(), pp);
                } catch (ParseException p) {
                    Logger.warn("Failed to parse date: %s", Logger.stackTrace(p));
                    return null;
                }
            }
        };
        return (TypeAdapter<T>) typeAdapter;
    }
}
