package co.garlador.garlador;

/**
 * This class represents a JSON null value.
 */
public final class NullValue extends Value {

    public static final NullValue INSTANCE = new NullValue();

    /**
     * @deprecated Use the static {@link #INSTANCE} instead
     */
    @Deprecated
    public NullValue() {}

    @Override
    public boolean equals(final Object o) {
        // Every NullValue is equal, even ones built with the deprecated constructor. hashCode
        // matches that.
        return this == o || o instanceof NullValue;
    }

    @Override
    public int hashCode() {
        return NullValue.class.hashCode();
    }
}
